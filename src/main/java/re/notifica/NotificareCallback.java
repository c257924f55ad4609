package re.notifica;

/**
 * Receives the outcome of an asynchronous call: onSuccess with its result, or onError.
 */
public interface NotificareCallback<T> {
	/**
	 * For the Boolean callbacks of Notificare the result is always true; failures arrive only
	 * through onError.
	 */
	public void onSuccess(T result);
	public void onError(NotificareError error);
}
