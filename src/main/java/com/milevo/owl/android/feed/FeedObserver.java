/*
 * Resolves and caches one device id per process and reads or writes the nest id, all through
 * DeviceIdentityProvider. Every method is synchronized on the class, so all threads share the same
 * id.
 */
package com.milevo.owl.android.feed;

import android.content.Context;
import android.util.Log;

import com.milevo.owl.android.feed.backup.WrapperBackupAgent;
import com.milevo.owl.android.feed.identification.DeviceIdentityProvider;

public class FeedObserver {
    private static final String TAG = "Feed." + FeedObserver.class.getSimpleName();
    private static String sID = null;
    private static DeviceIdentityProvider identityProvider;

    /**
     * The first successful call caches the id, and later calls return it whatever Context they
     * pass. A new device first triggers a backup dataChanged notice. A failure before the id is
     * read is rethrown unchecked and leaves sID null, so the next call tries again.
     */
    public synchronized static String getDeviceId(Context context) {
        // generate unique deviceId
        if (sID == null) {
            try {
                identityProvider = DeviceIdentityProvider.getInstance(context);
                if(identityProvider.isNewDevice()){
                    WrapperBackupAgent.dataChanged(context);
                    Log.d(TAG, "dataChanged");
                }

                sID = identityProvider.getDeviceId();

                Log.d(TAG, "deviceId: " + sID);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID ;
    }

    public synchronized static void setNestId(Context context, String nestId){
        identityProvider = DeviceIdentityProvider.getInstance(context);
        identityProvider.setNestId(nestId);
    }

    public synchronized static String getNestId(Context context){
        identityProvider = DeviceIdentityProvider.getInstance(context);

       return identityProvider.getNestId();
    }
}
