/*
 * Tests how NotificationHandlerActivity dispatches a notification tap. tap checks that the
 * manifest routes the notification action to the handler, then makes the intent explicit. A
 * signed-out tap opens the language screen as a fresh task even when the wallet is named. After
 * sign-in, GO_TO_ACTIVITY opens the wallet, and a Booking JSON extra opens BookingDetailsActivity
 * with the parsed booking.
 */
package com.evvirio.shagy.operator.myoperator;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.evvirio.shagy.operator.myoperator.activity.BookingDetailsActivity;
import com.evvirio.shagy.operator.myoperator.activity.NotificationHandlerActivity;
import com.evvirio.shagy.operator.myoperator.activity.SelectLangActivity;
import com.evvirio.shagy.operator.myoperator.activity.WalletActivity;
import com.evvirio.shagy.operator.myoperator.data.Booking;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A notification tap: the wallet, the booking's details, or the language screen when signed out. */
public class NotificationTest extends AppTestBase {

    private static Intent tap() {
        Intent tap = new Intent("com.evvirio.shagy.operator.myoperator.NOTIFICATION_CLICK");
        // Resolving the bare action proves the manifest's filter sends it to the handler, as a
        // real notification would.
        assertEquals(NotificationHandlerActivity.class.getName(),
                app().getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // setClass makes the intent explicit so buildActivity knows which activity to create.
        return tap.setClass(app(), NotificationHandlerActivity.class);
    }

    @Test
    public void tapOpensWalletOrBookingDetailsOrLanguageScreen() {
        Robolectric.buildActivity(NotificationHandlerActivity.class, tap().putExtra("GO_TO_ACTIVITY", "ACTIVITY_WALLET")).setup();
        Intent next = nextStarted();
        assertEquals(SelectLangActivity.class.getName(), next.getComponent().getClassName());
        // Exact equality, so any other flag on the intent fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());

        // Signing in within the same test lets the same tap be compared before and after.
        signInPaid("3001234567");
        Robolectric.buildActivity(NotificationHandlerActivity.class, tap().putExtra("GO_TO_ACTIVITY", "ACTIVITY_WALLET")).setup();
        assertEquals(WalletActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The JSON uses the server's field names, such as usrNm, which the parsed Booking exposes
        // as getUserName.
        String booking = "{\"bookingType\":1,\"bookingNo\":\"B2001\",\"servicesNames\":\"Manicure\",\"bookingDt\":\"20/12/2026\","
                + "\"bookingTm\":\"12:00\",\"expDelTm\":\"13:00\",\"totalValue\":30000,\"paymentMode\":0,\"bookingStatus\":0,"
                + "\"userId\":\"U504\",\"usrNm\":\"Sofía Herrera\",\"usrMobileNo\":\"3135550202\","
                + "\"usrAddress\":\"Avenida 19 # 104-37\",\"usrCity\":\"Bogotá\",\"usrState\":\"Cundinamarca\"}";
        // No GO_TO_ACTIVITY extra here, so the Booking extra alone selects the details screen.
        Robolectric.buildActivity(NotificationHandlerActivity.class, tap().putExtra("Booking", booking)).setup();
        next = nextStarted();
        assertEquals(BookingDetailsActivity.class.getName(), next.getComponent().getClassName());
        Booking details = (Booking) next.getSerializableExtra("Booking");
        assertEquals("B2001", details.getBookingNo());
        assertEquals("Sofía Herrera", details.getUserName());
    }
}
