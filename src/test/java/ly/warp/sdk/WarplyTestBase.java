package ly.warp.sdk;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.BackendStub;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in for each test and gives the waits that Volley's main-looper
 * delivery needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WarplyTestBase {

    protected BackendStub backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        // Each test gets a fresh backend, so devices and counters never carry over.
        backend = new BackendStub().start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Starts the library as an app does and waits for its registration. */
    protected void initWarply() {
        Warply.getInitializer(app).init();
        await(() -> WarpUtils.isRegisteredWarply(app));
        // This is called only after registration has completed.
        WarplyServerPreferencesManager.initiateMicroAppStatusesMap();
    }

    protected BackendStub.Device device() {
        return backend.device(WarpUtils.getWebId(app));
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void await(BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The check runs on every pass, so a condition that never holds fails the test instead
            // of hanging it.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Volley delivers answers on the main looper, which Robolectric runs only when it is
            // idled; without this, callbacks never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause gives network threads time to finish between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
