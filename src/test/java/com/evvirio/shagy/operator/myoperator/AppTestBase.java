/*
 * Gives every test a fresh stub server and points JSONParser's override at it, so the app's own
 * request code runs against local data from the bookings stubs. Before each test the preferences
 * are loaded and AsyncTasks are made to run inline. After each test the server stops and the
 * override is cleared, so neither leaks into the next test. The helpers read views, toasts and
 * started intents, and they register or sign in operators through the same multipart request the
 * app uses.
 */
package com.evvirio.shagy.operator.myoperator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.evvirio.shagy.operator.myoperator.util.JSONParser;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * Starts the stub server for each test and points the app's JSONParser at it; AsyncTasks run their
 * background work at once, so idling the main looper finishes them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // The override below uses the port the server reports, not the 0 passed here.
        server = StubServer.start(0, "stubs/server/bookings.json");
        System.setProperty("server", "http://127.0.0.1:" + server.port());
        // Without this, background work would run on another thread and the tests would race with
        // it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Loading the preferences here lets a test write UserId and flags before any screen or
        // service starts.
        SharedPrefManager.getSharedPreferences(app());
    }

    @After
    public void stopServer() {
        server.stop();
        // Once the property is cleared, later requests go to the URLs they were given.
        System.clearProperty("server");
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        // Runs everything queued on the main looper, such as task results and follow-up work that
        // screens post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted() {
        // Each call takes one started intent from the queue, so a second call returns the next
        // one, or null.
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static String toast() {
        // Gives the latest toast of the whole test, so a check can see a toast from an earlier
        // step if the step under test shows none.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Registers an operator, password "secret", on the server. */
    protected Map<String, Object> register(String mobileNo) {
        List<Part> parts = new ArrayList<>();
        // The user JSON is built by hand, so mobileNo must not contain a quote; the tests pass
        // digits only.
        parts.add(new StringPart("user", "{\"mobileNo\":\"" + mobileNo + "\",\"password\":\"secret\",\"name\":\"Ana Pérez\","
                + "\"email\":\"ana@example.com\",\"dob\":\"05/03/1990\",\"gender\":\"Female\",\"address1\":\"Calle 1\","
                + "\"country\":\"Colombia\",\"state\":\"Cundinamarca\",\"city\":\"Bogotá\"}", "UTF-8"));
        try {
            // A small three-byte file fills the file part that the register request carries.
            File id = new File(app().getCacheDir(), "id.png");
            Files.write(id.toPath(), new byte[]{1, 2, 3});
            parts.add(new FilePart("file", id));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        new JSONParser().makeHttpRequestWithMultipart("http://service.example/m/l/register", parts);
        // The reply is ignored, and the operator is read from the server's records instead.
        return server.operator(mobileNo);
    }

    /** Registers an operator and stores the signed-in state that LoginActivity stores. */
    protected Map<String, Object> signIn(String mobileNo) {
        Map<String, Object> operator = register(mobileNo);
        // The manicuristId of the server's record becomes UserId, which LocationService sends with
        // each position.
        SharedPrefManager.putString("UserId", (String) operator.get("manicuristId"));
        SharedPrefManager.putBoolean("LoggedIn", true);
        return operator;
    }

    /** As signIn, for an operator whose registration a test has marked paid. */
    protected Map<String, Object> signInPaid(String mobileNo) {
        Map<String, Object> operator = signIn(mobileNo);
        // Sets paidStatus on the returned record and also sets the RegPaidStatus preference.
        operator.put("paidStatus", true);
        SharedPrefManager.putBoolean("RegPaidStatus", true);
        return operator;
    }
}
