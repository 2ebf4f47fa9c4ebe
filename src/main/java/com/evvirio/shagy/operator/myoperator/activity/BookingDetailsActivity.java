/*
 * Shows one booking, passed in as a serialized "Booking" extra, and lets the operator accept or
 * reject it through a remote service. onCreate fills the views in setData, which attaches the
 * button listeners only when the extra is present and makes the reject button visible for booking
 * type 1. AcceptBooking and RejectBooking post the operator, booking and customer ids and store
 * any "SvcMsg" in the shared msg field. On "Success" both return to MainActivity, and accepting
 * also starts LocationService and schedules an AlarmReceiver broadcast two hours later, saving
 * that time as "StopTime". The options menu matches BookingActivity's, except that home opens
 * MainActivity.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.data.Booking;
import com.evvirio.shagy.operator.myoperator.receiver.AlarmReceiver;
import com.evvirio.shagy.operator.myoperator.service.LocationService;
import com.evvirio.shagy.operator.myoperator.util.JSONParser;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;
import com.evvirio.shagy.operator.myoperator.util.UtilityServices;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingDetailsActivity extends Activity {

    private TextView mBookingType, mName, mAddress, mBookDate, mBookTime, mDeliveryTime, mPrice,
            mPayMode, mSvcName, mBookingStatus;
    private Button mBtnAccept, mBtnReject;
    private String msg = "", userId;
    private JSONParser parser;
    private Booking booking;
    private TextView mCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("BookingDetailsActivity");

        setContentView(R.layout.activity_booking_details);

        SharedPrefManager.getSharedPreferences(this);
        UtilityServices.getInstance(this);
        parser = new JSONParser();
        // Holds an empty string when no operator is stored, and that value is sent as-is in both
        // requests.
        userId = SharedPrefManager.getString("UserId", "");

        init();
        setActionBar();
        // setData must come after init, because it writes to the view fields and attaches
        // listeners to the buttons.
        setData();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        RelativeLayout rlNotification = (RelativeLayout)menu.findItem(R.id.notify).getActionView();
        mCounter = rlNotification.findViewById(R.id.counter);

        // Relies on the SharedPrefManager setup done in onCreate, which runs before the menu is
        // created.
        if(SharedPrefManager.getBoolean("NotificationRecd", false)){
            mCounter.setVisibility(View.VISIBLE);
        }

        menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                // Both badge handlers open the booking list with type 1 and close this screen.
                startActivity(new Intent(BookingDetailsActivity.this, BookingActivity.class).putExtra("BookingType", 1));
                finish();
            }
        });
        rlNotification.findViewById(R.id.icon_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(BookingDetailsActivity.this, BookingActivity.class).putExtra("BookingType", 1));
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

            case R.id.home_menu:
                // Here home goes through gotoMainActivity, which clears back to MainActivity,
                // instead of just finishing.
                gotoMainActivity();
                return true;

            case R.id.change_pwd_menu:
                startActivity(new Intent(this, ChangePwdActivity.class));
                return true;

            case R.id.logout_menu:
                SharedPrefManager.putBoolean("LoggedIn", false);
                SharedPrefManager.putString("UserId", "");
                startActivity(new Intent(this, SelectLangActivity.class));
                finishAffinity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    private void setActionBar() {

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.txt_booking_queue);
        }
    }

    /**
     * To access the views
     */
    private void init(){

        mBookingType = findViewById(R.id.txtBookingType);
        mName = findViewById(R.id.tvBookerName);
        mAddress = findViewById(R.id.tvBookingAdd);
        mBookDate = findViewById(R.id.bookingDt);
        mBookTime = findViewById(R.id.txtbooktime);
        mDeliveryTime = findViewById(R.id.txtdeltime);
        mPrice = findViewById(R.id.tvAmt);
        mPayMode = findViewById(R.id.txtpaymode);
        mSvcName = findViewById(R.id.txtsername);
        mBookingStatus = findViewById(R.id.txtstatus);

        // Btns
        mBtnAccept = findViewById(R.id.btnAccept);
        mBtnReject = findViewById(R.id.btnReject);
    }

    /**
     * To set the data
     */
    private void setData(){

        // Get the booking object
        booking = (Booking) getIntent().getSerializableExtra("Booking");

        if(booking != null){
            // Set the values
            mBookingType.setText(UtilityServices.getBookingType(booking.getBookingType()));
            mName.setText(booking.getUserName());
            mAddress.setText(getString(R.string.txt_address, booking.getUserAddress(), booking.getUserCity(), booking.getUserState()));
            mBookDate.setText(booking.getBookingDt());
            mBookTime.setText(booking.getBookingTm());
            mDeliveryTime.setText(booking.getExpDelTm());
            mPrice.setText(UtilityServices.getFormattedPrice(booking.getTotalBillValue()));

            mPayMode.setText(UtilityServices.getPaymentMode(booking.getPaymentMode()));
            mSvcName.setText(booking.getServiceName());
            mBookingStatus.setText(UtilityServices.getBookingStatus(booking.getStatus()));

            // This only sets the button to VISIBLE; for any other type it keeps the visibility set
            // in the layout.
            if(booking.getBookingType() == 1){ // Private
                mBtnReject.setVisibility(View.VISIBLE);
            }

            // The background tasks read the booking field, so the listeners are attached only
            // after it is known to be non-null.
            setListeners();
        }
    }

    /**
     * To set the click listeners
     */
    private void setListeners(){

        // Accept booking
        mBtnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UtilityServices.checkInternetConnection(BookingDetailsActivity.this)) {
                    // A new task instance is created on each click, because an AsyncTask can run
                    // only once.
                    new AcceptBooking().execute();
                }
            }
        });

        // Reject booking
        mBtnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UtilityServices.checkInternetConnection(BookingDetailsActivity.this)) {
                    new RejectBooking().execute();
                }
            }
        });
    }

    private class AcceptBooking extends AsyncTask<Integer, String, String> {

        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(BookingDetailsActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(Integer...args) {

            ContentValues values = new ContentValues();

            values.put("manicuristId", userId);
            values.put("bookingNo", booking.getBookingNo());
            values.put("userId", booking.getUserId());
            // bookingType is sent when accepting but not when rejecting.
            values.put("bookingType", booking.getBookingType());

            // URL and the method
            String urlString = "https://api.example/m/s/applyBooking";
            String method = "POST";

            // Get the json object from the method
            JSONObject bookingList = parser.makeHttpUrlRequest(urlString, method, values);

            String result = null;

            if(bookingList != null) {
                try {
                    // A missing SvcStatus throws, and the catch maps it to null, which is reported
                    // as a server error.
                    result = bookingList.getString("SvcStatus");
                    if (bookingList.has("SvcMsg")){
                        msg = bookingList.getString("SvcMsg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = null;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            dialog.dismiss();

            if(result != null){
                // The comparison is case-sensitive here, unlike the list screen's
                // equalsIgnoreCase, so only an exact "Success" counts.
                if("Success".equals(result)) {
                    // finish inside gotoMainActivity does not stop this method, so
                    // startLocationTracking still runs in the same callback.
                    gotoMainActivity();
                    startLocationTracking();
                } else {
                    UtilityServices.showMsgToast(msg);
                }
            } else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

    private class RejectBooking extends AsyncTask<Integer, String, String> {

        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(BookingDetailsActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(Integer...args) {

            ContentValues values = new ContentValues();

            values.put("manicuristId", userId);
            values.put("bookingNo", booking.getBookingNo());
            // No booking type is sent for a rejection.
            values.put("userId", booking.getUserId());

            // URL and the method
            String urlString = "https://api.example/m/s/rejectbooking";
            String method = "POST";

            // Get the json object from the method
            JSONObject bookingList = parser.makeHttpUrlRequest(urlString, method, values);

            String result = null;

            if(bookingList != null) {
                try {
                    result = bookingList.getString("SvcStatus");
                    if (bookingList.has("SvcMsg")){
                        msg = bookingList.getString("SvcMsg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = null;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            dialog.dismiss();

            if(result != null){
                // On success the screen closes back to MainActivity and no location tracking is
                // started.
                if("Success".equals(result)) {
                    gotoMainActivity();
                } else {
                    UtilityServices.showMsgToast(msg);
                }
            } else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

    /**
     * To go to the MainActivity
     */
    private void gotoMainActivity(){
        // If MainActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the activities
        // above it, so the list and detail screens do not stay behind it.
        startActivity(new Intent(BookingDetailsActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * Start location tracking
     */
    private void startLocationTracking(){
        // The service is started only when it is not already running, but the alarm below is
        // rescheduled on every accept.
        if(!UtilityServices.isMyServiceRunning(BookingDetailsActivity.this, LocationService.class)) {
            Intent intent = new Intent(BookingDetailsActivity.this, LocationService.class);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            startService(intent);
        }

        // Stop location tracking after 2 hours
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The request code is 0 and the intent has no extras, so every accept yields the same
        // PendingIntent, and set replaces any alarm already pending for it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(BookingDetailsActivity.this, 0, new Intent(BookingDetailsActivity.this, AlarmReceiver.class), 0);
        Calendar cal = Calendar.getInstance();
        // For example, a booking accepted at 10:15 gets an alarm at 12:15; add with Calendar.HOUR
        // adds two hours of elapsed time.
        cal.add(Calendar.HOUR, 2);

        // The value is stored in epoch milliseconds and is the same instant at which the alarm
        // fires.
        SharedPrefManager.putLong("StopTime", cal.getTimeInMillis());

        if (alarmManager != null) {
            // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast to
            // AlarmReceiver.
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
    }
}
