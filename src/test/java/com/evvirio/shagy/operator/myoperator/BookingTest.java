/*
 * Drives the booking screens end to end against the stub server: the type chooser, the public and
 * private lists, the details screen with accept and reject, the notification bell, the current
 * booking and the history. Helpers build a list screen for a BookingType extra, idle so that the
 * result of its request is shown, and open details through the intent that a row's button starts.
 * Tests sign in through AppTestBase first, so the stored UserId and paid flag are in place. The
 * accept test also checks that the saved StopTime, the alarm and the tracking service agree.
 */
package com.evvirio.shagy.operator.myoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.evvirio.shagy.operator.myoperator.activity.BookingActivity;
import com.evvirio.shagy.operator.myoperator.activity.BookingDetailsActivity;
import com.evvirio.shagy.operator.myoperator.activity.BookingTypeActivity;
import com.evvirio.shagy.operator.myoperator.activity.CurrentBookingActivity;
import com.evvirio.shagy.operator.myoperator.activity.MainActivity;
import com.evvirio.shagy.operator.myoperator.activity.ServiceHistoryActivity;
import com.evvirio.shagy.operator.myoperator.service.LocationService;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Booking lists, details with accept and reject, the current booking and the history. */
public class BookingTest extends AppTestBase {

    static ListView list(Class<? extends Activity> screen, int bookingType) {
        // setup runs create, start and resume, which sends the list request; idle then delivers
        // its result, so the returned ListView is filled.
        Activity activity = Robolectric.buildActivity(screen, new Intent(app(), screen).putExtra("BookingType", bookingType)).setup().get();
        idle();
        return activity.findViewById(R.id.lvBooking);
    }

