/*
 * Shows the signed-in operator's past bookings as a list. onCreate reads the stored UserId and,
 * when a connection is available, starts GetServicesHistory. That task requests the history on a
 * background thread and fills the shared bookings list and msg field. Back on the UI thread it
 * then either binds MyCustomAdapter through setData or shows a toast. The options menu carries a
 * notification badge driven by the NotificationRecd preference, plus entries for password change,
 * home and logout.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.data.Booking;
import com.evvirio.shagy.operator.myoperator.util.JSONParser;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;
import com.evvirio.shagy.operator.myoperator.util.UtilityServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceHistoryActivity extends Activity {

    private ListView listView;
    private JSONParser parser;
    /**
     * msg holds the SvcMsg from the last response and stays empty if no response carried one;
     * userId is the stored UserId, or an empty string when none is stored.
     */
    private String msg = "", userId;
    /**
     * Filled by GetServicesHistory on its background thread and read only after that task
     * completes; the adapter reads this same list.
     */
    private List<Booking> bookings = new ArrayList<Booking>();
    private TextView mCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        // Runs before the static SharedPrefManager and UtilityServices calls that follow.
        SharedPrefManager.getSharedPreferences(ServiceHistoryActivity.this);
        UtilityServices.getInstance(this);
        parser = new JSONParser();
        userId = SharedPrefManager.getString("UserId","");
        init();
        setActionBar();
        // Without a connection no request is sent and the list stays empty.
        if (UtilityServices.checkInternetConnection(ServiceHistoryActivity.this))
            new GetServicesHistory().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The notify item uses a custom action view; its counter badge is visible only while
        // NotificationRecd is true.
        final RelativeLayout rlNotification = (RelativeLayout) menu.findItem(R.id.notify).getActionView();
        mCounter = rlNotification.findViewById(R.id.counter);
        if (SharedPrefManager.getBoolean("NotificationRecd", false)) {
            mCounter.setVisibility(View.VISIBLE);
        }
        // The whole action view and its icon child get the same handler, so a tap on either does
        // the same thing: it clears the flag, hides the badge, opens BookingActivity with
        // BookingType 1 and closes this screen.
        menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(ServiceHistoryActivity.this, BookingActivity.class).putExtra("BookingType", 1));
                finish();
            }
        });
        rlNotification.findViewById(R.id.icon_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(ServiceHistoryActivity.this, BookingActivity.class).putExtra("BookingType", 1));
                finish();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // The up arrow and the home menu entry both just close this screen, returning to
            // whatever started it.
            case android.R.id.home:
                finish();
                return true;
            case R.id.change_pwd_menu:
                startActivity(new Intent(ServiceHistoryActivity.this, ChangePwdActivity.class));
                return true;
            case R.id.home_menu:
                finish();
                return true;
            // Logout clears the login flag and the stored UserId and opens language selection.
            // finishAffinity then closes this activity and those below it in the task with the
            // same affinity.
            case R.id.logout_menu:
                SharedPrefManager.putBoolean("LoggedIn", false);
                SharedPrefManager.putString("UserId", "");
                startActivity(new Intent(ServiceHistoryActivity.this, SelectLangActivity.class));
                finishAffinity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pink bar (RGB 255, 0, 102) with an up arrow and the booking-history title.
     */
    private void setActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.txt_booking_history);
    }

    private void init() {
        listView = findViewById(R.id.lvBooking);
    }

    /**
     * Called only after a successful fetch that returned at least one booking; binds a new adapter
     * over the shared bookings list.
     */
    private void setData() {

        listView.setAdapter(new MyCustomAdapter(this, bookings));

    }

    /**
     * Adapts each Booking to a row built from layout_booking_history.
     */
    class MyCustomAdapter extends ArrayAdapter<Booking> {

        public MyCustomAdapter(Context context, List<Booking> bookings) {
            super(context, R.layout.layout_booking_history, bookings);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mView = inflater.inflate(R.layout.layout_booking_history, null);
            ViewHolder holder = new ViewHolder(mView);
            mView.setTag(holder);
            Booking booking = bookings.get(position);
            // UtilityServices turns the numeric booking type into display text. The address line
            // joins address, city and state through the txt_address format string.
            holder.bookingType.setText(UtilityServices.getBookingType(booking.getBookingType()));
            holder.name.setText(booking.getUserName());
            holder.date.setText(booking.getBookingDt());
            holder.address.setText(getString(R.string.txt_address,booking.getUserAddress(),booking.getUserCity(),booking.getUserState()));
            holder.amount.setText(UtilityServices.getFormattedPrice(booking.getTotalBillValue()));
            return mView;
        }

        /**
         * Looks up the five row TextViews once per inflated row and is stored as the row's tag.
         */
        private class ViewHolder {
            TextView name, address, date, amount, bookingType;

            private ViewHolder(View layout) {
                bookingType = layout.findViewById(R.id.txtBookingType);
                name = layout.findViewById(R.id.tvBookerName);
                date = layout.findViewById(R.id.bookingDt);
                address = layout.findViewById(R.id.tvBookingAdd);
                amount = layout.findViewById(R.id.tvAmt);
            }
        }
    }

    /**
     * onPreExecute shows a wait dialog, doInBackground sends the request and parses the reply, and
     * onPostExecute dismisses the dialog and reports the outcome.
     */
    private class GetServicesHistory extends AsyncTask<String, String, String> {

        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ServiceHistoryActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            ContentValues values = new ContentValues();
            values.put("manicuristId", userId);

            // GET request keyed by manicuristId; a null object means no usable response and leads
            // to the server-error toast.
            JSONObject object = parser.makeHttpUrlRequest("https://service.example/m/s/listBookingsHistory", "GET", values);
            if (object != null)
                try {
                    String status = object.getString("SvcStatus");
                    // Rows are parsed only on Success, and each row needs all fifteen keys. A
                    // missing or mistyped key throws JSONException, which makes this method return
                    // null even if earlier rows were already added.
                    if ("Success".equalsIgnoreCase(status)) {
                        JSONArray jsonArray = object.getJSONArray("lstBookings");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            Booking booking = new Booking(jo.getInt("bookingType"), jo.getString("bookingNo"), jo.getString("servicesNames"), jo.getString("bookingDt"), jo.getString("bookingTm"), jo.getString("expDelTm"), jo.getInt("totalValue"), jo.getInt("paymentMode"), jo.getInt("bookingStatus"), jo.getString("userId"), jo.getString("usrNm"), jo.getString("usrMobileNo"), jo.getString("usrAddress"), jo.getString("usrCity"), jo.getString("usrState"));
                            bookings.add(booking);
                        }
                    }
                    // SvcMsg is read whatever the status, so a failure toast can show the server's
                    // reason; without it msg keeps its earlier value.
                    if (object.has("SvcMsg")) {
                        msg = object.getString("SvcMsg");
                    }
                    // The raw status is returned so onPostExecute can tell success from a
                    // server-reported failure; a missing SvcStatus throws and yields null.
                    return status;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            // Three outcomes. Null means no response or bad JSON and shows the generic server
            // error. Success shows the list, or the no-service toast when it is empty. Any other
            // status shows the server's message.
            if (result != null) {
                if ("Success".equalsIgnoreCase(result)) {
                    if (bookings.size() > 0)
                        setData();
                    else {
                        UtilityServices.showMsgToast(getString(R.string.txt_no_service));
                    }
                } else {
                    UtilityServices.showMsgToast(msg);
                }
            } else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }

        }
    }
}
