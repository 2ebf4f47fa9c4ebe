/*
 * Runs as a started service that registers itself once as a GPS listener. For each position it
 * stops itself if the StopTime saved in the preferences has passed, and otherwise posts the
 * latitude and longitude on a background task through JSONParser. The preferences must be loaded
 * in onStartCommand before any position arrives, because onLocationChanged and the task read them.
 * onDestroy unregisters the listener however the service was stopped.
 */
package com.evvirio.shagy.operator.myoperator.service;

import android.Manifest;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.evvirio.shagy.operator.myoperator.util.JSONParser;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

/**
 * Started when a booking is accepted: follows the device's position and posts each one, with the
 * operator's UserId, so the booking's customer can follow the operator. AlarmReceiver stops it,
 * and so does the first position after the saved StopTime.
 */
public class LocationService extends Service implements LocationListener {

    /**
     * Passed as the minimum gap of 30 000 ms between updates; the distance limit is 0, so a device
     * that stands still still reports.
     */
    private static final long MIN_TIME = 30000;
    private LocationManager mLocationManager;
    private JSONParser parser;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPrefManager.getSharedPreferences(this);
        parser = new JSONParser();
        // Without fine-location permission requestLocationUpdates would throw, so the service ends
        // at once and asks not to be restarted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start, such as a second accept, reaches this check with the manager already
        // set, so the listener is not registered twice.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, 0, this);
        }
        // START_STICKY lets the system recreate the service after killing it; the new instance has
        // no manager, so it registers again.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A missing StopTime reads as 0, which is always in the past, so tracking then stops on
        // the first position.
        if (System.currentTimeMillis() >= SharedPrefManager.getLong("StopTime", 0)) {
            stopSelf();
            return;
        }
        // The request blocks, so it runs off the main thread; its reply is not read.
        new PostLocation().execute(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class PostLocation extends AsyncTask<Location, String, String> {

        @Override
        protected String doInBackground(Location... locations) {
            ContentValues values = new ContentValues();
            // An empty id is sent when no UserId is stored.
            values.put("manicuristId", SharedPrefManager.getString("UserId", ""));
            values.put("latitude", locations[0].getLatitude());
            values.put("longitude", locations[0].getLongitude());
            parser.makeHttpUrlRequest("https://service.example/m/s/updateLocation", "POST", values);
            return null;
        }
    }
}
