/*
 * Performs one API call over HttpURLConnection, with headers, optional Basic auth and a JSON body,
 * and turns the outcome into a Response. execute loops over attempts, retrying only host-lookup
 * and socket failures with a growing sleep, and otherwise maps HTTP or parse failures to an error
 * on the Response. call runs execute on a background task and reports through the Callback.
 * Subclasses change the body, content type or whole execution by overriding buildPayload,
 * buildContentTypeHeader or execute.
 */
package re.notifica.api;

import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareError;
import re.notifica.util.Log;

public class Request {
    private static final String TAG = "NotificareApiRequest";
    private static final int DEFAULT_MAX_RETRIES = 5;
    private static final int DEFAULT_RETRY_TIMEOUT = 1 * 1000;
    private static final int DEFAULT_MAX_RETRY_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_RETRY_BACKOFF_FACTOR = 2;

    protected URL url;
    protected String method;
    protected Boolean secure;
    protected JSONObject content;
    protected Callback callback;
    protected int maxRetries = DEFAULT_MAX_RETRIES;
    protected int retryTimeout = DEFAULT_RETRY_TIMEOUT;
    protected int maxRetryTimeout = DEFAULT_MAX_RETRY_TIMEOUT;
    protected int retryBackoffFactor = DEFAULT_RETRY_BACKOFF_FACTOR;
    /**
     * attempt and retryTimeout are advanced by execute and never reset, so a second execute on the
     * same instance continues from the earlier counts.
     */
    protected int attempt = 0;
    protected RequestAsyncTask requestAsyncTask;
	
	
	public Request(URL url, String method, Boolean secure, JSONObject content, Callback callback){
		this.url = url;
		this.method = method;
		this.secure = secure;
		this.content = content;
		this.callback = callback;
        disableConnectionReuseIfNecessary();
	}
	
	/**
	 * Negative values are clamped to 0, which still allows one attempt because execute loops while
	 * attempt <= maxRetries.
	 */
	public void setMaxRetries(int maxRetries){
		if(maxRetries < 0){
			maxRetries = 0;
		}
		this.maxRetries = maxRetries;
	}
	
	private boolean isRecoverableException(Exception exception){
		return (UnknownHostException.class.isInstance(exception) || SocketException.class.isInstance(exception));
	}
	
	/**
	 * Sleeps the current delay, then doubles it up to the cap: with the defaults, successive waits
	 * are 1, 2, 4, 8 and 16 seconds, then 30 seconds, because 32 is capped.
	 */
	protected void waitForRetry(){
		SystemClock.sleep(retryTimeout);
		retryTimeout *= retryBackoffFactor;
		if (retryTimeout > maxRetryTimeout){
			retryTimeout = maxRetryTimeout;
		}
	}
	