    static View row(ListView list, int position) {
        // Asks the adapter for a fresh row view, so a row can be checked without laying out the
        // list.
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the details of a listed booking as its row's button does. */
    static BookingDetailsActivity details(int bookingType, int position) {
        row(list(BookingActivity.class, bookingType), position).findViewById(R.id.btnviewdetail).performClick();
        // The intent that the row's button started is taken from the queue here, and the details
        // screen is built from it with the extras the list put in.
        BookingDetailsActivity details = Robolectric.buildActivity(BookingDetailsActivity.class, nextStarted()).setup().get();
        return details;
    }

    @Test
    public void typeChooserOpensPublicOrPrivateList() {
        BookingTypeActivity chooser = Robolectric.buildActivity(BookingTypeActivity.class).setup().get();
        chooser.findViewById(R.id.layoutPrivate).performClick();
        // Private is BookingType 1 and public is 0; the chooser finishes once it has started the
        // list.
        assertEquals(1, nextStarted().getIntExtra("BookingType", -1));
        assertTrue(chooser.isFinishing());
        // A second chooser is built because the first one is already finishing.
        Robolectric.buildActivity(BookingTypeActivity.class).setup().get().findViewById(R.id.layoutPublic).performClick();
        assertEquals(0, nextStarted().getIntExtra("BookingType", -1));
    }

    @Test
    public void listsShowOpenBookingsOfTheirType() {
        signInPaid("3001234567");
        ListView publicList = list(BookingActivity.class, 0);
        // The expected counts and texts come from the bookings stub file that AppTestBase loads.
        assertEquals(3, publicList.getCount());
        View first = row(publicList, 0);
        assertEquals("Laura Gómez", text(first, R.id.tvBookerName));
        assertEquals("Calle 85 # 11-53, Bogotá, Cundinamarca", text(first, R.id.tvBookingAdd));
        assertEquals("$25.000", text(first, R.id.tvAmt));
        assertEquals(2, list(BookingActivity.class, 1).getCount()); // addressed to this operator

        // Signing in a second number replaces UserId, so the private list is fetched for that
        // operator, who has none and gets the empty-list toast.
        signInPaid("3005550000");
        assertEquals(0, list(BookingActivity.class, 1).getCount());
        assertEquals(app().getString(R.string.txt_no_service), toast());
    }

    @Test
    public void acceptTakesBookingAndStartsTracking() {
        signInPaid("3001234567");
        BookingDetailsActivity details = details(0, 0);
        assertEquals("Public", text(details, R.id.txtBookingType));
        assertEquals("Cash", text(details, R.id.txtpaymode));
        assertEquals("Open", text(details, R.id.txtstatus));
        // Reject is hidden for a public booking; the reject test shows it for a private one.
        assertEquals(View.GONE, details.findViewById(R.id.btnReject).getVisibility());
        details.findViewById(R.id.btnAccept).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // StopTime is expected two hours ahead, 7 200 000 ms, within a minute to allow for the
        // time the test itself takes.
        long twoHours = System.currentTimeMillis() + 2 * 3600 * 1000;
        assertTrue(Math.abs(SharedPrefManager.getLong("StopTime", 0) - twoHours) < 60000);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The alarm that AlarmReceiver answers must fire exactly at the saved StopTime, so the
        // alarm and the service's own check end tracking at the same moment.
        assertEquals(SharedPrefManager.getLong("StopTime", 0), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        CurrentBookingActivity current = Robolectric.buildActivity(CurrentBookingActivity.class).setup().get();
        idle();
        assertEquals("Laura Gómez", text(current, R.id.tvBookerName));
        assertEquals("3101234567", text(current, R.id.txtmobile));
        assertEquals("Accepted", text(current, R.id.txtstatus));
        ListView history = list(ServiceHistoryActivity.class, 0);
        // Only the accepted booking is in the history, listed with its type.
        assertEquals(1, history.getCount());
        assertEquals("Public", text(row(history, 0), R.id.txtBookingType));

        // The details screen still shows the booking that the first operator took, so accepting it
        // as the second operator must fail with the server's message and leave that operator with
        // no current booking.
        signInPaid("3005550000"); // another operator, from a list taken before the accept
        details.findViewById(R.id.btnAccept).performClick();
        idle();
        assertEquals("This booking is no longer available", toast());
        Robolectric.buildActivity(CurrentBookingActivity.class).setup();
        idle();
        assertEquals("You have no current booking", toast());
    }

    /** The notification bell of a screen's menu, as its action bar shows it. */
    static View bell(Activity screen) {
        // Builds the menu directly, without an action bar, and takes the bell item's action view.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.notify).getActionView();
    }

    @Test
    public void detailsBellClearsTheBadgeAndOpensPrivateList() {
        signInPaid("3001234567");
        BookingDetailsActivity details = details(0, 0);
        for (int part : new int[]{R.id.notify, R.id.icon_notification}) { // the bell's frame, then its icon
            // The flag is set again on each round because the previous click cleared it.
            SharedPrefManager.putBoolean("NotificationRecd", true);
            View bell = bell(details);
            assertEquals(View.VISIBLE, bell.findViewById(R.id.counter).getVisibility());
            (part == R.id.notify ? bell : bell.findViewById(part)).performClick();
            // A click on either the frame or the icon hides the counter at once and opens the
            // private list.
            assertEquals(View.GONE, bell.findViewById(R.id.counter).getVisibility());
            Intent next = nextStarted();
            assertEquals(1, next.getIntExtra("BookingType", 0));
            Activity privateList = Robolectric.buildActivity(BookingActivity.class, next).setup().get();
            // Screens built afterwards read the cleared flag, so neither the private list nor the
            // main screen shows a counter.
            assertEquals(View.GONE, bell(privateList).findViewById(R.id.counter).getVisibility());
            assertEquals(View.GONE, bell(Robolectric.buildActivity(MainActivity.class).setup().get()).findViewById(R.id.counter).getVisibility());
        }
    }

    @Test
    public void rejectedPrivateBookingLeavesTheList() {
        signInPaid("3001234567");
        BookingDetailsActivity details = details(1, 0);
        // A private booking can be rejected, unlike a public one.
        assertEquals(View.VISIBLE, details.findViewById(R.id.btnReject).getVisibility());
        details.findViewById(R.id.btnReject).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        ListView privateList = list(BookingActivity.class, 1);
        // The operator had two private bookings, so one remains after the reject.
        assertEquals(1, privateList.getCount());
        assertNotNull(row(privateList, 0));
    }
}
