/*
 * Tests the track screen with a shadowed geocoder, a GPS last known location, and AsyncTask work
 * run on real threads listed in background. track builds the screen and waits up to a second for
 * the first background thread; settle then pumps the main looper until that thread ends, so its
 * result is posted back. The tests cover the marker, camera and travel time for an accepted
 * booking. They also cover the location permission request and reading the location once it is
 * granted, and the dialog that closes the screen when there is no current booking.
 */
package com.evvirio.shagy.operator.myoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.evvirio.shagy.operator.myoperator.activity.MapsActivity;
import com.evvirio.shagy.operator.myoperator.util.JSONParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Track: the current booking's address on the map and the travel time to it. */
@Config(shadows = MapsTest.KnownAddresses.class)
public class MapsTest extends AppTestBase {

    /** The platform's geocoder, which has no backend here, knows one seed address. */
    @Implements(Geocoder.class)
    public static class KnownAddresses {
        /**
         * Only names that start with the seed address get its fixed coordinates, and any other
         * name gets an empty list; max is not used.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address address = new Address(Locale.US);
            address.setLatitude(4.67);
            address.setLongitude(-74.05);
            return name.startsWith("Calle 85 # 11-53") ? List.of(address) : List.of();
        }
    }

    /**
     * Threads started by the executor set in device, in start order; the helpers treat index 0 as
     * the screen's server lookup.
     */
    private final List<Thread> background = new ArrayList<>();

    @Before
    public void device() {
        // Both the GPS feature and an enabled GPS provider are set, so the screen finds a location
        // source.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(4.60);
        here.setLongitude(-74.08);
        // Gives the fix a current timestamp rather than the default of zero.
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Each AsyncTask runs on a new real thread instead of the paused default, so the lookup
        // can block on the network while the test keeps the main looper under its own control.
        ShadowPausedAsyncTask.overrideExecutor(work -> {
            Thread thread = new Thread(work);
            background.add(thread);
            thread.start();
        });
    }

    /** Opens the map and gives its server lookup a second, as the operator answers the permission dialog. */
    private MapsActivity track() throws InterruptedException {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Waits at most one second and returns even if the lookup is still running; this throws if
        // the screen started no AsyncTask.
        background.get(0).join(1000);
        return maps;
    }

    /** Runs the main looper until the server lookup is done. */
    private void settle() throws InterruptedException {
        Thread lookup = background.get(0);
        // Idling between short joins lets the main looper run what the thread posts while it
        // works. The last idle runs what was posted as it ended.
        while (lookup.isAlive()) {
            idle();
            lookup.join(10);
        }
        idle();
    }

    private static void grant(MapsActivity maps) {
        // Robolectric shows no permission dialog, so the grant is recorded on the app and the
        // callback is invoked directly with request code 1000, the code the screen asks with.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        maps.onRequestPermissionsResult(1000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /**
     * Accepts booking B1001 through the app's own request helper, so the operator has a current
     * booking before the screen opens.
     */
    private void accept(Map<String, Object> operator) {
        ContentValues values = new ContentValues();
        values.put("manicuristId", (String) operator.get("manicuristId"));
        values.put("bookingNo", "B1001");
        values.put("userId", "U501");
        new JSONParser().makeHttpUrlRequest("http://service.example/m/s/applyBooking", "POST", values);
    }

    @Test
    public void showsAddressMarkerAndTravelTime() throws Exception {
        accept(signInPaid("3001234567"));
        MapsActivity maps = track();
        grant(maps); // after the address came, so the travel time waits for the location
        settle();
        List<GoogleMap> map = new ArrayList<>();
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::add);
        assertEquals(1, map.get(0).getMarkers().size());
        MarkerOptions marker = map.get(0).getMarkers().get(0);
        // The marker title joins address, city and state with ", ", and its position is the seed
        // coordinates from KnownAddresses.
        assertEquals("Calle 85 # 11-53, Bogotá, Cundinamarca", marker.getTitle());
        assertEquals(4.67, marker.getPosition().latitude, 0);
        assertEquals(-74.05, marker.getPosition().longitude, 0);
        assertEquals(marker.getPosition(), map.get(0).getCamera().target);
        assertEquals("Travel time: 20 mins", text(maps, R.id.tvTimeRemaining));
    }

    @Test
    public void asksForLocationPermissionAndReadsLocationOnceGranted() throws Exception {
        signInPaid("3001234567");
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With no last known location, the reading after the grant finds nothing and shows the
        // no-location toast.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MapsActivity maps = track();
        // Nothing was granted before track, so the screen asked with code 1000 for fine location.
        assertEquals(1000, shadowOf(maps).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(maps).getLastRequestedPermission().requestedPermissions[0]);

        grant(maps);
        idle();
        assertEquals(app().getString(R.string.no_location_detected), toast()); // read, and there is none
    }

    @Test
    public void withoutCurrentBookingTheServerMessageClosesTheScreen() throws Exception {
        signInPaid("3001234567");
        // Granted before the screen is built, so it asks for nothing and the lookup proceeds
        // directly.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity maps = track();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have no current booking", shadowOf(dialog).getMessage().toString());
        // Pressing the dialog's only button is what finishes the screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(maps.isFinishing());
    }
}