	private void disableConnectionReuseIfNecessary() {
	    // Turns off HTTP keep-alive on API levels before Froyo
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	        System.setProperty("http.keepAlive", "false");
	    }
	}

    protected String getUserAgent(){
        Notificare notificare = Notificare.shared();
        return notificare.getApplicationName()+"/"+notificare.getAppVersionName()+" Notificare/"+notificare.getSDKVersionName()+" Android/"+Build.VERSION.RELEASE;
    }
	
	/**
	 * Prefers the key and secret set on the shared instance; otherwise it takes the production or
	 * development pair from the properties, chosen by the production property, and Base64-encodes
	 * key:secret without line breaks.
	 */
	protected String buildAuthorizationHeader(){
        String userPassword = "";
        if(Notificare.shared().getApplicationKey() != null && Notificare.shared().getApplicationSecret() != null){
            userPassword = Notificare.shared().getApplicationKey()+":"+Notificare.shared().getApplicationSecret();
        }else {
            Properties properties = Notificare.shared().getProperties();
            if (properties.getProperty("production").equals("true")) {
                userPassword = properties.getProperty("productionApplicationKey") + ":" + properties.getProperty("productionApplicationSecret");
            } else {
                userPassword = properties.getProperty("developmentApplicationKey") + ":" + properties.getProperty("developmentApplicationSecret");
            }
        }
		return "Basic "+Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
	}
	
	protected String buildContentTypeHeader(){
		return "application/json";
	}
	
	protected byte[] buildPayload(){
		
		byte[] bytes = null;
		
		if (content != null) {
            String result = content.toString();
            Log.d(TAG, result);
            bytes = result.getBytes();
		}
		
		return bytes;
		
	}
	
	/**
	 * Both branches call url.openConnection; for https URLs, the cast only checks that the result
	 * is an HttpsURLConnection.
	 */
	protected HttpURLConnection openConnection() throws IOException {
	    if (url.getProtocol().equals("https")){
	    	return (HttpsURLConnection) url.openConnection();
	    }
	    else{
	    	return (HttpURLConnection) url.openConnection();
	    }
	}
	
	public Response execute(){
		Response response = new Response();
		HttpURLConnection connection = null;
		boolean retry = true;

		// With maxRetries 5, up to six attempts run: the check sees attempt 0 through 5 before
		// each increment, and after a sixth recoverable failure attempt is 6 and the loop stops.
		while (retry && attempt <= maxRetries){
			retry = false;
			try {
				attempt += 1;
				Log.d(TAG, "request "+method+" "+url.toString()+": attempt "+attempt);
				connection = openConnection();
				connection.setConnectTimeout(10 * 1000);
				connection.setRequestProperty("Connection", "close");
				connection.setRequestProperty("User-Agent", getUserAgent());
				connection.setRequestProperty("Content-Type", buildContentTypeHeader());
				connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
				connection.setRequestMethod(method);
				
				if(secure){
					connection.setRequestProperty("Authorization", buildAuthorizationHeader());
				}
				
				// Only POST and PUT send a body, and only when buildPayload returns non-empty
				// bytes; fixed-length streaming sends a Content-Length instead of buffering the
				// body.
				if("POST".equals(method) || "PUT".equals(method)){
					byte[] data = buildPayload();
					if(data != null && data.length > 0){
						connection.setDoOutput(true);
						connection.setUseCaches(false);
						connection.setFixedLengthStreamingMode(data.length);
						connection.getOutputStream().write(data);
					}
				}
				
				// HttpURLConnection throws from getInputStream for error statuses, so the catch
				// reads the error stream and uses the server's error field with the status code.
				try {
					response.setResponseCode(connection.getResponseCode());
					InputStream is = connection.getInputStream();
					if(is != null){
						response.parseInputStream(is);
					}
				} catch (IOException e) {
                    try{

                        InputStream is2 = connection.getErrorStream();
                        if(is2 != null){

                            response.parseInputStream(is2);

                            NotificareError error = new NotificareError(response.getResponseData().getString("error"), response.getResponseCode());
                            response.setError(error);

                        }else if (isRecoverableException(e)){
                            retry = true;
                            waitForRetry();
                        }else{
                            response.setError(new NotificareError("Network error"));
                        }

                    }catch (JSONException je){

                        // Reached when the error body isn't JSON or lacks an error field; a 401
                        // gets an authentication message, and any other status an invalid-response
                        // message that names the code.
                        if(response.getResponseCode() == 401){

                            response.setError(new NotificareError("Authentication error, please check your keys"));

                        }else{

                            response.setError(new NotificareError("Invalid JSON response, response code was "+response.getResponseCode()));

                        }

                    }catch (IOException io){

                        if (isRecoverableException(io)){
                            retry = true;
                            waitForRetry();
                        }else{
                            response.setError(new NotificareError("Network error"));
                        }

                    }
				}
				
			}catch (IOException e){
				// Failures while connecting or writing the body are retried only for
				// UnknownHostException and SocketException; any other failure ends the loop with a
				// network error.
				if (isRecoverableException(e)){
					retry = true;
					waitForRetry();
				}else{
                    response.setError(new NotificareError("Network error"));
                }
			}finally {
				// Each attempt opens its own connection and disconnects it here, whether it
				// succeeded, failed or will be retried.
				if(connection != null){
					connection.disconnect();
				}
			}
		}
		
		// retry is still true only when the last attempt failed recoverably and the attempt limit
		// stopped the loop.
		if(retry && attempt > maxRetries){
			response.setError(new NotificareError("Network request failed after maximum retries"));
		}
		
        return response;
	}
	
	/**
	 * onStart runs before the background execute and onCompleted receives its Response afterwards;
	 * both are skipped when callback is null, and the task reference is cleared once it finishes.
	 */
	public void call(){
		
		requestAsyncTask = new RequestAsyncTask(){
			
			@Override
            public void onPreExecute(){
                if(callback != null){
                    callback.onStart();
                }
            }
			
			@Override
			public void onPostExecute(Response response) {
                if(callback != null){
                    callback.onCompleted(response);
                }
                requestAsyncTask = null;
			}
			
		};

		requestAsyncTask.execute(this);

	}
	
}
