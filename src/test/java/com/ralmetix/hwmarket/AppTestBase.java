/*
 * Base for Robolectric tests that drive the app's real screens and network code against an
 * in-process ShopServer. Before each test a fresh server starts and the JVM proxy properties route
 * the app's HTTP to it, and login state and the default EventBus are cleared. Helpers then open
 * activities, type and click, wait on the main looper for answers and toasts, and call server
 * flags directly to set up or check state. Answers are delivered on the main looper only while it
 * is idled, so a test calls a waiting helper after any action that sends a request.
 */
package com.ralmetix.hwmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ralmetix.hwmarket.assembly.network.NetworkTask;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.data.sysdata.UserToken;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import de.greenrobot.event.EventBus;
import shopserver.ShopServer;

/**
 * Runs the app's own code under Robolectric against the shop-server stand-in, started in-process for each
 * test; the JVM's HTTP proxy points every host that the app names at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Account and password that login sends for every test.
     */
    public static final String ACCOUNT = "13800000000";
    public static final String PASSWORD = "123456";

    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        // Starts with port 0 and reads the actual port back with getPort for the proxy setting.
        server = ShopServer.start(0);
        // Only the http.* proxy properties are set, so this covers plain HTTP requests that follow
        // the JVM proxy settings.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // static state lives on between tests of one sandbox: start each test logged out, with a fresh bus
        UserToken.loginInfo = null;
        UserToken.usrinfo = null;
        // Clearing EventBus's private static defaultInstance by reflection makes the next
        // getDefault build a new bus, dropping subscribers left by earlier tests.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Restarts the server on a copy of its seed that the given code has changed. */
    protected void restartServer(Consumer<JsonObject> change) throws IOException {
        // The seed path is relative to the working directory, so these tests run from the module
        // root.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(seed);
        // Writes the changed seed to a temp file deleted when the JVM exits.
        Path file = Files.write(Files.createTempFile("seed", ".json"), seed.toString().getBytes(StandardCharsets.UTF_8));
        file.toFile().deleteOnExit();
        server.stop();
        // The seed property is set only around start and cleared in finally, so later starts use
        // the default seed again.
        System.setProperty(ShopServer.SEED_PROPERTY, file.toString());
        try {
            server = ShopServer.start(0);
        } finally {
            System.clearProperty(ShopServer.SEED_PROPERTY);
        }
        // The new server listens on a new port, so the proxy port is updated to match.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /**
     * Runs the main looper until the condition holds (the app's HTTP answers arrive on it), moving the clock
     * on a little each round so that delayed messages (Picasso's batches) come due.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds, each idling 10 ms of looper time and sleeping 10 ms of real time,
        // so roughly 10 s or more of wall time; the sleep lets the HTTP threads progress.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Rechecked right after idling so a condition met by the looper returns without the
            // sleep.
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle before the assertion runs messages posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until every request that the app sent has its answer, then runs what the answers posted. */
    protected static void waitForAnswers() {
        // Counts requests as in flight while any live thread is named HttpUtils.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("HttpUtils")));
        // Runs the callbacks those threads posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the demo account in through the app's own NetworkTask.login. */
    protected static void login(Activity activity) {
        NetworkTask.login(activity, false, ACCOUNT, PASSWORD, null);
        // Done once UserToken reports a login; a failed login ends in the timeout assertion.
        waitFor(UserToken::isLogin);
    }

    protected static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle then runs
        // what those callbacks posted.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    protected static void waitForToast(String text) {
        // String.valueOf turns a missing toast (null) into "null", so the comparison never throws.
        waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    protected static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly rather than sending key events, so key listeners on the view do not
     * see it.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // once.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent the activity started last, checked to open that screen. */
    protected static Intent opened(Activity from, Class<?> screen) {
        Intent next = nextStarted(from);
        // Checks only the target class; the caller inspects extras on the returned intent.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when no click listener ran, so this also fails for a view
        // nothing listens to.
        assertTrue("no view " + id, view != null && view.performClick());
        // Idles so work posted by the click runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets up or reads the server's state outside the screen under test: a POST of that NetworkUtils flag with
     * the logged-in user's loginkey and the given name/value pairs; returns the parsed reply.
     */
    protected static JsonObject api(int flag, String... namesAndValues) throws Exception {
        RequestParams params = new RequestParams();
        // Needs a prior login, since it reads UserToken.loginInfo.
        params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
        // Pairs are read two at a time: ("id", "5", "n", "2") sends id=5 and n=2. The count must
        // be even, as the last name has no value at i + 1 otherwise.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.addBodyParameter(namesAndValues[i], namesAndValues[i + 1]);
        }
        // NetworkUtils.send runs on the test thread and returns the reply as text, parsed here
        // with Gson.
        return JsonParser.parseString(NetworkUtils.send(HttpRequest.HttpMethod.POST, flag, params)).getAsJsonObject();
    }

    /**
     * A finger scrolls the pull-to-refresh view's list to its first (down) or last row, then drags the view
     * 300 px down or up; then the main looper idles.
     */
    protected static void pull(PullToRefreshBase<?> ptr, boolean down) {
        // Only list-based views are scrolled first; others are dragged as they are.
        if (ptr.getRefreshableView() instanceof AbsListView) {
            AbsListView list = (AbsListView) ptr.getRefreshableView();
            // At most 100 steps of 100 px, stopping once the list can't scroll further toward that
            // end.
            for (int i = 0; i < 100 && list.canScrollList(down ? -1 : 1); i++) {
                list.scrollListBy(down ? -100 : 100);
            }
        }
        long t = SystemClock.uptimeMillis();
        // Starts near the top for a pull down (y 10 moving to 310) and near the bottom for a pull
        // up (y 400 moving to 100).
        float y = down ? 10 : 400;
        float dy = down ? 60 : -60;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 5; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 5, y + dy * i, 0));
        }
        // Releases at the last position, 6 ms after the down.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 6, MotionEvent.ACTION_UP, 5, y + dy * 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
