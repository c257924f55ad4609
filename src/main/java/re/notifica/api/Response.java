package re.notifica.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.NotificareError;

/**
 * The outcome of a request: its status code, its JSON body and, when it failed, the error.
 */
public class Response {

	private int responseCode;
	/**
	 * Starts as an empty object, and parsing only ever replaces it with an object, so
	 * getResponseData never returns null.
	 */
	private JSONObject responseData = new JSONObject();
	private NotificareError error;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public JSONObject getResponseData() {
		return responseData;
	}

	public NotificareError getError() {
		return error;
	}

	public void setError(NotificareError error) {
		this.error = error;
	}

	/**
	 * Reads the whole body as UTF-8. A body that is not a JSON object leaves an empty object, so
	 * the callers' own error messages apply.
	 */
	public void parseInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read = is.read(buffer); read != -1; read = is.read(buffer)) {
			body.write(buffer, 0, read);
		}
		// The stream is closed only after a complete read; if read throws, it stays open here.
		is.close();
		try {
			// A body holding an array or plain text also ends up as an empty object.
			responseData = new JSONObject(body.toString("UTF-8"));
		} catch (JSONException e) {
			responseData = new JSONObject();
		}
	}

}
