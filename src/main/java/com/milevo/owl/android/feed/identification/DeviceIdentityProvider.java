package com.milevo.owl.android.feed.identification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the device id and the server's nestId in the "prefs_feed" preferences file, which the
 * backup agent saves and DeviceProperties reads.
 */
public class DeviceIdentityProvider {

    private static final String TAG = "Feed." + DeviceIdentityProvider.class.getSimpleName();

    public static final String PREFS_NAME = "prefs_feed";
    private static final String DEVICE_ID = "deviceId";
    private static final String NEST_ID = "nestId";

    private static DeviceIdentityProvider instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final boolean newDevice;

    private DeviceIdentityProvider(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.newDevice = !preferences.contains(DEVICE_ID);
    }

    public static synchronized DeviceIdentityProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdentityProvider(context);
        }
        return instance;
    }

    /**
     * True when no device id was stored as this provider was made.
     */
    public boolean isNewDevice() {
        return newDevice;
    }

    /**
     * The stored id, or a new one from the Android ID (the pseudo id where that fails), stored.
     */
    public synchronized String getDeviceId() {
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            try {
                deviceId = DeviceIdentifier.getDeviceIdentifier(context, false);
            } catch (DeviceIdentifier.DeviceIDException e) {
                Log.w(TAG, e.getMessage());
                deviceId = DeviceIdentifier.getPseudoDeviceId(context);
            }
            preferences.edit().putString(DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    public void setNestId(String nestId) {
        preferences.edit().putString(NEST_ID, nestId).commit();
    }

    public String getNestId() {
        return preferences.getString(NEST_ID, "");
    }
}
