package net.norderio.androidapps;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.norderio.androidapps.data.net.InitParser;
import net.norderio.androidapps.definition.ProfileRequirements;
import net.norderio.androidapps.definition.Splash;
import net.norderio.androidapps.definition.UserProfile;

import org.json.JSONException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/**
 * Base of the app's tests: the API stand-in runs on this machine at the app's host and port, and
 * each test starts from its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Where the JVM keeps the stopper of the sandbox whose stand-ins hold the ports. */
    private static final String PORTS_OWNER = "stubserver.owner";
    /** Stops this sandbox's stand-ins; Robolectric loads the tests once per sandbox. */
    private static final List<Runnable> STOPS = new ArrayList<>();
    private static final Runnable STOP_ALL = () -> {
        STOPS.forEach(Runnable::run);
        STOPS.clear();
    };
    protected static ApiServer server;
    private int tasksAtStart;

    @BeforeClass
    public static void startServer() throws Exception {
        Object owner = System.getProperties().get(PORTS_OWNER);
        if (owner != STOP_ALL) {
            if (owner != null) {
                ((Runnable) owner).run();
            }
            server = ApiServer.start(443);
            whenAnotherSandboxStarts(server::stop);
            System.getProperties().put(PORTS_OWNER, STOP_ALL);
        }
    }

    /** The stand-in stops when the tests of another sandbox start theirs on the same ports. */
    protected static void whenAnotherSandboxStarts(Runnable stop) {
        STOPS.add(stop);
    }

    /**
     * The stand-in's state starts from its seed; the device has its id, as every device has, and
     * no Google Play services, so binding to their ad-id service fails as it does on such a device
     * (the Facebook SDK would otherwise wait for it forever on one of the app's task threads).
     */
    @Before
    public void resetServer() throws Exception {
        tasksAtStart = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount();
        server.store().reset();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // FileProvider keeps each authority's roots in a static cache, which outlives a test's files.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * The app's requests (AsyncTasks) and the slider's picture loads (Picasso, one instance for the
     * whole run) end within the test that started them: a late answer would reach the next test's
     * main looper, and Picasso 2.5.2's stats thread dies when a picture's messages straddle the
     * clock's reset between tests, after which each picture shown throws. Tasks that were running
     * when the test began (such as the Facebook SDK's wait for an ad-id service) aren't waited for,
     * nor is anything for longer than 10 s.
     */
    @After
    public void awaitBackgroundWork() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Picasso picasso = ReflectionHelpers.getStaticField(Picasso.class, "singleton");
        ThreadPoolExecutor pictures = picasso == null ? null
                : ReflectionHelpers.getField(ReflectionHelpers.getField(picasso, "dispatcher"), "service");
        long end = System.currentTimeMillis() + 10000;
        waitUntil(() -> System.currentTimeMillis() > end
                || !busy(tasks, tasksAtStart) && (pictures == null || !busy(pictures, 0)));
    }

    private static boolean busy(ThreadPoolExecutor executor, int running) {
        return executor.getActiveCount() > running || !executor.getQueue().isEmpty();
    }

    /**
     * Keeps the seed user's session as the app keeps it after a login (UserSession's "user"
     * preferences: nick, token, id), or none for null; then runs the app's init with it, as the
     * splash does.
     */
    protected static void logInAndInit(String nick) {
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit()
                    .putString("nick", nick).putString("token", nick == null ? "" : server.store().tokenOf(nick))
                    .putInt("id", nick == null ? 0 : server.store().profileOf(nick).getInt("id")).commit();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        String[] result = new String[1];
        new InitParser(new InitParser.InitListener() {
            @Override
            public void onInit(UserProfile user, Splash splash, boolean hasNotifications, ProfileRequirements config) {
                AppApplication.setProfileRequirements(config);
                result[0] = "init";
            }

            @Override
            public void onError(String message) {
                result[0] = message;
            }
        }, 0, 0, 0, 0, "", 0, false, null).execute();
        waitUntil(() -> result[0] != null);
        assertEquals("init", result[0]);
    }

    /** Runs the main looper, while the app's background tasks go on, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
