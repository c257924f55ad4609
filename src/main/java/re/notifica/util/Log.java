/*
 * Passes each message straight to android.util.Log at the matching level: d, i, w or e. The
 * three-argument e also passes the error, so its stack trace is logged.
 */
package re.notifica.util;

/**
 * The library's logging, passed on to android.util.Log under the caller's tag.
 */
public class Log {

	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		android.util.Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		android.util.Log.w(tag, message);
	}

	public static void e(String tag, String message) {
		android.util.Log.e(tag, message);
	}

	public static void e(String tag, String message, Throwable error) {
		android.util.Log.e(tag, message, error);
	}

}
