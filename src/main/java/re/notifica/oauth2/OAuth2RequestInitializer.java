package re.notifica.oauth2;

import android.os.Build;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Locale;

import re.notifica.Notificare;

/**
 * Prepares the token requests that a Credential makes as the library's own requests are made: the
 * same User-Agent and Accept-Language, and the same connect timeout.
 */
public class OAuth2RequestInitializer implements HttpRequestInitializer {

	@Override
	public void initialize(HttpRequest request) {
		Notificare notificare = Notificare.shared();
		// 10 * 1000 ms gives a 10 second connect timeout.
		request.setConnectTimeout(10 * 1000);
		// Keeps the HTTP client library from appending its own suffix to the User-Agent set below.
		request.setSuppressUserAgentSuffix(true);
		// Format: app name/app version Notificare/SDK version Android/OS release.
		request.getHeaders().setUserAgent(notificare.getApplicationName()+"/"+notificare.getAppVersionName()+" Notificare/"+notificare.getSDKVersionName()+" Android/"+Build.VERSION.RELEASE);
		// Sends only the language code, such as "en", without the country.
		request.getHeaders().set("Accept-Language", Locale.getDefault().getLanguage());
	}

}
