package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;

import device.route.DeviceRouter;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.Broker;
import standin.cloud.CloudServer;

/** The broker and the cloud stand-in on 127.0.0.1, started once for all tests, and looper helpers. */
public final class StandIns {
    public static Broker broker;
    public static CloudServer cloud;
    private static int users;
    private static IACEApp lastApp;
    private static AtomicInteger inFlight = new AtomicInteger();

    private StandIns() {
    }

    public static synchronized CloudServer start() {
        quietEarlierApp();
        if (cloud == null) {
            broker = Broker.start();
            cloud = new CloudServer(broker.url());
            cloud.start();
        }
        System.setProperty("cloud.url", cloud.baseUrl());
        System.setProperty("checkuser.url", cloud.baseUrl() + "/users/check?auth_id=%1$s&type=%2$s");
        System.setProperty("support.url", cloud.baseUrl() + "/app/support");
        return cloud;
    }

    /**
     * The app of an earlier test still has requests, an MQTT session and LAN discovery under way; their
     * answers would reach the database this test shares (it outlives each test's app). They are stopped.
     */
    private static void quietEarlierApp() {
        IACEApp app = IACEApp.getInstance();
        if (lastApp != null && lastApp != app) {
            lastApp.getRequestQueue().cancelAll(request -> true);
            lastApp.getRequestQueue().stop();
            DeviceRouter router = lastApp.getConnectionManager();
            if (router.getMqtt() != null)
                router.getMqtt().disconnect();
            try {
                router.stopLanDiscovery();
            } catch (RuntimeException e) {
                // no discovery was started
            }
        }
        if (lastApp != app) {
            AtomicInteger count = inFlight = new AtomicInteger(); // this app's own
            app.getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) count.incrementAndGet();
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) count.decrementAndGet();
            });
        }
        lastApp = app;
    }

    /** Runs the main looper until the app's cloud requests so far have had their answers (at most 30 s). */
    public static boolean idleUntilAnswered() {
        return idleUntil(() -> inFlight.get() <= 0);
    }

    /** A new account, signed in as LoginActivity leaves it (session, name, id, MQTT credentials); returns its id. */
    public static String signIn(String name) {
        start();
        int n = ++users;
        String user = cloud.addAccount(name.toLowerCase() + n + "@example.com", String.valueOf(9000000000L + n), name, "secret1");
        String session = cloud.openSession(user);
        Context app = RuntimeEnvironment.getApplication();
        AppStorage.saveSession(app, session, name, user);
        AppStorage.saveMi(app, Base64.getEncoder().encodeToString(
                (broker.url() + "::" + user + "::" + session).getBytes(StandardCharsets.UTF_8)));
        return user;
    }

    /** Runs the main looper (with its delayed work) until done holds, for at most 30 s; returns done. */
    public static boolean idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** The next activity the given one starts, once the looper has run long enough. */
    public static Intent nextScreen(Activity activity) {
        Intent[] next = new Intent[1];
        idleUntil(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
