package com.evvirio.shagy.operator.myoperator.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Gets this device's push token and stores it under "FCMId", which the login and register
 * requests send as fcmId; then stops.
 */
public class FCMInstanceId extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = FirebaseInstanceId.getInstance().getToken();
        SharedPrefManager.getSharedPreferences(this);
        SharedPrefManager.putString("FCMId", token);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
