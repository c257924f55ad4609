/*
 * Runs the first given Request's blocking execute on a background thread and returns its Response.
 */
package re.notifica.api;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Request, Long, Response> {

	@Override
	protected Response doInBackground(Request... requests) {
		return requests[0].execute();
	}

}
