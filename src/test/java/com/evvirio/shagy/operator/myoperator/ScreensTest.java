/*
 * Opens each activity listed in the manifest while a paid operator is signed in, and checks that
 * each one except the splash and notification handler screens has an action bar. Every intent
 * carries the wallet target, so the notification handler has a destination when it opens.
 */
package com.evvirio.shagy.operator.myoperator;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Every activity of the manifest opens with its layout and an action bar. */
public class ScreensTest extends AppTestBase {

    @Test
    public void everyActivityOpensWithItsActionBar() throws Exception {
        signInPaid("3001234567");
        // GET_ACTIVITIES fills activities with every activity declared in the manifest.
        ActivityInfo[] activities = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            // A notification always carries where it goes.
            Intent intent = new Intent(app(), type).putExtra("GO_TO_ACTIVITY", "ACTIVITY_WALLET");
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Lets each screen's posted work run before its action bar is read.
            idle();
            // These two screens are exempt from the action bar check, but they are still opened.
            if (!info.name.endsWith("SplashActivity") && !info.name.endsWith("NotificationHandlerActivity")) {
                // AppCompat screens expose the bar through getSupportActionBar and others through
                // getActionBar; the activity's name is the failure message.
                assertNotNull(info.name, activity instanceof AppCompatActivity
                        ? ((AppCompatActivity) activity).getSupportActionBar() : activity.getActionBar());
            }
        }
    }
}
