/*
 * Intercepts link taps in a WebView showing a notification. A URL whose scheme is one of
 * Notificare's registered URL schemes becomes a UrlClicked broadcast to the configured intent
 * receiver, carrying this notification and the URL. Every other URL is left for the WebView to
 * load itself.
 */
package re.notifica.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import re.notifica.Notificare;
import re.notifica.model.NotificareNotification;

public class NotificationWebViewClient extends WebViewClient {
    
    private NotificareNotification notification;

    public NotificationWebViewClient(NotificareNotification notification) {
        this.notification = notification;
    }

    /*
     * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        
        if (uri != null) {
            String scheme = uri.getScheme();
            
            if (scheme != null && Notificare.shared().getUrlSchemes().contains(scheme)) {
                // The scheme is one registered with Notificare, so hand the URL to the intent receiver.
                Intent intent = new Intent(Notificare.shared().getApplicationContext(), Notificare.shared().getIntentReceiver());
                intent.setAction("re.notifica.intent.action.UrlClicked");
                intent.putExtra("re.notifica.intent.extra.Notification", notification);
                intent.setData(uri);
                Notificare.shared().getApplicationContext().sendBroadcast(intent);
                // Returning true tells the WebView the load was handled, so the page never
                // navigates to the custom-scheme URL.
                return true;
            }
        }

        // False, including for a URL with no scheme, lets the WebView load the URL normally.
        return false;
    }
}
