/*
 * Stand-in for Google Play services (no Play services app here); MapsActivity alone uses it.
 */
package com.google.android.gms.location;

public class LocationSettingsStatusCodes {

    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
