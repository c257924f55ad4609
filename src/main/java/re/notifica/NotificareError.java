package re.notifica;

/**
 * An error with a message and, for errors the API answered with, its HTTP status as code.
 */
public class NotificareError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 for errors made without a code, such as a malformed URL or an unregistered device.
	 */
	private int code;

	public NotificareError(String message) {
		super(message);
	}

	public NotificareError(String message, int code) {
		super(message);
		this.code = code;
	}

	/**
	 * The message is the string resource, read through the app's resources.
	 */
	public NotificareError(int messageResource) {
		// Needs launch to have run; before it there is no application context to read the string
		// from.
		this(Notificare.shared().getApplicationContext().getString(messageResource));
	}

	public int getCode() {
		return code;
	}

}
