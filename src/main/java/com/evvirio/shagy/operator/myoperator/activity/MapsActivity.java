/*
 * Shows the operator a map of a booking's service address, with an estimated travel time from
 * their current position. Two jobs start in onCreate and run side by side. The location-settings
 * check leads, on success, on a resolved dialog or after a granted permission, to a
 * last-known-location read that fills mManicuristLocation. The GetLocation task meanwhile posts
 * the user id, geocodes the returned address and waits on mLocationRead before asking the
 * Directions API for a duration. The map shows the marker only after both the map callback and the
 * task's success have run, in either order, because setData checks both.
 */
package com.evvirio.shagy.operator.myoperator.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.evvirio.shagy.operator.myoperator.R;
import com.evvirio.shagy.operator.myoperator.util.JSONParser;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;
import com.evvirio.shagy.operator.myoperator.util.UtilityServices;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Passed to startResolutionForResult and matched in onActivityResult, so the settings dialog's
     * answer comes back to this activity.
     */
    private static final int REQUEST_CHECK_SETTINGS = 200;
    private GoogleMap mMap;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 100;
    private String userId;
    /**
     * Kept after checkLocationSettings so onRequestPermissionsResult can attach another success
     * listener to the same settings check.
     */
    Task<LocationSettingsResponse> task;
    private JSONParser parser;
    private FusedLocationProviderClient mClient;
    private SettingsClient client;
    /**
     * Set on the main thread by the last-location callback and read by doInBackground only after
     * mLocationRead is released or times out; it stays null if no location was found.
     */
    private Location mManicuristLocation;
    // Counted down once the operator's location is read, or can't be
    private final CountDownLatch mLocationRead = new CountDownLatch(1);
    /**
     * Stays null until GetLocation ends with status "Success", which keeps setData from drawing
     * anything earlier.
     */
    private LatLng mServiceLocation = null;
    private TextView mTime;
    /**
     * The address, time and msg fields are written in doInBackground and read in onPostExecute and
     * setData.
     */
    String address = "";
    private String time = "";
    private String msg = "";
    private String api_key = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Preferences must be loaded before the UserId read below.
        SharedPrefManager.getSharedPreferences(this);
        UtilityServices.getInstance(this);

        parser = new JSONParser();

        userId = SharedPrefManager.getString("UserId", "");
        api_key = getResources().getString(R.string.google_maps_key);
        // init runs first because mClient and mTime must exist before the location callbacks or
        // setData use them.
        init();
        setActionBar();
        initializeGoogleMap();
        checkLocationSettings();
        // Starts the server request without waiting for the settings check, which is why the
        // background task blocks on mLocationRead.
        getServiceLocation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This callback is triggered when the map is ready to be used.
     * Shows the service location on the map if it is already known.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK means the user turned location on in the dialog, so the location read starts
        // now.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case RESULT_OK:
                    getManicuristLocation();
                    break;
                case RESULT_CANCELED:
                    System.out.println("RESULT_CANCELED");
                    // Releases the waiting background task at once, so it doesn't sit out the full
                    // ten-second timeout.
                    mLocationRead.countDown();
                    UtilityServices.showMsgToast(getString(R.string.no_location_detected));
                    break;
            }
        }
    }

    private void setActionBar() {
        ActionBar mActionBar = getActionBar();
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setTitle(R.string.txt_estimate_time);
    }

    private void init() {
        mTime = findViewById(R.id.tvTimeRemaining);
        mClient = LocationServices.getFusedLocationProviderClient(this);
    }

    private void initializeGoogleMap() {
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    private void checkLocationSettings(){
        // Balanced accuracy, a 30000 ms interval and a 5000 ms fastest interval; these values are
        // only sent to the settings check, not used for updates.
        final LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        request.setInterval(30000);
        request.setFastestInterval(5000);

        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(request);

        // Makes the dialog offer only turning location on or cancelling, with no "never" choice.
        builder.setAlwaysShow(true);
        client = LocationServices.getSettingsClient(this);

        task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                System.out.println("success");
                getManicuristLocation();
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                System.out.println("Galti ho gayi baba");
                // The cast assumes every failure is an ApiException; its status code picks the
                // branch.
                int statusCode = ((ApiException) e).getStatusCode();
                // Status codes other than the two handled here leave mLocationRead untouched, so
                // the background task waits its full ten seconds.
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        System.out.println("RESOLUTION");
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(MapsActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sendEx) {
                            System.out.println("No dialog????????");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        System.out.println("SETTINGS_CHANGE_UNAVAILABLE");
                        mLocationRead.countDown();
                        // Location settings are not satisfied and cannot be fixed
                        // from here, so no dialog is shown.
                        break;
                }
            }
        });

    }

    public boolean hasGPS(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Needs both the GPS feature and the fine-location permission before reading; with no
     * permission it requests it and returns.
     */
    private void getManicuristLocation(){
        mClient = LocationServices.getFusedLocationProviderClient(this);
        if (hasGPS(getApplicationContext()) && checkPermission()){

            // getLastLocation can succeed with a null location when none is cached, which the
            // success listener treats like a failure.
            Task<Location> task = mClient.getLastLocation();
            task.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    System.out.println("SUCCESS for M");
                    mManicuristLocation = location;
                    if (mManicuristLocation == null){
                        System.out.println("mManicuristLocation is null");
                        UtilityServices.showMsgToast(getString(R.string.no_location_detected));
                    }
                    else
                        System.out.println("Location ok");
                    // Counted down on both the null and the non-null result, so the background
                    // task resumes either way.
                    mLocationRead.countDown();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    System.out.println("FAILURE for M");
                    String mErrorString = Log.getStackTraceString(e);
                    Log.e("LastLocationException", mErrorString);
                    System.out.println("LastLocationException");
                    mLocationRead.countDown();
                    UtilityServices.showMsgToast(getString(R.string.no_location_detected));
                }
            });
        } else if (!checkPermission()) {
            // Request code 1000 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
        }
    }

    private void getServiceLocation() {
        // With no connection the task is never started, so no marker, time or message is shown.
        if (UtilityServices.checkInternetConnection(MapsActivity.this))
            new GetLocation().execute();
    }

    private boolean checkPermission() {
        return ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void setData() {
        // Called from both onMapReady and onPostExecute; whichever comes second finds both values
        // set and draws the marker.
        if (mMap != null && mServiceLocation != null) {
            // Zoom 15 centres the camera closely on the service address.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mServiceLocation,15));
            mMap.addMarker(new MarkerOptions().position(mServiceLocation).title(address));
            // An empty time clears the label; a value such as "12 mins" is put into the txt_time
            // string format.
            if (time.equals(""))
                mTime.setText("");
            else
                mTime.setText(getResources().getString(R.string.txt_time, time));
        }
    }

    /**
     * Runs the address lookup and travel-time estimate off the main thread; the progress dialog
     * shows from onPreExecute until onPostExecute.
     */
    private class GetLocation extends AsyncTask<String, String, String> {
        ProgressDialog dialog = null;
        /**
         * Set when the address is found but no travel time could be worked out, so only a toast is
         * added while the marker still shows.
         */
        boolean failTime = false;
        // Shown through mServiceLocation once onPostExecute runs, so the map reads it only then
        LatLng serviceLocation = null;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(MapsActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            ContentValues values = new ContentValues();
            // The same ContentValues object is reused for the Directions request, so manicuristId
            // is sent there too.
            values.put("manicuristId", userId);
            JSONObject obj = parser.makeHttpUrlRequest("https://service.example/m/s/getAddress", "POST", values);
            if (obj != null) {
                try {
                    // A reply without SvcStatus throws JSONException here and ends the task with
                    // null, which shows the server-error toast.
                    String status = obj.getString("SvcStatus");
                    if (obj.has("SvcMsg")) {
                        msg = obj.getString("SvcMsg");
                    }
                    if (obj.has("address")) {
                        address = obj.getString("address");
                        // Geocoding runs here, on the background thread, since Geocoder may do
                        // network I/O; it yields null when the address can't be resolved.
                        serviceLocation = getLocationFromAddress(address);
                        // The travel time needs the operator's location, which may still be on its way
                        try {
                            // The boolean from await is ignored; after a timeout the code goes on
                            // and the null check below decides.
                            mLocationRead.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Both ends are needed for a route; if either is missing, time is cleared
                        // and failTime is set.
                        if (mManicuristLocation != null && serviceLocation != null) {
                            // Latitude and longitude are joined with a comma, e.g. 28.61 and 77.21
                            // give "28.61,77.21".
                            values.put("origin", mManicuristLocation.getLatitude() + "," + mManicuristLocation.getLongitude());
                            values.put("destination", serviceLocation.latitude + "," + serviceLocation.longitude);
                            values.put("sensor", false);
                            values.put("key",api_key);

                            JSONObject objDir = parser.makeHttpUrlRequest("https://maps.googleapis.com/maps/api/directions/json", "GET", values);

                            if(objDir != null) {
                                if(objDir.getString("status").equalsIgnoreCase("OK")) {
                                    // Takes the first leg of the first route; an "OK" reply with
                                    // no routes throws JSONException and the whole task returns
                                    // null.
                                    JSONObject jsonDuration = objDir.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("duration");
                                    time = jsonDuration.getString("text");
                                }
                                else {
                                    time = "";
                                    failTime = true;
                                }
                            }
                            else {
                                time = "";
                                failTime = true;
                            }
                        }
                        else {
                            time = "";
                            failTime = true;
                        }

                    }
                    // The status is returned even when the reply has no address, in which case
                    // serviceLocation stays null.
                    return status;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                return null;
            // Reached only after a JSONException, which onPostExecute treats the same as no reply.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if (result != null) {
                System.out.println("result: " + result);
                // Only the exact status "Success" publishes the location; any other status shows
                // the server's message.
                if ("Success".equals(result)) {
                    mServiceLocation = serviceLocation;
                    setData();
                    if(failTime)
                        UtilityServices.showMsgToast(getResources().getString(R.string.msg_can_not_get_time));
                } else {
                    // The dialog's OK button closes this activity, so a failed lookup leaves the
                    // screen.
                    showDialog(msg);
                }
            } else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

    private void showDialog(String msg) {
        // Built on the activity context so that OK can both dismiss the dialog and finish the
        // activity.
        new AlertDialog.Builder(MapsActivity.this)
                .setTitle(R.string.txt_msg)
                .setMessage(msg)
                .setIcon(R.drawable.delete)
                .setNeutralButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        MapsActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    public LatLng getLocationFromAddress (String strAddress) {
        Geocoder coder = new Geocoder(this);
        List<Address> address;
        LatLng latLng = null;
        try {
            // Asks for up to five matches and uses the first; an empty list throws inside the try
            // and is caught, leaving null.
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null) {
                return null;
            }
            Address location = address.get(0);
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return latLng;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1000 is the code used by getManicuristLocation's permission request.
        if(requestCode == 1000){
            if(grantResults.length >0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // Play Services tasks call listeners added after completion at once, so this reads
                // the location only if the settings check succeeded.
                task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        getManicuristLocation();
                    }
                });
            }
            else {
                UtilityServices.showMsgToast("Permission denied");
                // Denial releases the latch, so the background task stops waiting and reports no
                // travel time.
                mLocationRead.countDown();
            }
        }
    }
}
