/*
 * Runs UserRequest GETs against the test API and checks how the stored OAuth credential drives
 * them. With nothing in the credential store, the request reports a 401 "User not logged in"
 * error. With an expired token stored under the "Notificare" key, the request is expected to call
 * POST /oauth/token first, write the refreshed token back to the store and then answer the account
 * call. Launching Notificare again must keep that refreshed token.
 */
package re.notifica.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;

import re.notifica.LaunchedTestCase;
import re.notifica.Notificare;
import re.notifica.model.NotificareUser;

public class UserRequestTest extends LaunchedTestCase {

    private Response get(String path) throws Exception {
        // Builds a GET on the test server's base URL plus the path and runs it in the calling
        // thread, returning the Response whose error or data the tests read.
        return new UserRequest(new URL(api.getUrl() + path), "GET", true, null, null).execute();
    }

    /** A credential as the app holds it once the user signed in. */
    private Credential credential() {
        // Uses bearer-header access, Jackson JSON, a java.net transport and basic client
        // authentication, with the token endpoint on the test server, so any refresh made through
        // this credential reaches the test API.
        return new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                .setJsonFactory(new JacksonFactory())
                .setTransport(new NetHttpTransport())
                .setClientAuthentication(new BasicAuthentication("app-key", "app-secret"))
                .setTokenServerEncodedUrl(api.getUrl() + "/oauth/token")
                .build();
    }

    private Credential stored() throws Exception {
        Credential credential = credential();
        // Loads what the store holds under "Notificare" into a fresh credential, so tests read the
        // token as it was persisted rather than as it is held in memory.
        Notificare.shared().getCredentialStore().load("Notificare", credential);
        return credential;
    }

    @Test
    public void withNothingStoredTheUserIsNotLoggedIn() throws Exception {
        Response response = get("/user/me");

        assertEquals("User not logged in", response.getError().getMessage());
        assertEquals(401, response.getError().getCode());
        assertEquals(1, api.getRequests().size());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndStoredBackThenTheAccountAnswers() throws Exception {
        api.addAccount("refresh-1", new JSONObject().put("userID", "u1").put("userName", "Ann").append("segments", "vip"));
        // The expiry lies one second in the past, so the access token is stale before the first
        // request and a refresh must use refresh-1, the token the account was registered under.
        Notificare.shared().getCredentialStore().store("Notificare", credential()
                .setAccessToken("expired").setRefreshToken("refresh-1").setExpirationTimeMilliseconds(System.currentTimeMillis() - 1000));

        NotificareUser user = new NotificareUser(get("/user/me").getResponseData());
        assertEquals("Ann", user.getUserName());
        assertEquals("vip", user.getSegments().get(0));
        assertTrue(api.getRequests().contains("POST /oauth/token"));
        String refreshed = stored().getAccessToken();
        assertNotEquals("expired", refreshed);

        // Launching again must neither drop nor replace the refreshed token, and the credential
        // must still serve a later request, which gets a 404 for an unknown path.
        Notificare.shared().launch(application);
        assertEquals(refreshed, stored().getAccessToken());
        Response missing = get("/user/nothing");
        assertEquals("Not found", missing.getError().getMessage());
        assertEquals(404, missing.getError().getCode());
    }
}
