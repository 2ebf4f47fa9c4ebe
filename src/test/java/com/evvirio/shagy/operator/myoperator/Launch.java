/*
 * Runs the app from its launcher entry against a local stub server and prints each screen it
 * reaches. The server starts on a free port with bookings data, and its address goes into the
 * "server" system property. The loop builds each activity from the intent that started it, prints
 * its title and visible texts, then waits up to five seconds for a next screen. It stops when a
 * screen starts nothing in that time, and finally stops the server even if a screen throws.
 */
package com.evvirio.shagy.operator.myoperator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The app's start here (README): with the stub server running, launches the launcher activity as a
 * device does, follows each screen it opens, and prints what each screen shows.
 * Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through server.port().
        StubServer server = StubServer.start(0, "stubs/server/bookings.json");
        // Set before any activity is built, so the app's requests go to this stub from the first
        // screen on.
        System.setProperty("server", "http://127.0.0.1:" + server.port());
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            while (intent != null) {
                Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                System.out.println("== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
                print(screen.getWindow().getDecorView());
                // Cleared so the wait below runs until a newly started screen appears or time runs
                // out.
                intent = null;
                // Each pass idles the main looper, so posted callbacks and results from background
                // work can start the next screen, then sleeps 50 ms; that gives about 100 passes
                // in the 5000 ms window.
                for (long end = System.currentTimeMillis() + 5000; intent == null && System.currentTimeMillis() < end; ) {
                    shadowOf(Looper.getMainLooper()).idle();
                    intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    Thread.sleep(50);
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // The return comes before the recursion, so a hidden view's children are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        // Button extends TextView, so this branch must come first or buttons would print as plain
        // text without brackets.
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
