/*
 * Tests sign-up against the stub server. form fills every field with passing values, picks 5 March
 * of the given year in the date dialog, chooses the ID file and ticks the terms, but does not
 * submit. Each test changes one input so a single rule fails. The tests cover a successful upload
 * and the stored record, age, file, path and email checks that keep anything from being sent, a
 * mobile number already in use, and the terms dialog.
 */
package com.evvirio.shagy.operator.myoperator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evvirio.shagy.operator.myoperator.activity.LoginActivity;
import com.evvirio.shagy.operator.myoperator.activity.RegisterActivity;
import com.evvirio.shagy.operator.myoperator.service.FCMInstanceId;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

/** Sign-up: its checks, the date and file choosers, the terms, and the upload. */
public class RegisterTest extends AppTestBase {

    /**
     * etMobile holds the email on this form, and mob holds the mobile number.
     */
    private RegisterActivity form(String mobileNo, int birthYear, File idFile) {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.firstName, "Ana Pérez");
        type(reg, R.id.mob, mobileNo);
        type(reg, R.id.etMobile, "ana@example.com");
        type(reg, R.id.etPassword, "secret");
        type(reg, R.id.passwordconf, "secret");
        type(reg, R.id.etAddress, "Calle 1");
        type(reg, R.id.etCountry, "Colombia");
        type(reg, R.id.txtstate, "Cundinamarca");
        type(reg, R.id.txtcity, "Bogotá");
        reg.findViewById(R.id.etDob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MARCH is month index 2, so day 5 of 1990 shows as "05/03/1990".
        picker.updateDate(birthYear, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date the dialog set reach etDob before the file is chosen.
        idle();
        chooseFile(reg, Uri.fromFile(idFile));
        ((CheckBox) reg.findViewById(R.id.cbTerms)).setChecked(true);
        return reg;
    }

    private static void chooseFile(Activity activity, Uri uri) {
        activity.findViewById(R.id.edtId).performClick();
        // Tapping the ID field starts an ACTION_GET_CONTENT chooser for a result, which is
        // answered with the given Uri.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static File file(String name, int size) throws Exception {
        File file = new File(app().getCacheDir(), name);
        // Writes zeros; only the size matters, for the file-size rule.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    @Test
    public void registersWithIdFileThenOpensLogin() throws Exception {
        // 2621440 bytes is 2.5 × 1024 × 1024, accepted here, while 2621441 in the next test is
        // refused.
        File id = file("id.png", 2621440);
        RegisterActivity reg = form("3001234567", 1990, id);
        // Choosing the file asked for storage read permission first.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(reg).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("05/03/1990", text(reg, R.id.etDob));
        assertEquals("id.png", text(reg, R.id.edtId));
        reg.findViewById(R.id.login).performClick();
        idle();
        assertEquals(FCMInstanceId.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The user record kept on the device has the name but no password.
        JSONObject kept = new JSONObject(SharedPrefManager.getString("User", ""));
        assertEquals("Ana Pérez", kept.getString("name"));
        assertFalse(kept.has("password"));

        Map<String, Object> operator = server.operator("3001234567");
        assertEquals("Ana Pérez", operator.get("name"));
        // The form never touches gender, so this checks the default value that is sent.
        assertEquals("Male", operator.get("gender"));
        assertEquals(false, operator.get("paidStatus"));
        URL stored = new URL("http://127.0.0.1:" + server.port() + "/files/" + operator.get("manicuristIdDocName"));
        // The upload is compared byte for byte with what the stub server serves back under the
        // stored name.
        assertArrayEquals(Files.readAllBytes(id.toPath()), stored.openStream().readAllBytes());
    }

    @Test
    public void formRulesKeepTheRegistrationBack() throws Exception {
        // A birth year 11 years back is refused; 13 years back passes the age check, so that form
        // stops at the file checks instead.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        RegisterActivity reg = form("3001234567", thisYear - 11, file("id.png", 10));
        reg.findViewById(R.id.login).performClick();
        assertEquals(app().getString(R.string.ui_invalid_age), ((EditText) reg.findViewById(R.id.etDob)).getError().toString());

        reg = form("3001234567", thisYear - 13, file("big.png", 2621441));
        // The oversized file is refused and the field is left empty.
        assertEquals(app().getString(R.string.ui_invalid_file_size), toast());
        assertEquals("", text(reg, R.id.edtId));
        // A file Uri to a file that does not exist gives the no-file toast, and a content Uri
        // gives the invalid-path toast.
        chooseFile(reg, Uri.fromFile(new File(app().getCacheDir(), "missing.png")));
        assertEquals(app().getString(R.string.ui_no_file), toast());
        chooseFile(reg, Uri.parse("content://media/external/images/1"));
        assertEquals(app().getString(R.string.ui_invalid_path), toast());
        reg.findViewById(R.id.login).performClick();
        // With no accepted file, submitting flags the ID field.
        assertEquals(app().getString(R.string.ui_no_id_file), ((EditText) reg.findViewById(R.id.edtId)).getError().toString());

        reg = form("3001234567", 1990, file("id.png", 10));
        // An address without a dot after @ is refused.
        type(reg, R.id.etMobile, "ana@example");
        reg.findViewById(R.id.login).performClick();
        assertEquals(app().getString(R.string.ui_invalid_mail), ((EditText) reg.findViewById(R.id.etMobile)).getError().toString());
        // None of the three forms reached the server.
        assertNull(server.operator("3001234567"));
    }

    @Test
    public void registeredMobileNumberIsRefused() throws Exception {
        register("3001234567");
        RegisterActivity reg = form("3001234567", 1990, file("id.png", 10));
        reg.findViewById(R.id.login).performClick();
        idle();
        assertEquals("This mobile number is already registered", toast());
        // After the duplicate is refused the form stays open for another number.
        assertTrue(!reg.isFinishing());
    }

    @Test
    public void termsDialogShowsTheTermsHtml() {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        reg.findViewById(R.id.tvTerms).performClick();
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webView2);
        // The terms HTML comes straight from the html string resource.
        assertEquals(app().getString(R.string.html), shadowOf(web).getLastLoadDataWithBaseURL().data);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
