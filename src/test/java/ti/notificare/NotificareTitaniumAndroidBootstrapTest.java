/*
 * Checks that bootstrap() throws UnsatisfiedLinkError until the ti.notificare native library is
 * loaded, and succeeds after System.loadLibrary.
 */
package ti.notificare;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class NotificareTitaniumAndroidBootstrapTest {

    @Test
    public void bootstrapNeedsTheNativeLibraryThatTheHostLoadsFirst() {
        NotificareTitaniumAndroidBootstrap module = new NotificareTitaniumAndroidBootstrap();
        assertThrows(UnsatisfiedLinkError.class, module::bootstrap);

        System.loadLibrary("ti.notificare");
        module.bootstrap();
    }
}
