package example;

import android.app.Application;

import re.notifica.Notificare;

/**
 * The example app: it starts the library when it starts.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Launch must come first: it creates the event logger, and getEventLogger returns null
        // before it.
        Notificare.shared().launch(this);
        // A session closes two seconds after the app's last screen, so the example need not wait long.
        Notificare.shared().getEventLogger().setSessionTimeout(2000);
    }
}
