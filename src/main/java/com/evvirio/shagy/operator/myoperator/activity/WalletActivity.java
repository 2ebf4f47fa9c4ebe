/*
 * Shows the operator's wallet balance and lets them start a top-up. onCreate starts GetWallet,
 * which loads the current and unapproved amounts. Only on success does it fill the labels and
 * attach the input and button listeners, so the button does nothing before then. A tap sends the
 * entered digits to GetUser, which loads the operator's profile and passes the amount and buyer
 * details to WalletPaymentActivity. The tasks and listeners share the userId, msg, amount and user
 * fields.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.data.User;
import com.evvirio.shagy.operator.myoperator.util.JSONParser;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;
import com.evvirio.shagy.operator.myoperator.util.UtilityServices;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends Activity {

    private JSONParser parser;
    private String msg = "", userId;
    private TextView mCurrentAmt, mUnapprovedAmt;
    private EditText mAmt;
    private Button mBtnAddAmount;
    /**
     * Set by GetWallet from the server; an unApprovedAmount above zero blocks a new top-up and
     * shows the second label.
     */
    private int walletAmount=0, unApprovedAmount=0;
    private TextView mCounter;
    /**
     * Set by GetUser on its background thread; it is non-null whenever GetUser reports Success.
     */
    private User user = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("walletActivity");
        setContentView(R.layout.activity_wallet);
        // Runs before the static SharedPrefManager and UtilityServices calls that follow.
        SharedPrefManager.getSharedPreferences(WalletActivity.this);
        UtilityServices.getInstance(this);
        parser = new JSONParser();
        userId = SharedPrefManager.getString("UserId","");
        init();
        setActionBar();
        // The wallet is fetched only with a connection; otherwise the labels stay unfilled and no
        // listeners are attached.
        if (UtilityServices.checkInternetConnection(WalletActivity.this))
            new GetWallet().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The badge is visible only while NotificationRecd is true.
        final RelativeLayout rlNotification = (RelativeLayout) menu.findItem(R.id.notify).getActionView();
        mCounter = rlNotification.findViewById(R.id.counter);
        if (SharedPrefManager.getBoolean("NotificationRecd", false)) {
            mCounter.setVisibility(View.VISIBLE);
        }
        // The action view and its icon share one behaviour: clear the flag, hide the badge, open
        // BookingActivity with BookingType 1 and close the wallet.
        menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(WalletActivity.this, BookingActivity.class).putExtra("BookingType", 1));
                finish();
            }
        });
        rlNotification.findViewById(R.id.icon_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(WalletActivity.this, BookingActivity.class).putExtra("BookingType", 1));
                finish();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.change_pwd_menu:
                startActivity(new Intent(WalletActivity.this, ChangePwdActivity.class));
                return true;
            case R.id.home_menu:
                finish();
                return true;
            // Logout clears LoggedIn and UserId and opens language selection. finishAffinity then
            // closes this activity and those below it in the task with the same affinity.
            case R.id.logout_menu:
                SharedPrefManager.putBoolean("LoggedIn", false);
                SharedPrefManager.putString("UserId", "");
                startActivity(new Intent(WalletActivity.this, SelectLangActivity.class));
                finishAffinity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.txt_wallet);
    }

    private void init() {
        mCurrentAmt = findViewById(R.id.txtCurrentAmt);
        mUnapprovedAmt = findViewById(R.id.txtUnapprovedAmt);
        mAmt = findViewById(R.id.edtCurrentAmt);
        mBtnAddAmount = findViewById(R.id.BtnAddAmt);
    }

    /**
     * The current balance is always shown. The unapproved line is made INVISIBLE, which keeps its
     * layout space, while that amount is zero.
     */
    private void setData() {
            mCurrentAmt.setText(getResources().getString(R.string.curr_wallet_amount_txt,UtilityServices.getFormattedPrice( walletAmount) ));
        if(unApprovedAmount==0){
            mUnapprovedAmt.setVisibility(View.INVISIBLE);
        }
        else{
            mUnapprovedAmt.setVisibility(View.VISIBLE);
            mUnapprovedAmt.setText(getResources().getString(R.string.unapproved_wallet_amount_txt, UtilityServices.getFormattedPrice(unApprovedAmount)));
        }

    }

    private void setListeners(){
        // Reformats the amount while typing. The watcher removes itself before calling setText,
        // because setText would otherwise trigger afterTextChanged again and loop. It re-adds
        // itself on both the normal path and the exception path.
        mAmt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    mAmt.removeTextChangedListener(this);
                    String val  = mAmt.getText().toString().trim();
                    if(!val.equals("")){
                        // Only dots and dollar signs are stripped before reformatting, so "12.50"
                        // becomes "1250" and goes to getFormattedPriceString; other characters
                        // such as commas stay in.
                        String cleanString = val.replaceAll("\\.", "");

                        cleanString=cleanString.replaceAll("\\$", "");

                        cleanString = cleanString.trim();

                        if(!cleanString.equals("")){
                            mAmt.setText(UtilityServices.getFormattedPriceString(cleanString));
                            System.out.println("Amount: "+mAmt.getText().toString());
                        }
                        // Puts the cursor back at the end after the text has been replaced.
                        mAmt.setSelection(mAmt.getText().toString().length());
                    }else{
                        // For an emptied field a toast is shown and the text is left alone.
                        UtilityServices.showMsgToast("Yahan kyun aaya");
                    }

                    mAmt.addTextChangedListener(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    mAmt.addTextChangedListener(this);
                }
            }

        });

        mBtnAddAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new top-up is refused while an earlier one is still unapproved.
                if(unApprovedAmount>0){
                    UtilityServices.showMsgToast(getString(R.string.txt_cant_add_wallet));
                }
                else{
                    if (UtilityServices.checkInternetConnection(WalletActivity.this)) {
                        if (validate()) {

                            // All non-digits are dropped, so "12.50" is sent as "1250"; validate
                            // has already checked that this digit string fits an int.
                            String finalAmount =  mAmt.getText().toString().replaceAll("[^0-9]","");
                            new GetUser().execute(finalAmount);
                        }
                    }
                }
            }
        });

    }

    /**
     * Clears any earlier error, then checks the digit-only form of the input. No digits gives the
     * no-amount error. More than ten digits, or a value above Integer.MAX_VALUE, gives the
     * invalid-amount error. The length check runs first, so parseLong only ever sees up to ten
     * digits, which always fit a long. For example, 3000000000 passes the length check but exceeds
     * 2147483647 and is rejected.
     */
    private boolean validate() {
        mAmt.setError(null);

        String digits = mAmt.getText().toString().replaceAll("[^0-9]","");
        if (digits.length() == 0) {
            mAmt.setError(getString(R.string.ui_no_amt));
            return false;
        }
        // The amount is passed on as an int
        if (digits.length() > 10 || Long.parseLong(digits) > Integer.MAX_VALUE) {
            mAmt.setError(getString(R.string.ui_invalid_amt));
            return false;
        }
        return true;
    }

    /**
     * Loads the operator's profile before payment; params[0] is the digit-only amount from the
     * button handler.
     */
    private class GetUser extends AsyncTask<String, String, String> {

        ProgressDialog dialog = null;
        String amount = "";
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(WalletActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            amount = params[0];
            ContentValues values = new ContentValues();
            values.put("manicuristId", userId);

            // POST keyed by manicuristId; a null object means no usable response and leads to the
            // server-error toast.
            JSONObject object = parser.makeHttpUrlRequest("https://service.example/m/l/getUser", "POST", values);
            System.out.println("https://service.example/m/l/getUser called");
            if (object != null)
                try {
                    String status = object.getString("SvcStatus");
                    if ("Success".equalsIgnoreCase(status)) {
                            // All seven profile keys must be present. A missing one throws, the
                            // task returns null, and the generic server error is shown instead of
                            // opening payment.
                            JSONObject  jo = object.getJSONObject("user");
                                    user = new User(userId, jo.getString("mobileNo"), jo.getString("email"), jo.getString("name"),
                                            jo.getString("address1"), jo.getString("country"), jo.getString("state"), jo.getString("city"));
                    }
                    // SvcMsg is read whatever the status, so a failure toast can show the server's
                    // reason.
                    if (object.has("SvcMsg")) {
                        msg = object.getString("SvcMsg");
                    }
                    return status;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            // On Success, user was built in doInBackground, since a parse failure there returns
            // null instead; its getters are therefore called without a null check.
            if (result != null) {
                if ("Success".equalsIgnoreCase(result)) {
                    Intent i = new Intent(WalletActivity.this,WalletPaymentActivity.class);
                    i.putExtra("payerId", userId);
                    // Integer.parseInt gets the digit string that validate already limited to the
                    // int range before this task started.
                    i.putExtra("amount", Integer.parseInt(amount));
                    i.putExtra("description", "Wallet Amount Update");
                    i.putExtra("buyerFullName", user.getName());
                    i.putExtra("buyerEmail", user.getEmail());
                    i.putExtra("telephone",user.getMobileNo());
                    i.putExtra("shippingAddress",user.getAddress1());
                    i.putExtra("shippingCity",user.getCity());
                    i.putExtra("shippingCountry",user.getCountry());
                    startActivity(i);
                    // The wallet screen closes once the payment screen is opened.
                    finish();
                } else {
                    UtilityServices.showMsgToast(msg);
                }
            } else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }

        }
    }

    /**
     * Loads the wallet amounts; the input and button listeners are attached only from its success
     * path.
     */
    private class GetWallet extends AsyncTask<String, String, String> {

        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(WalletActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            ContentValues values = new ContentValues();
            values.put("manicuristId", userId);

            JSONObject object = parser.makeHttpUrlRequest("https://service.example/m/s/getWallet", "POST", values);
            System.out.println("https://service.example/m/s/getWallet called");
            if (object != null)
                try {
                    String status = object.getString("SvcStatus");
                    if ("Success".equalsIgnoreCase(status)) {
                            // Both amounts are read as ints; a missing key throws, and the task
                            // ends in the server-error toast.
                            walletAmount = object.getInt("walletAmount");
                            unApprovedAmount = object.getInt("unApprovedAmount");
                    }
                    if (object.has("SvcMsg")) {
                        msg = object.getString("SvcMsg");
                    }
                    return status;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if (result != null) {
                if ("Success".equalsIgnoreCase(result)) {
                     // The labels and listeners are set up only after the amounts arrive, so the
                     // button's unapproved check always sees loaded values.
                     setData();
                    setListeners();
                } else {
                    // The server's message is shown with " getWallet" appended; msg is empty when
                    // the response carried no SvcMsg.
                    UtilityServices.showMsgToast(msg + " getWallet");
                }
            } else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }

        }
    }

}
