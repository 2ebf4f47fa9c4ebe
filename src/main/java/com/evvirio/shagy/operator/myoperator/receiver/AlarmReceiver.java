package com.evvirio.shagy.operator.myoperator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvirio.shagy.operator.myoperator.service.LocationService;

/**
 * Receives the alarm that BookingDetailsActivity sets two hours after an accept, and stops the
 * location tracking.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, LocationService.class));
    }
}
