package re.notifica;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiStandIn;

/**
 * Launches the library as an app does, against the API stand-in, with a recording receiver.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedTestCase {

    protected ApiStandIn api;
    protected RecordingReceiver receiver;
    protected Application application;

    @Before
    public void launch() throws Exception {
        // Key and secret must match the development ones set below; a test changes the secret to
        // get a 401.
        api = new ApiStandIn("app-key", "app-secret").start(0);
        Properties properties = Notificare.shared().getProperties();
        // Notificare.shared() is one instance for all tests, so properties left by an earlier test
        // are cleared first.
        properties.clear();
        properties.setProperty("pushApiBaseUrl", api.getUrl());
        // With production off, the development key and secret set here are the ones that apply.
        properties.setProperty("production", "false");
        properties.setProperty("developmentApplicationKey", "app-key");
        properties.setProperty("developmentApplicationSecret", "app-secret");
        properties.setProperty("intentReceiver", RecordingReceiver.class.getName());
        application = RuntimeEnvironment.getApplication();
        receiver = new RecordingReceiver();
        // Registered by hand with the filter an app's manifest would declare, so the library's
        // broadcasts reach the recorder.
        application.registerReceiver(receiver, RecordingReceiver.filter());
        Notificare.shared().launch(application);
        // Launch finishes on other threads, so the test waits until onReady has been recorded.
        await(() -> receiver.last("onReady") != null);
    }

    /**
     * Lets this test's requests deliver their results before the stand-in goes away: requests run
     * one at a time on AsyncTask's serial executor, so a marker queued behind them reaches the main
     * looper after their results.
     */
    @After
    public void stopApi() {
        boolean[] finished = new boolean[1];
        AsyncTask.SERIAL_EXECUTOR.execute(() -> new Handler(Looper.getMainLooper()).post(() -> finished[0] = true));
        await(() -> finished[0]);
        api.stop();
    }

    /** Runs the main looper until the condition holds, as requests finish on other threads. */
    public static void await(BooleanSupplier condition) {
        // The condition has 20 seconds; after that the test fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the tasks posted to the main looper, so callbacks delivered there run on this
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            try {
                // Waits 10 ms between checks so that request threads can make progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
