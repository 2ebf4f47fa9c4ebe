/*
 * Runs the login screen, where a mobile number and password are sent to the login service, and
 * offers a forgot-password request for the same number. Each request runs as an AsyncTask that
 * posts form values through the shared JSONParser and reads "SvcStatus" plus an optional "SvcMsg"
 * from the JSON reply. The field msg is written on the worker thread in doInBackground and read in
 * onPostExecute to fill a dialog or toast. A successful login saves UserId, LoggedIn and
 * RegPaidStatus through SharedPrefManager, starts FCMInstanceId and replaces this screen with
 * MainActivity.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import android.widget.TextView;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.service.FCMInstanceId;
import com.evvirio.shagy.operator.myoperator.util.JSONParser;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;
import com.evvirio.shagy.operator.myoperator.util.UtilityServices;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private EditText mMobileNo, mPassword;
    private Button mBtnLogin;
    private TextView mForgotPwd, mCreateAccount;
    private JSONParser parser;
    /**
     * Read from preferences under "FCMId" on each login attempt, with "" when absent, and posted
     * as "fcmId".
     */
    private String  fcmId;
    /**
     * Last server message from either task. A reply without "SvcMsg" leaves the earlier value, or
     * "" if none was ever received.
     */
    String msg= "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Called for its effect only; the returned instance is not kept.
        UtilityServices.getInstance(this);
        // One parser serves both ForgotPwd and LoginUser.
        parser = new JSONParser();

        init();

        setListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            // The Up arrow opens BaseActivity and finishes this screen, so Back does not come back
            // here.
            case android.R.id.home: {
                startActivity(new Intent(this, BaseActivity.class));
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    private void init() {
        mMobileNo = findViewById(R.id.etMobile);
        mPassword = findViewById(R.id.etPassword);
        mBtnLogin = findViewById(R.id.login);
        mForgotPwd = findViewById(R.id.txtForgotPwd);
        mCreateAccount = findViewById(R.id.link_signup);

        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.acc_login_txt);
    }

    private void setListeners() {
        mForgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMobileNo.setError(null);

                // Uses the same mobile checks as validate() but skips the password. For example,
                // "98765" trims to length 5, so it gets the invalid-mobile error and no dialog
                // opens.
                if(mMobileNo.getText().toString().trim().length() == 0) {
                    mMobileNo.requestFocus();
                    mMobileNo.setError(getString(R.string.ui_no_mobile));
                } else if(mMobileNo.getText().toString().trim().length() < 10) {
                    mMobileNo.requestFocus();
                    mMobileNo.setError(getString(R.string.ui_invalid_mobile));
                } else {
                    // Type 1 builds the confirm dialog whose Continue button starts ForgotPwd.
                    showDialog(getString(R.string.txt_forgot_pwd), 1);
                }

            }
        });

        mCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                // Finishing makes the register screen replace login rather than stack on it.
                finish();
            }
        });

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validate()) {
                    // The raw, untrimmed texts are sent. validate() trims only to measure them,
                    // while ForgotPwd sends a trimmed number.
                    if(UtilityServices.checkInternetConnection(LoginActivity.this)) {
                        new LoginUser().execute(mMobileNo.getText().toString(), mPassword.getText().toString());
                    }
                }
            }
        });

    }

    /**
     * btnType 1 gives a non-cancelable Continue/Cancel dialog. Any other value gives a plain OK
     * dialog. The parameter msg hides the field of the same name.
     */
    private void showDialog(String msg, int btnType) {
        AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this);

        dialogBuild.setMessage(msg)
                .setTitle(R.string.txt_msg);
        if(btnType == 1) {
            dialogBuild.setCancelable(false)
                    .setPositiveButton(R.string.txt_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The number is read again at click time, trimmed, so it matches what
                            // was just checked.
                            new ForgotPwd().execute(mMobileNo.getText().toString().trim());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            dialogBuild.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }


        AlertDialog dialog = dialogBuild.create();
        dialog.show();
    }


    /**
     * Checks run in order: empty mobile, mobile shorter than 10 characters, then empty password.
     * The first failure focuses that field, sets its error and returns false. Only length is
     * checked, so "abcdefghij" passes. Errors are cleared first so marks from an earlier attempt
     * disappear.
     */
    private boolean validate() {
        mMobileNo.setError(null);
        mPassword.setError(null);

        if(mMobileNo.getText().toString().trim().length() == 0) {
            mMobileNo.requestFocus();
            mMobileNo.setError(getString(R.string.ui_no_mobile));
            return false;
        } else if(mMobileNo.getText().toString().trim().length() < 10) {
            mMobileNo.requestFocus();
            mMobileNo.setError(getString(R.string.ui_invalid_mobile));
            return false;
        } else if(mPassword.getText().toString().trim().length() == 0) {
            mPassword.requestFocus();
            mPassword.setError(getString(R.string.ui_no_pwd));
            return false;
        }

        return true;
    }

    private class ForgotPwd extends AsyncTask<String, String, String> {
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(LoginActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            // Taps outside do not close this wait dialog. The login dialog at LoginUser does not
            // set this.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null when the request returns no JSON, and becomes null when "SvcStatus" is
            // missing, because getString throws. Both cases end in the server-error toast.
            String status = null;
            ContentValues postVal = new ContentValues();
            postVal.put("mobileNo", params[0]);

            // getting JSON Object from URL
            JSONObject jObj = parser.makeHttpUrlRequest("https://service.example/m/l/forgotPassword", "POST", postVal);

            if(jObj != null) {
                try{
                    status = jObj.getString("SvcStatus");

                    if(jObj.has("SvcMsg"))
                        msg = jObj.getString("SvcMsg");
                } catch(JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            dialog.dismiss();

            if(status != null) {
                // Any non-null status, success or not, shows the server message in an OK dialog
                // (type 2).
                showDialog(msg, 2);
            } else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

    private class LoginUser extends AsyncTask<String, String, String> {
        ProgressDialog dialog = null;
        /**
         * Replaced by the "manicurist" object only on a successful reply.
         */
        private JSONObject userObj;
        String userId= "";

        public LoginUser() {
            userObj = new JSONObject();
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(LoginActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Called before the static preference reads and writes below, in the same way
            // MainActivity calls it before its own reads.
            SharedPrefManager.getSharedPreferences(getApplicationContext());
            fcmId = SharedPrefManager.getString("FCMId", "");
            String status = null;
            ContentValues postVal = new ContentValues();
            postVal.put("mobileNo", params[0]);
            postVal.put("password", params[1]);

            System.out.println("fcmId sent to loginSvc");

            postVal.put("fcmId", fcmId);

            // getting JSON Object from URL
            JSONObject jObj = parser.makeHttpUrlRequest("https://service.example/m/l/login", "POST", postVal);

            if(jObj != null) {
                try {
                    status = jObj.getString("SvcStatus");

                    // "Success" is matched case-insensitively. If "manicurist", "manicuristId" or
                    // "paidStatus" is missing, a JSONException makes the task return null, so the
                    // user sees the server-error toast.
                    if("Success".equalsIgnoreCase(status)) {
                        userObj = jObj.getJSONObject("manicurist");
                        userId = userObj.getString("manicuristId");
                        // MainActivity reads this flag in onCreate and sends unpaid operators to
                        // PendingRegisterActivity.
                        SharedPrefManager.putBoolean("RegPaidStatus", userObj.getBoolean("paidStatus"));
                    }

                    if(jObj.has("SvcMsg"))
                        msg = jObj.getString("SvcMsg");

                } catch(JSONException e) {
                    e.printStackTrace();
                    return null;
                }

            }

            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            dialog.dismiss();

            // There are three outcomes. Null gives the server-error toast, "Success" saves the
            // session and opens the dashboard, and any other status toasts the server message.
            if(status != null) {

                if("Success".equalsIgnoreCase(status)) {
                    // MainActivity's logout clears these two keys again.
                    SharedPrefManager.putString("UserId", userId);
                    SharedPrefManager.putBoolean("LoggedIn", true);
                    System.out.println("LoggedIn set to true");

                    startService(new Intent(LoginActivity.this, FCMInstanceId.class));

                    Intent direct = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(direct);
                    // Finishing keeps Back on the dashboard from returning to login.
                    finish();
                } else {
                    UtilityServices.showMsgToast(msg);
                }

            } else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

}
