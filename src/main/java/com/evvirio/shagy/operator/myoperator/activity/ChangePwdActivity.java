/*
 * Lets a logged-in user change their password. The three form fields are checked on the device
 * first. If the device reports a connection, the old and new values are posted with the stored
 * user id on a background task. The task passes the server's status and message back to the UI
 * thread, which clears the form only on success and shows a toast in every case. The activity also
 * carries the shared options menu: a notification badge that opens the booking list, home, and
 * logout, which resets the stored login flag and user id.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.util.JSONParser;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;
import com.evvirio.shagy.operator.myoperator.util.UtilityServices;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends Activity {

    /**
     * Read once in onCreate from shared preferences, falling back to an empty string, and sent as
     * manicuristId with every change request.
     */
    private String userId;
    private TextView mCounter;
    private JSONParser parser;
    private EditText mOldPwd, mNewPwd, mConfPwd;
    private Button mBtnChangePwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);

        // Both helpers get this context before the static SharedPrefManager and UtilityServices
        // calls below use them.
        SharedPrefManager.getSharedPreferences(this);
        UtilityServices.getInstance(this);

        parser = new JSONParser();
        userId = SharedPrefManager.getString("UserId", "");

        // init must run before setListeners, because setListeners attaches to mBtnChangePwd, which
        // init looks up.
        init();
        setActionBar();
        setListeners();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The notify item's action view is a custom layout whose counter badge is made visible
        // only while the NotificationRecd flag is set.
        RelativeLayout rlNotification = (RelativeLayout) menu.findItem(R.id.notify).getActionView();
        mCounter = rlNotification.findViewById(R.id.counter);
        if(SharedPrefManager.getBoolean("NotificationRecd", false))
            mCounter.setVisibility(View.VISIBLE);
        // Tapping the badge clears the flag, hides the counter, opens BookingActivity with
        // BookingType 1 and closes this screen.
        menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(ChangePwdActivity.this, BookingActivity.class)
                        .putExtra("BookingType", 1));
                finish();
            }
        });
        View notification = rlNotification.findViewById(R.id.icon_notification);
        // The inner icon gets the same handler because, once it has its own click listener, it
        // takes taps on itself instead of passing them to the parent layout.
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(ChangePwdActivity.this, BookingActivity.class)
                        .putExtra("BookingType", 1));
                finish();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of super is ignored. Each id handled below returns true, and unknown ids fall
        // through to super again.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.home_menu:
                // CLEAR_TOP brings back an existing MainActivity and removes the activities above
                // it.
                startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;

            case R.id.change_pwd_menu:
                // The user is already on this screen, so the item is consumed without doing
                // anything.
                break;

            case R.id.logout_menu:
                SharedPrefManager.putBoolean("LoggedIn", false);
                SharedPrefManager.putString("UserId", "");
                startActivity(new Intent(getApplicationContext(), SelectLangActivity.class));
                // finishAffinity closes every activity in the task, so Back cannot return to a
                // logged-in screen.
                finishAffinity();
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setActionBar() {
        // Set action bar with title
        ActionBar ab = getActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle(R.string.txt_setting);
    }

    private void init() {

        mOldPwd = findViewById(R.id.txtoldpass);
        mNewPwd = findViewById(R.id.txtnewpass);
        mConfPwd = findViewById(R.id.txtconfirmpass);
        mBtnChangePwd = findViewById(R.id.buttonGC1);

    }

    private void setListeners() {
        mBtnChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first, then the connectivity check, and no request is sent if
                // either fails. The untrimmed text is sent, so an old password typed as " abc "
                // keeps its spaces.
                if (validate())
                    if (UtilityServices.checkInternetConnection(ChangePwdActivity.this)) {
                        new ChangePassword().execute(mOldPwd.getText().toString(), mNewPwd.getText().toString());
                    }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, focusing that field and showing an error
     * on it. Trimming applies only to the emptiness checks, and the confirmation is compared
     * exactly, so "abc " against "abc" is a mismatch.
     */
    private boolean validate() {
        if (mOldPwd.getText().toString().trim().length() == 0) {
            mOldPwd.requestFocus();
            mOldPwd.setError(getString(R.string.ui_no_old_pwd));
            return false;
        } else if (mNewPwd.getText().toString().trim().length() == 0) {
            mNewPwd.requestFocus();
            mNewPwd.setError(getString(R.string.ui_no_new_pwd));
            return false;
        } else if (!mConfPwd.getText().toString().equals(mNewPwd.getText().toString())) {
            mConfPwd.requestFocus();
            mConfPwd.setError(getString(R.string.ui_pwd_cpwd_mismatch));
            return false;
        }
        return true;
    }

    private class ChangePassword extends AsyncTask<String, String, String> {

        ProgressDialog dialog = null;
        /**
         * Filled from SvcMsg when the response has it; otherwise it stays empty and the toast
         * shows empty text.
         */
        String msg = "";

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ChangePwdActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... param) {

            String status;

            // param[0] is the old password and param[1] the new one, in the order passed to
            // execute.
            ContentValues params = new ContentValues();
            params.put("manicuristId", userId);
            params.put("oldPwd", param[0]);
            params.put("newPwd", param[1]);

            JSONObject json = parser.makeHttpUrlRequest("https://api.example/m/l/changePassword", "POST", params);

            // A null response, or one missing SvcStatus, makes the task return null, which leads
            // to the generic server-error toast.
            if (json != null) {
                try {
                    status = json.getString("SvcStatus");
                    if (json.has("SvcMsg"))
                        msg= json.getString("SvcMsg");
                    return status;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String stat) {

            dialog.dismiss();

            if (stat != null) {
                // The match is case-sensitive, so a status of "success" leaves the fields filled
                // but still shows the server message.
                if ("Success".equals(stat)) {
                    mOldPwd.getText().clear();
                    mNewPwd.getText().clear();
                    mConfPwd.getText().clear();
                }
                UtilityServices.showMsgToast(msg);
            } else
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
        }
    }

}
