/*
 * Derives a stable device identifier from the Android settings ID and caches it in static volatile
 * fields for the life of the process. getDeviceIdentifier reads the ID through the ANDROID_ID
 * strategy, hashes it with MD5 and turns that hash string into a name-based UUID. The first
 * success is stored in deviceId and returned on later calls without a new lookup. The IDs enum
 * holds one lookup per source, and getPseudoDeviceId builds a value from Build properties only.
 * Failures surface as DeviceIDException, whose DeviceIDNotUniqueException subtype marks the
 * rejected emulator value.
 */
package com.milevo.owl.android.feed.identification;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.milevo.owl.android.feed.encrypt.Hash;

import java.util.UUID;

/**
 * 디바이스를 식별하는 UUID 를 생성한다.
 *
 */
public final class DeviceIdentifier {

    /** TAG */
    private static final String TAG = "Feed." + DeviceIdentifier.class.getSimpleName();

    private static final String ANDROID_ID_BUG_MSG = "The device suffers from the Android ID bug - its ID is the " +
            "emulator ID : " + IDs.BUGGY_ANDROID_ID;
    private static volatile String androidId;
    private static volatile String md5hash;

    /** DeviceIdentifier 고유값 */
    protected static volatile String deviceId;
    private static volatile String adId;

    /**
     * Android ID 의 MD5 해시로 만든 UUID 를 반환한다.
     *
     * @param ignoreBuggyAndroidID true 이면 Android ID 조회 실패 원인을 감싸지 않는다
     */
    public static String getDeviceIdentifier(Context context, boolean ignoreBuggyAndroidID) throws DeviceIDException {
        // Double-checked locking: the unlocked read of the volatile field serves the cached case,
        // and the re-read inside the lock stops two first callers from both computing and storing.
        String localDeviceId = deviceId;
        if (localDeviceId == null) {
            synchronized (DeviceIdentifier.class) {
                localDeviceId = deviceId;
                if (localDeviceId != null) {
                    return localDeviceId;
                }
                try {

                    // 1. Android ID
                    androidId = getAndroidId(context);
                    Log.d(TAG, "androidId : " + androidId);

                    // 2. MD5 Hash
                    md5hash = Hash.computeHashMD5(androidId);
                    Log.d(TAG, "md5hash : " + md5hash);

                    // 3. UUID
                    UUID uuid = UUID.nameUUIDFromBytes(md5hash.getBytes("utf8"));

                    // 4. UUID : Device Identification value
                    localDeviceId = deviceId = uuid.toString();
                    Log.d(TAG, "deviceId : " + deviceId);

                } catch (Exception ex) {
                    // With the flag false, the failure becomes the cause of a DeviceIDException.
                    // With it true, the exception is dropped, localDeviceId stays null, and the
                    // check below still throws, only without the cause.
                    if (!ignoreBuggyAndroidID) {
                        throw new DeviceIDException(ex);
                    }
                }
                if (localDeviceId == null) {
                    throw new DeviceIDException();
                }
            }
        }
        return localDeviceId;
    }


    /**
     * static synchronized locks DeviceIdentifier.class, the monitor already held in
     * getDeviceIdentifier; reentrancy lets that block call here.
     */
    public static synchronized String getAndroidId(Context ctx) throws DeviceIDException {
        return IDs.ANDROID_ID.getId(ctx);
    }

    /**
     * Returns null instead of throwing when the lookup fails.
     */
    public static synchronized String getPseudoDeviceId(Context ctx) {

        String pseudoId = null;

        try {
            pseudoId = IDs.PSEUDO_ID.getId(ctx);
            Log.d(TAG, "getPseudoDeviceId -  pseudoId : " + pseudoId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pseudoId;
    }

    private enum IDs {
        ANDROID_ID {
            @Override
            String getId(Context context) throws DeviceIDException {
                String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Putting the constant first also covers a null from Settings, which is then
                // returned as null. Rejecting the listed value keeps every device that reports it
                // from sharing one identifier.
                if (BUGGY_ANDROID_ID.equals(androidId)) {
                    Log.w(TAG, ANDROID_ID_BUG_MSG);
                    throw new DeviceIDNotUniqueException();
                }
                return androidId;
            }
        },
        ADVERTISING_ID {
            @Override
            String getId(Context context) throws DeviceIDException {

                // GAID Get
                AdvertisingIdProvider.getAdvertisingId(context, new AdvertisingIdProvider.Listener() {
                    @Override
                    public void onAdvertisingIdClientFinish(AdvertisingIdProvider.AdInfo adInfo) {
                        adId = adInfo.getId();
                    }

                    @Override
                    public void onAdvertisingIdClientFail(Exception exception) {
                        Log.e("Feed", String.valueOf(exception.getMessage()));
                    }
                });

                // Returns whatever adId holds when getAdvertisingId returns; the field is written
                // only when the finish callback runs and otherwise keeps its earlier value.
                return adId;
            }
        },
        PSEUDO_ID {
            @Override
            String getId(Context context) throws DeviceIDException {

                // 앞 자리는 문자열로 이어 붙이고, 나머지 값들은 합계를 붙인다
                String devIDShort = "35" +
                        Build.BOARD.length() % 10 +
                        Build.BRAND.length() % 10 +
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                ? Build.SUPPORTED_ABIS[0].length() % 10
                                : Build.CPU_ABI.length() % 10) +
                        (Build.DEVICE.length() % 10 +
                        Build.DISPLAY.length() % 10 +
                        Build.HOST.length() % 10 +
                        Build.ID.length() % 10 +
                        Build.MANUFACTURER.length() % 10 +
                        Build.MODEL.length() % 10 +
                        Build.PRODUCT.length() % 10 +
                        Build.TAGS.length() % 10 +
                        Build.TYPE.length() % 10 +
                        Build.USER.length() % 10);

                String serial;

                try {
                    // Any failure here, including a null field value, falls back to the fixed
                    // serial string.
                    serial = Build.class.getField("SERIAL").get(null).toString();
                } catch (Exception e) {
                    serial = "ESYDV000";
                }

                // Each int hashCode is widened to a long for one UUID half, so the result depends
                // only on Build values.
                return new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
            }
        };

        /**
         * Constant bodies sit lexically inside IDs, so their TAG references resolve to this field.
         */
        private static final String TAG = "Feed" + IDs.class.getSimpleName();

        abstract String getId(Context context) throws DeviceIDException;

        static final String BUGGY_ANDROID_ID = "9774d56d682e549c";
    }

    public static class DeviceIDException extends Exception {

        private static final long serialVersionUID = -8083699995384519417L;
        private static final String NO_ANDROID_ID = "Could not retrieve a device ID";

        public DeviceIDException(Throwable throwable) {
            super(NO_ANDROID_ID, throwable);
        }

        public DeviceIDException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Used when the flag suppressed the original failure, so no cause is attached.
         */
        public DeviceIDException() {
            super(NO_ANDROID_ID);
        }
    }

    public static final class DeviceIDNotUniqueException extends DeviceIDException {

        private static final long serialVersionUID = -8940090896069484955L;

        public DeviceIDNotUniqueException() {
            // The subtype lets callers tell a rejected emulator ID from other lookup failures by
            // type.
            super(ANDROID_ID_BUG_MSG);
        }
    }
}
