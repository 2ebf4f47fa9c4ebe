/*
 * Stand-in for Google Play services (no Play services app here); MapsActivity alone uses it.
 */
package com.google.android.gms.location;

import android.content.Intent;

public class LocationSettingsStates {

    /** The states a settings resolution returns; null when there is no result intent. */
    public static LocationSettingsStates fromIntent(Intent intent) {
        return intent == null ? null : new LocationSettingsStates();
    }
}
