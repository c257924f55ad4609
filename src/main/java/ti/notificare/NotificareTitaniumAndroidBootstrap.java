package ti.notificare;

import org.appcelerator.kroll.KrollExternalModule;

/**
 * Kroll external module entry point; bootstrapping is delegated to the
 * native method {@link #nativeBootstrap()}.
 */
public class NotificareTitaniumAndroidBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
		nativeBootstrap();
	}
	
	/**
	 * Throws UnsatisfiedLinkError if its native library is not loaded first.
	 */
	private native void nativeBootstrap();
}
