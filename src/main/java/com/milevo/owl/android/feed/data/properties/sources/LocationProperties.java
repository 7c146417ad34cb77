/*
 * Collects one location reading for the property pipeline. retrieve picks the most recent
 * last-known fix among the enabled providers, copies its values as strings into the held
 * _location, and hands that object to the callback. reset swaps in an empty _location, so whether
 * reset ran before retrieve decides if old values survive a missing fix. checkUnGrantedPermission
 * records each missing location permission in the inherited ungrantedPermissions list.
 */
package com.milevo.owl.android.feed.data.properties.sources;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;

import com.milevo.owl.android.feed.data.properties.BaseProperties;
import com.milevo.owl.android.feed.data.properties.Retriever;

/**
 * Reports the newest last-known location of the LocationManager's providers as one _location
 * object, while a location permission is granted.
 */
public class LocationProperties extends BaseProperties {

    /**
     * reset replaces this object and never clears it field by field. retrieve writes fields only
     * when it finds a fix, so without a reset the last values are reported again.
     */
    private _location location = new _location();

    /**
     * All values are strings, and a field stays null when there was no permission or no fix.
     */
    public class _location {
        private String latitude;
        private String longitude;
        private String accuracy;
        private String provider;
        private String time;
    }

    public LocationProperties(@NonNull Context context) {
        super(context);
    }

    /**
     * Clears the fields, so a location that is no longer readable is not sent again.
     */
    @Override
    public void reset() {
        location = new _location();
    }

    @Override
    public void retrieve(Retriever.PropertyCallback callback) {
        // Either permission is enough. With neither, the callback still receives the current
        // object, empty or stale.
        if (isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            try {
                LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                Location newest = null;
                // getProviders(true) lists only enabled providers. Each provider's cached fix is
                // compared by getTime: a network fix at 1000 ms beats a GPS fix at 900 ms, and
                // providers with no fix are skipped.
                for (String provider : manager.getProviders(true)) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                        newest = last;
                    }
                }
                if (newest != null) {
                    location.latitude = String.valueOf(newest.getLatitude());
                    location.longitude = String.valueOf(newest.getLongitude());
                    location.accuracy = String.valueOf(newest.getAccuracy());
                    location.provider = newest.getProvider();
                    location.time = String.valueOf(newest.getTime());
                }
            } catch (SecurityException e) {
                // A permission revoked between the check and the call lands here, and the object
                // is still reported below.
                e.printStackTrace();
            }
        }

        callback.onComplete(location);
    }

    @Override
    public void checkUnGrantedPermission() {
        // Coarse is added before fine, and both are added when neither is granted.
        if (!isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ungrantedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ungrantedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }
}
