/*
 * Tests the profile and password screens against the stub server with a signed-in paid operator
 * whose returned map reflects the server's record. The profile test checks the loaded fields and
 * the image dialog for the stored ID. It then picks a PDF through the chooser result, so the same
 * field now opens a viewer, and saves, after which the server holds the new city and file. The
 * password test shows a mismatch caught on the form, a wrong old password refused by the server
 * with the fields kept, and a correct one clearing the old field.
 */
package com.evvirio.shagy.operator.myoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.evvirio.shagy.operator.myoperator.activity.ChangePwdActivity;
import com.evvirio.shagy.operator.myoperator.activity.EditProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Edit profile, viewing the ID document, and change password. */
public class ProfileTest extends AppTestBase {

    @Test
    public void profileLoadsSavesAndTakesANewIdFile() throws Exception {
        Map<String, Object> operator = signInPaid("3001234567");
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        idle();
        assertEquals("3001234567", text(profile, R.id.mob));
        // The birth date is shown day/month/year.
        assertEquals("05/03/1990", text(profile, R.id.etDob));
        assertEquals(R.id.genderFemale, ((RadioGroup) profile.findViewById(R.id.radioGender)).getCheckedRadioButtonId());
        assertEquals(operator.get("manicuristIdDocName"), text(profile, R.id.edtId));

        profile.findViewById(R.id.edtId).performClick(); // a .png opens in the image dialog
        // The dialog is found by its image view, which only the image dialog has.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.imgDP));

        File pdf = new File(app().getCacheDir(), "new-id.pdf");
        // Two bytes are enough; only the file's name and type matter here.
        Files.write(pdf.toPath(), new byte[]{4, 5});
        profile.findViewById(R.id.ivChooseFile).performClick();
        // The chooser is answered through the recorded start-for-result, as if the operator had
        // picked the file.
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // The same field now opens an external viewer, with the MIME type taken from the chosen
        // file's .pdf name.
        profile.findViewById(R.id.edtId).performClick();
        Intent viewer = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());

        type(profile, R.id.txtcity, "Medellín");
        profile.findViewById(R.id.btnUpdatePro).performClick();
        idle();
        assertEquals("Profile updated", toast());
        assertEquals("Medellín", operator.get("city"));
        // Only the suffix is checked, so whatever the server adds in front of the chosen name does
        // not fail it.
        assertTrue(((String) operator.get("manicuristIdDocName")).endsWith("new-id.pdf"));
    }

    @Test
    public void changePasswordChecksTheOldOne() {
        Map<String, Object> operator = signInPaid("3001234567");
        ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        type(change, R.id.txtoldpass, "wrong");
        type(change, R.id.txtnewpass, "newer");
        type(change, R.id.txtconfirmpass, "other");
        change.findViewById(R.id.buttonGC1).performClick();
        // The mismatch is caught before any request, so no idle is needed.
        assertEquals(app().getString(R.string.ui_pwd_cpwd_mismatch), ((EditText) change.findViewById(R.id.txtconfirmpass)).getError().toString());

        type(change, R.id.txtconfirmpass, "newer");
        change.findViewById(R.id.buttonGC1).performClick();
        idle();
        assertEquals("The old password is wrong", toast());
        // After the server refuses the old password, the new password stays typed so the operator
        // can retry.
        assertEquals("newer", text(change, R.id.txtnewpass));

        type(change, R.id.txtoldpass, "secret");
        change.findViewById(R.id.buttonGC1).performClick();
        idle();
        assertEquals("Password changed", toast());
        // Success clears the old password field.
        assertEquals("", text(change, R.id.txtoldpass));
        assertEquals("newer", operator.get("password"));
    }
}
