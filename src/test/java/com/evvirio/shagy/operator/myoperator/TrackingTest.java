package com.evvirio.shagy.operator.myoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.evvirio.shagy.operator.myoperator.activity.BookingDetailsActivity;
import com.evvirio.shagy.operator.myoperator.service.LocationService;
import com.evvirio.shagy.operator.myoperator.util.SharedPrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

/** Location tracking after an accept, until the alarm or StopTime ends it. */
public class TrackingTest extends AppTestBase {

    private static void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private ServiceController<LocationService> acceptAndTrack() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BookingDetailsActivity details = BookingTest.details(0, 0);
        details.findViewById(R.id.btnAccept).performClick();
        idle();
        Intent start = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void positionsReachServerUntilTheAlarmStopsTracking() throws Exception {
        Map<String, Object> operator = signInPaid("3001234567");
        ServiceController<LocationService> tracking = acceptAndTrack();
        moveTo(4.61, -74.07);
        assertEquals("4.61,-74.07", operator.get("location"));
        assertFalse(shadowOf(tracking.get()).isStoppedBySelf());

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aPositionAfterStopTimeStopsTracking() {
        Map<String, Object> operator = signInPaid("3001234567");
        ServiceController<LocationService> tracking = acceptAndTrack();
        SharedPrefManager.putLong("StopTime", System.currentTimeMillis() - 1);
        moveTo(4.62, -74.06);
        assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
        assertEquals(null, operator.get("location"));
    }
}
