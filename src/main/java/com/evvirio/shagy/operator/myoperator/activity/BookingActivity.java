/*
 * Lists the operator's bookings of one type, fetched from a remote service, and opens a detail
 * screen for the entry the user picks. onCreate reads the stored "UserId" and the "BookingType"
 * extra, then runs GetBookingList if the device is online. Its background step sends both values
 * as a GET request and parses each entry of "lstBookings" into the shared bookings list; its UI
 * step then either binds that list through MyCustomAdapter or shows a toast. The options menu has
 * a notification badge that clears "NotificationRecd" and reopens this screen with type 1, plus
 * home, change-password and logout items.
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
import android.widget.Button;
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

public class BookingActivity extends Activity {

    private ListView listView ;
    private String userId, msg = "";
    private JSONParser parser;
    private int bookingType;
    private List<Booking> bookings = new ArrayList<>();
    private TextView mCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);

        SharedPrefManager.getSharedPreferences(this);
        UtilityServices.getInstance(this);

        parser = new JSONParser();
        userId = SharedPrefManager.getString("UserId", "");
        // The type defaults to 0 when the extra is missing. BookingTypeActivity sends 0 for public
        // and 1 for private, and both notification handlers send 1.
        bookingType = getIntent().getIntExtra("BookingType", 0);

        init();
        setActionBar();

        // Get the booking list
        if(UtilityServices.checkInternetConnection(BookingActivity.this)){
            // When the connectivity check fails, no request is made and the list never gets an
            // adapter.
            new GetBookingList().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        // The notify item uses a custom action view, so its clicks are handled by listeners on
        // that view and not through onOptionsItemSelected.
        RelativeLayout rlNotification = (RelativeLayout)menu.findItem(R.id.notify).getActionView();
        mCounter = rlNotification.findViewById(R.id.counter);

        SharedPrefManager.getSharedPreferences(this);

        // This only ever makes the badge visible; when the flag is false the badge keeps the
        // visibility set in the layout.
        if(SharedPrefManager.getBoolean("NotificationRecd", false)){
            mCounter.setVisibility(View.VISIBLE);
        }

        menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                // Starting a new instance with type 1 and finishing this one reloads the screen
                // with private bookings.
                startActivity(new Intent(BookingActivity.this, BookingActivity.class).putExtra("BookingType", 1));
                finish();
            }
        });
        // The same handler is also attached to the inner icon, so taps that land on the icon
        // itself navigate too.
        rlNotification.findViewById(R.id.icon_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(BookingActivity.this, BookingActivity.class).putExtra("BookingType", 1));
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

            // home_menu only finishes, which returns to whatever screen is below this one, whereas
            // BookingDetailsActivity opens MainActivity instead.
            case R.id.home_menu:
                finish();
                return true;

            case R.id.change_pwd_menu:
                startActivity(new Intent(this, ChangePwdActivity.class));
                return true;


            case R.id.logout_menu:
                // Logout clears the logged-in flag and the stored user id. finishAffinity then
                // closes this activity and those below it in the task, so Back cannot reach a
                // signed-in screen.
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
            // Sets an opaque background with red 255, green 0 and blue 102.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.txt_booking_list);
        }
    }

    private void init(){
        listView = findViewById(R.id.lvBooking);
    }

    private void setData(){

        // Builds a new adapter over the same bookings list; only GetBookingList fills that list.
        listView.setAdapter(new MyCustomAdapter(BookingActivity.this, bookings));
    }

    class MyCustomAdapter extends ArrayAdapter<Booking> {

        MyCustomAdapter(Context context, List<Booking> bookings) {
            super(context, R.layout.layout_booking, bookings);
        }

        /**
         * Each call inflates a new row view and wires up its holder. position selects both the
         * booking shown in the row and the one passed to BookingDetailsActivity.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View view = mInflater.inflate(R.layout.layout_booking, null);
            final ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);

            holder.viewDetails.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // BookingDetailsActivity reads this extra back with getSerializableExtra, so
                    // Booking has to stay Serializable for the hand-off to work.
                    startActivity(new Intent(BookingActivity.this, BookingDetailsActivity.class).putExtra("Booking", bookings.get(position)));
                }
            });

            Booking booking = bookings.get(position);

            holder.name.setText(booking.getUserName());
            // txt_address is a format string filled with the address, city and state, in that
            // order.
            holder.address.setText(getString(R.string.txt_address, booking.getUserAddress(), booking.getUserCity(), booking.getUserState()));
            holder.date.setText(booking.getBookingDt());
            // totalValue was parsed from the JSON as an int, and UtilityServices turns it into
            // display text.
            holder.amount.setText(UtilityServices.getFormattedPrice(booking.getTotalBillValue()));

            return view;
        }

        private class ViewHolder {

            // Views
            TextView name, address, date, amount;
            Button viewDetails;

            private ViewHolder(View view) {

                name = view.findViewById(R.id.tvBookerName);
                address = view.findViewById(R.id.tvBookingAdd);
                date = view.findViewById(R.id.bookingDt);
                amount = view.findViewById(R.id.tvAmt);
                viewDetails = view.findViewById(R.id.btnviewdetail);

            }
        }

    }

    /**
     * To get the booking list
     */
    private class GetBookingList extends AsyncTask<String, String, String> {

        /**
         * The dialog is created in onPreExecute and dismissed in onPostExecute, and both run on
         * the UI thread.
         */
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(BookingActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String...args) {

            // The request parameters are the operator id from preferences and the chosen booking
            // type.
            ContentValues values = new ContentValues();
            values.put("manicuristId", userId);
            values.put("bookingType", bookingType);

            // URL and the method
            String urlString = "https://api.example/m/s/listBookings";
            String method = "GET";

            // Get the json object from the method
            JSONObject bookingList = parser.makeHttpUrlRequest(urlString, method, values);

            String result = null;
            Booking booking;

            if(bookingList != null) {
                try {
                    // getString throws JSONException when SvcStatus is missing. The catch turns
                    // that into a null result, which onPostExecute reports as a server error.
                    result = bookingList.getString("SvcStatus");
                    // Matched without regard to case, here and in onPostExecute.
                    if ("Success".equalsIgnoreCase(result)) {

                        // Put the booking data in the object array
                        JSONArray arrBookingData = bookingList.getJSONArray("lstBookings");
                        // Each element must supply all fifteen fields. A missing key, or a
                        // non-numeric value for an int field, throws and ends the loop; bookings
                        // parsed before that point stay in the list, but the result is null.
                        for(int i = 0; i < arrBookingData.length(); i++) {
                            JSONObject object = arrBookingData.getJSONObject(i);
                            booking = new Booking(object.getInt("bookingType"),
                                    object.getString("bookingNo"),
                                    object.getString("servicesNames"),
                                    object.getString("bookingDt"),
                                    object.getString("bookingTm"),
                                    object.getString("expDelTm"),
                                    object.getInt("totalValue"),
                                    object.getInt("paymentMode"),
                                    object.getInt("bookingStatus"),
                                    object.getString("userId"),
                                    object.getString("usrNm"),
                                    object.getString("usrMobileNo"),
                                    object.getString("usrAddress"),
                                    object.getString("usrCity"),
                                    object.getString("usrState"));

                            bookings.add(booking);
                        }
                    }
                    // SvcMsg is optional and is read whatever the status, but onPostExecute shows
                    // it only for a status other than Success.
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
                if("Success".equalsIgnoreCase(result)) {
                    // A Success reply with an empty lstBookings array shows the no-service toast
                    // instead of an empty list.
                    if(bookings.size() > 0){
                        setData();
                    } else{
                        UtilityServices.showMsgToast(getString(R.string.txt_no_service));
                    }
                } else {
                    UtilityServices.showMsgToast(msg);
                }
            } else {
                // A null result means no response, a missing SvcStatus or a parse error.
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

}
