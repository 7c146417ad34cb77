/*
 * Stand-in for Google Play services' advertising-id service, which no Robolectric device has.
 * A Binder that answers AdvertisingIdProvider's two calls (the id, the limit-tracking flag) with
 * the values it is given; bind() registers it on Robolectric's ShadowApplication for the intent.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class AdvertisingIdService extends Binder {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String id;
    private final boolean limitAdTracking;

    public AdvertisingIdService(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    public void bind(Application application) {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), this);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == IBinder.FIRST_CALL_TRANSACTION) {
            reply.writeString(id);
        } else if (code == IBinder.FIRST_CALL_TRANSACTION + 1) {
            reply.writeInt(limitAdTracking ? 1 : 0);
        } else {
            return false;
        }
        return true;
    }
}
