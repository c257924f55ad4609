/*
 * Sends a JSON request for a logged-in user, authorized with an OAuth2 bearer token through the
 * Google HTTP client rather than the parent's HttpURLConnection loop. execute builds a Credential
 * that authenticates to the token endpoint with the app key and secret, and loads the user's
 * stored token into it. Only if that load succeeds does it build, send and read the request into
 * the same Response type the parent returns. There are no retries here; every failure becomes an
 * error on the Response.
 */
package re.notifica.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;

import re.notifica.Notificare;
import re.notifica.NotificareError;
import re.notifica.oauth2.OAuth2RequestInitializer;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStoreRefreshListener;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.jackson2.JacksonFactory;

public class UserRequest extends Request {

    protected JsonHttpContent jsonContent;


    /**
     * The content object is serialized as JSON by Jackson; with null content, jsonContent stays
     * null and the request carries no body. The parent gets null, so its buildPayload plays no
     * part.
     */
    public UserRequest(URL url, String method, Boolean secure, Object content, Callback callback) {
        super(url, method, secure, null, callback);

        if(content != null){
            jsonContent = new JsonHttpContent(new JacksonFactory(), content);
        }


    }

    /**
     * Chooses the key and secret in the same order as the parent's Basic header, and hands them to
     * the token endpoint as HTTP Basic authentication.
     */
    protected HttpExecuteInterceptor buildClientAuthentication(){
        BasicAuthentication basicAuthentication = null;
        if(Notificare.shared().getApplicationKey() != null && Notificare.shared().getApplicationSecret() != null){
            basicAuthentication = new BasicAuthentication(Notificare.shared().getApplicationKey(), Notificare.shared().getApplicationSecret());
        }else {
            Properties properties = Notificare.shared().getProperties();
            if(properties.getProperty("production").equals("true")){
                basicAuthentication = new BasicAuthentication(properties.getProperty("productionApplicationKey"), properties.getProperty("productionApplicationSecret"));
            }else{
                basicAuthentication = new BasicAuthentication(properties.getProperty("developmentApplicationKey"), properties.getProperty("developmentApplicationSecret"));
            }
        }
        return basicAuthentication;
    }

    @Override
    public Response execute() {

        Response response = new Response();
        // The refresh listener writes renewed tokens back into the credential store under the
        // Notificare key, which is also the key load reads below.
        Credential credential =
                new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                        .setJsonFactory(new JacksonFactory())
                        .setClientAuthentication(buildClientAuthentication())
                        .setTransport(new NetHttpTransport())
                        .setTokenServerUrl(new GenericUrl(Notificare.shared().getPushApiBaseUrl()+"/oauth/token"))
                        .addRefreshListener(new CredentialStoreRefreshListener("Notificare", Notificare.shared().getCredentialStore()))
                        .setRequestInitializer(new OAuth2RequestInitializer())
                        .build();

        try {
            // load fills the credential from the store; false means no user token is stored, and
            // it becomes a 401 error without any network call.
            if (Notificare.shared().getCredentialStore()
                    .load("Notificare", credential))
            {
                // Authenticated!
                HttpRequestFactory httpRequestFactory = new NetHttpTransport().createRequestFactory(credential);
                HttpRequest httpRequest = httpRequestFactory.buildRequest(method, new GenericUrl(url), jsonContent);
                // The library's default throws on non-success statuses; turning that off returns
                // the response so its body and status can be read below.
                httpRequest.setThrowExceptionOnExecuteError(false);
                // Stops the library from appending its own suffix, so the User-Agent matches the
                // one the parent sends.
                httpRequest.setSuppressUserAgentSuffix(true);

                HttpHeaders httpHeaders = new HttpHeaders();
                httpHeaders.setContentType(buildContentTypeHeader());
                httpHeaders.setUserAgent(getUserAgent());
                httpHeaders.set("Accept-Language", Locale.getDefault().getLanguage());


                httpRequest.setHeaders(httpHeaders);
                HttpResponse httpResponse = httpRequest.execute();
                try {

                    response.setResponseCode(httpResponse.getStatusCode());
                    InputStream is = httpResponse.getContent();

                    // With no body, only the status code is recorded and no error is set, whatever
                    // the status.
                    if(is != null){

                        response.parseInputStream(is);

                        // A failing status takes its message from the body's error field; a
                        // missing field throws JSONException, which becomes "Invalid JSON
                        // response".
                        if (!httpResponse.isSuccessStatusCode()) {
                            NotificareError error = new NotificareError(response.getResponseData().getString("error"), httpResponse.getStatusCode());
                            response.setError(error);
                        }

                    }

                } catch (IOException e) {
                    response.setError(new NotificareError("Network error"));
                } catch (JSONException je){
                    response.setError(new NotificareError("Invalid JSON response"));
                }

            }else{

                response.setError(new NotificareError("User not logged in", 401));

            }
        } catch (IOException e) {
            // IOExceptions from loading the credential or sending the request keep their own
            // message and carry no status code.
            response.setError(new NotificareError(e.getMessage()));
        }

        return response;

    }



}
