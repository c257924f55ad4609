package ti.modules.titanium.ui;

/**
 * Minimal stand-in for the Android generated Manifest class, exposing the
 * application's C2D message permission.
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Nested so callers reference Manifest.permission.C2D_MESSAGE.
		 */
		public static final String C2D_MESSAGE = "com.example.app.permission.C2D_MESSAGE";
	}
}
