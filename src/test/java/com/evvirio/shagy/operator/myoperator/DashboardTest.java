/*
 * Checks the signed-in dashboard: each of its six buttons starts its own screen, and the options
 * menu's notification badge, change-password item and logout item each start the expected screen
 * and update stored preferences. Setup signs in a paid operator and marks a notification as
 * received before building MainActivity, so the badge counter starts out visible. Each check then
 * takes one started intent at a time through nextStarted.
 */
package com.evvirio.shagy.operator.myoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;
import com.evvirio.shagy.operator.myoperator.activity.BookingActivity;
import com.evvirio.shagy.operator.myoperator.activity.BookingTypeActivity;
import com.evvirio.shagy.operator.myoperator.activity.ChangePwdActivity;
import com.evvirio.shagy.operator.myoperator.activity.CurrentBookingActivity;
import com.evvirio.shagy.operator.myoperator.activity.EditProfileActivity;
import com.evvirio.shagy.operator.myoperator.activity.MainActivity;
import com.evvirio.shagy.operator.myoperator.activity.MapsActivity;
import com.evvirio.shagy.operator.myoperator.activity.SelectLangActivity;
import com.evvirio.shagy.operator.myoperator.activity.ServiceHistoryActivity;
import com.evvirio.shagy.operator.myoperator.activity.WalletActivity;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The dashboard's buttons and the menu that every signed-in screen has. */
public class DashboardTest extends AppTestBase {

    /**
     * A fresh dashboard is built by open before each test, so no test sees state from another.
     */
    private MainActivity main;

    @Before
    public void open() {
        signInPaid("3001234567");
        // Stored before the activity is built, because the test expects the menu created from this
        // state to show the counter right away.
        SharedPrefManager.putBoolean("NotificationRecd", true);
        // setup() drives the activity through create, start and resume, as a real launch would.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work the activity posted during setup finish before any test clicks.
        idle();
    }

    @Test
    public void buttonsOpenTheirScreens() {
        // The two arrays are paired by index, so a new button must go at the same position as its
        // screen; for example index 2, btnBooking, must open BookingTypeActivity and not
        // BookingActivity.
        int[] buttons = {R.id.btnEditPro, R.id.btnCurrentBooking, R.id.btnBooking, R.id.btnBookingHistory, R.id.btnwallet, R.id.btntrack};
        Class<?>[] screens = {EditProfileActivity.class, CurrentBookingActivity.class, BookingTypeActivity.class,
                ServiceHistoryActivity.class, WalletActivity.class, MapsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Each click starts exactly one screen, and nextStarted takes it off the queue, so
            // each pass sees only its own click.
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void menuBadgeChangePasswordAndLogout() {
        // onCreateOptionsMenu is called by hand, so MenuBuilder supplies a real menu for the
        // activity to inflate into.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        View badge = menu.findItem(R.id.notify).getActionView();
        assertEquals(View.VISIBLE, badge.findViewById(R.id.counter).getVisibility());
        badge.findViewById(R.id.icon_notification).performClick();
        Intent next = nextStarted();
        assertEquals(BookingActivity.class.getName(), next.getComponent().getClassName());
        // The default 0 differs from the expected 1, so a missing extra fails the check.
        assertEquals(1, next.getIntExtra("BookingType", 0));
        assertEquals(View.GONE, badge.findViewById(R.id.counter).getVisibility());
        // The default is true, so the check passes only if the flag was actually stored as false,
        // not just removed.
        assertFalse(SharedPrefManager.getBoolean("NotificationRecd", true));

        shadowOf(main).clickMenuItem(R.id.change_pwd_menu);
        assertEquals(ChangePwdActivity.class.getName(), nextStarted().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.logout_menu);
        assertEquals(SelectLangActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(SharedPrefManager.getBoolean("LoggedIn", true));
        // UserId must be blanked to "" rather than removed, since the null default would show a
        // removal.
        assertEquals("", SharedPrefManager.getString("UserId", null));
    }
}
