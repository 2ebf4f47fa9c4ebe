/*
 * Drives the login screen against the stub server and follows where each outcome leads. The login
 * helper builds a fresh LoginActivity, types both fields, taps login and idles. The tests cover
 * field checks that make no request, and an unpaid operator passing through the push-token service
 * to the pending screen. They also cover a paid operator reaching the dashboard, refusals and
 * failures that stay on login, and forgot password. The map that register returns reflects the
 * server's record: a change to it changes what login sees, and it shows what later requests
 * stored.
 */
package com.evvirio.shagy.operator.myoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.evvirio.shagy.operator.myoperator.activity.LoginActivity;
import com.evvirio.shagy.operator.myoperator.activity.MainActivity;
import com.evvirio.shagy.operator.myoperator.activity.PendingRegisterActivity;
import com.evvirio.shagy.operator.myoperator.service.FCMInstanceId;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Sign in, the push token it starts, and forgot password. */
public class LoginTest extends AppTestBase {

    /**
     * Each call builds a new activity, so field errors from an earlier call never carry over. It
     * returns the activity so callers can read errors or isFinishing.
     */
    private LoginActivity login(String mobileNo, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etMobile, mobileNo);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.login).performClick();
        idle();
        return login;
    }

    @Test
    public void fieldChecksComeBeforeAnyRequest() {
        // The checks run in this order: a mobile of only a space counts as empty. The six digits
        // "300123" are too short, while ten digits pass on to the password check, where a space
        // again counts as empty.
        assertEquals(app().getString(R.string.ui_no_mobile), ((EditText) login(" ", "x").findViewById(R.id.etMobile)).getError().toString());
        assertEquals(app().getString(R.string.ui_invalid_mobile), ((EditText) login("300123", "x").findViewById(R.id.etMobile)).getError().toString());
        assertEquals(app().getString(R.string.ui_no_pwd), ((EditText) login("3001234567", " ").findViewById(R.id.etPassword)).getError().toString());
        // Null means none of the three attempts left the login screen.
        assertNull(nextStarted());
    }

    @Test
    public void newOperatorSignsInStoresTokenAndSeesPendingScreen() {
        Map<String, Object> operator = register("3001234567");
        // isFinishing is how a successful sign-in shows here, since login closes itself once it
        // hands over.
        assertTrue(login("3001234567", "secret").isFinishing());
        assertEquals(operator.get("manicuristId"), SharedPrefManager.getString("UserId", ""));
        assertTrue(SharedPrefManager.getBoolean("LoggedIn", false));
        assertFalse(SharedPrefManager.getBoolean("RegPaidStatus", true));

        // Robolectric only records started services, so the test takes the intent and runs
        // FCMInstanceId itself; startCommand(0, 1) passes flags 0 and start id 1.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(FCMInstanceId.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(FCMInstanceId.class, service).create().startCommand(0, 1);
        String token = SharedPrefManager.getString("FCMId", "");
        assertFalse(token.isEmpty());

        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // For an unpaid operator MainActivity finishes itself at once and starts the pending
        // screen instead.
        assertTrue(Robolectric.buildActivity(MainActivity.class, next).setup().get().isFinishing());
        assertEquals(PendingRegisterActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Running after the service means this request carries the token it stored, which the
        // server's record then holds.
        login("3001234567", "secret"); // the next request carries the stored token
        assertEquals(token, operator.get("fcmId"));
    }

    @Test
    public void paidOperatorReachesDashboard() {
        // Marks the server's record as paid before signing in, which makes RegPaidStatus true and
        // lets the dashboard stay open.
        register("3001234567").put("paidStatus", true);
        login("3001234567", "secret");
        assertTrue(SharedPrefManager.getBoolean("RegPaidStatus", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        assertFalse(main.isFinishing());
        // Unlike the unpaid path, the dashboard starts no further screen.
        assertNull(nextStarted());
    }

    @Test
    public void refusedOrUnansweredSignInStaysOnLogin() {
        register("3001234567");
        assertFalse(login("3001234567", "wrong").isFinishing());
        // A wrong password gets the server's own refusal text, while a stopped server gives the
        // generic server error below.
        assertEquals("Wrong mobile number or password", toast());
        assertFalse(SharedPrefManager.getBoolean("LoggedIn", false));
        server.stop();
        login("3001234567", "secret");
        assertEquals(app().getString(R.string.msg_server_error), toast());
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app shows the no-internet message; the server is already
        // stopped, so only the message tells the two cases apart.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login("3001234567", "secret");
        assertEquals(app().getString(R.string.msg_no_internet), toast());
    }

    @Test
    public void forgotPasswordAsksThenShowsServerMessage() {
        register("3001234567");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etMobile, "3001234567");
        login.findViewById(R.id.txtForgotPwd).performClick();
        // The first tap only asks for confirmation; no request goes out until the positive button
        // is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.txt_forgot_pwd), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Your password has been sent to 3001234567", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // For an unknown number, the server's refusal text is shown in a dialog in the same way as
        // a success.
        type(login, R.id.etMobile, "3009999999");
        login.findViewById(R.id.txtForgotPwd).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("No operator is registered with this mobile number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
