/*
 * Binds to the advertising-id service, waits up to five seconds on a one-slot queue for its
 * binder, then makes two raw binder calls for the id and the limit-ad-tracking flag. It writes the
 * interface token itself rather than using a generated interface class. The calling thread blocks
 * for the whole exchange. Where a bind succeeded, the service is unbound before the listener hears
 * the result, and the listener runs on the caller's thread.
 */
package com.milevo.owl.android.feed.identification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service over its binder.
 * Reports through exactly one of the listener's callbacks before it returns.
 */
public class AdvertisingIdProvider {

    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * Transaction codes count up from FIRST_CALL_TRANSACTION in the order of the service
     * interface's methods. A wrong code would invoke a different method.
     */
    private static final int GET_ID = IBinder.FIRST_CALL_TRANSACTION;
    private static final int IS_LIMIT_AD_TRACKING_ENABLED = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final long BIND_TIMEOUT_IN_SECONDS = 5;

    public interface Listener {
        void onAdvertisingIdClientFinish(AdInfo adInfo);

        void onAdvertisingIdClientFail(Exception exception);
    }

    public static class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * On the main thread it fails at once, as binding would wait on that same thread.
     */
    public static void getAdvertisingId(Context context, Listener listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onAdvertisingIdClientFail(new IllegalStateException("advertising id can't be read on the main thread"));
            return;
        }

        // Capacity one carries the binder from the connection callback, which runs on the main
        // thread, to this waiting thread. offer never blocks there, and it drops a second
        // connection when the slot is full.
        final LinkedBlockingQueue<IBinder[]> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wrapped in an array because the queue can't hold a null element.
                binders.offer(new IBinder[]{service});
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        AdInfo adInfo;
        try {
            Intent intent = new Intent(ACTION).setPackage(PACKAGE);
            // bindService returns false when no matching service can be bound. That case is
            // reported at once, without waiting for the timeout.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                listener.onAdvertisingIdClientFail(new IllegalStateException("Google Play services is not available"));
                return;
            }
            try {
                // poll returns null when nothing connects within five seconds. That null becomes
                // an exception, so the catch reports it.
                IBinder[] connected = binders.poll(BIND_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
                IBinder binder = connected == null ? null : connected[0];
                if (binder == null) {
                    throw new IllegalStateException("advertising id service did not connect");
                }
                adInfo = new AdInfo(readId(binder), readLimitAdTrackingEnabled(binder));
            } finally {
                // Unbinds whether the calls succeeded or threw, before either listener callback
                // runs.
                context.unbindService(connection);
            }
        } catch (Exception e) {
            // Any failure here, including an interrupted wait or an exception rethrown by
            // readException, is wrapped with its cause and reported once.
            listener.onAdvertisingIdClientFail(new Exception("advertising id lookup failed: " + e, e));
            return;
        }
        listener.onAdvertisingIdClientFinish(adInfo);
    }

    private static String readId(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The service checks this token against its own descriptor before it handles the call.
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(GET_ID, data, reply, 0);
            // readException rethrows any exception the service wrote into the reply, before the
            // result is read.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean readLimitAdTrackingEnabled(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // The call carries one int argument after the token, and the reply's int is nonzero
            // for true.
            data.writeInt(1);
            binder.transact(IS_LIMIT_AD_TRACKING_ENABLED, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
