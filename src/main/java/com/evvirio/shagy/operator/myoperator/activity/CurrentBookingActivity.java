/*
 * Shows the signed-in user's current booking. When the screen is created and a connection is
 * reported, a background task requests the booking for the stored user id and builds a Booking
 * from the response. onPostExecute then fills eleven text views through setData. The task and the
 * activity share the mBooking and msg fields, which the task sets and the UI-thread callback
 * reads. The options menu matches the password screen's menu, except that home simply closes this
 * screen and the password item opens ChangePwdActivity.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.data.Booking;
import com.evvirio.shagy.operator.myoperator.util.JSONParser;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;
import com.evvirio.shagy.operator.myoperator.util.UtilityServices;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentBookingActivity extends Activity {

    /**
     * msg holds the server's SvcMsg for the failure toast and stays empty if the response lacks
     * it.
     */
    private String msg="", userId;
    /**
     * Stays null until a successful response carries a booking object. onPostExecute checks it
     * before calling setData.
     */
    private Booking mBooking=null;
    private TextView mBookDate, mBookTime, mDeliveryTime, mPayMode, mSvcName, mBookingStatus,
                    mMobileNumber, mAddress, mBookingType, mPrice, mName, mCounter;
    private JSONParser parser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_booking);

        SharedPrefManager.getSharedPreferences(this);
        UtilityServices.getInstance(this);

        parser = new JSONParser();
        userId = SharedPrefManager.getString("UserId", "");
        // The views must be looked up before the request starts, so they exist when setData runs
        // after the response.
        init();
        setActionBar();
        // With no connection, no request is made and the views keep their layout defaults.
        if (UtilityServices.checkInternetConnection(CurrentBookingActivity.this)) {
            new GetCurrentBooking().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        RelativeLayout rlNotification = (RelativeLayout) menu.findItem(R.id.notify).getActionView();
        mCounter = rlNotification.findViewById(R.id.counter);
        if(SharedPrefManager.getBoolean("NotificationRecd", false))
            mCounter.setVisibility(View.VISIBLE);
        menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(CurrentBookingActivity.this, BookingActivity.class)
                        .putExtra("BookingType", 1));
                finish();
            }
        });
        View notification = rlNotification.findViewById(R.id.icon_notification);
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(CurrentBookingActivity.this, BookingActivity.class)
                        .putExtra("BookingType", 1));
                finish();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.home_menu:
                // Here home just closes this screen, returning to whatever activity is beneath it.
                finish();
                break;

            case R.id.change_pwd_menu:
                // This screen is not finished, so Back from the password screen returns here.
                startActivity(new Intent(CurrentBookingActivity.this, ChangePwdActivity.class));
                break;

            case R.id.logout_menu:
                SharedPrefManager.putBoolean("LoggedIn", false);
                SharedPrefManager.putString("UserId", "");
                startActivity(new Intent(CurrentBookingActivity.this, SelectLangActivity.class));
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
        ab.setTitle(R.string.txt_current_booking);
    }

    private void init() {
        mBookingType = findViewById(R.id.txtBookingType);
        mName = findViewById(R.id.tvBookerName);
        mAddress = findViewById(R.id.tvBookingAdd);
        mBookDate = findViewById(R.id.bookingDt);
        mBookTime = findViewById(R.id.txtbooktime);
        mDeliveryTime = findViewById(R.id.txtdeltime);
        mPrice = findViewById(R.id.tvAmt);
        mPayMode = findViewById(R.id.txtpaymode);
        mSvcName = findViewById(R.id.txtsername);
        mMobileNumber = findViewById(R.id.txtmobile);
        mBookingStatus = findViewById(R.id.txtstatus);
    }

    private void setData() {
        // Numeric codes for type, payment mode and status are turned into display text by
        // UtilityServices, and the price goes through its formatter.
        mBookingType.setText(UtilityServices.getBookingType(mBooking.getBookingType()));
        mName.setText(mBooking.getUserName());
        // The string resource is formatted with three arguments in order: street address, city and
        // state.
        mAddress.setText(getString(R.string.txt_address, mBooking.getUserAddress(), mBooking.getUserCity(), mBooking.getUserState()));
        mBookDate.setText(mBooking.getBookingDt());
        mBookTime.setText(mBooking.getBookingTm());
        mDeliveryTime.setText(mBooking.getExpDelTm());
        mPrice.setText(UtilityServices.getFormattedPrice(mBooking.getTotalBillValue()));
        mPayMode.setText(UtilityServices.getPaymentMode(mBooking.getPaymentMode()));
        mSvcName.setText(mBooking.getServiceName());
        mMobileNumber.setText(mBooking.getUserNumber());
        mBookingStatus.setText(UtilityServices.getBookingStatus(mBooking.getStatus()));
    }

    private class GetCurrentBooking extends AsyncTask<String, String, String> {

        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(CurrentBookingActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... param) {

            String status;

            ContentValues params = new ContentValues();
            params.put("manicuristId", userId);

            JSONObject json = parser.makeHttpUrlRequest("https://api.example/m/s/listCurrentBooking", "GET", params);

            if (json != null) {
                try {
                    status = json.getString("SvcStatus");
                    // The match ignores case, so "SUCCESS" also counts. Any missing key in the
                    // booking object throws a JSONException, and the task then returns null even
                    // though the status was a success.
                    if("Success".equalsIgnoreCase(status)){
                        JSONObject booking = json.getJSONObject("booking");
                        // Arguments follow the Booking constructor's order. getInt coerces numbers
                        // and numeric strings, so a totalValue of 499.9 or "499.9" becomes 499.
                        mBooking = new Booking(booking.getInt("bookingType"), booking.getString("bookingNo"), booking.getString("servicesNames"),
                                booking.getString("bookingDt"), booking.getString("bookingTm"), booking.getString("expDelTm"),
                                booking.getInt("totalValue"), booking.getInt("paymentMode"), booking.getInt("bookingStatus"),
                                booking.getString("userId"), booking.getString("usrNm"), booking.getString("usrMobileNo"),
                                booking.getString("usrAddress"), booking.getString("usrCity"), booking.getString("usrState"));
                    }
                    // This is read after the booking is parsed, so a parse failure above leaves
                    // msg unset.
                    if (json.has("SvcMsg"))
                        msg= json.getString("SvcMsg");
                    // A non-success status is returned as-is, and onPostExecute shows msg for it.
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

            if(stat != null){
                // On success, the views are filled only if a Booking was built; otherwise the
                // no-service message is shown.
                if("Success".equalsIgnoreCase(stat)){
                    if (mBooking!=null)
                        setData();
                    else
                        UtilityServices.showMsgToast(getString(R.string.txt_no_service));
                }else {
                    UtilityServices.showMsgToast(msg);
                }
            }else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

}
