/*
 * A single check, isEmulator, which returns true when any of several Build constants matches
 * patterns that emulator images carry, such as goldfish or ranchu hardware or a generic
 * fingerprint.
 */
package com.milevo.owl.android.feed.data.utils;

import android.content.Context;
import android.os.Build;

/**
 * Tells an emulator by the build values that emulator images carry.
 */
public class EmulatorUtil {

    public EmulatorUtil(Context context) {
    }

    public boolean isEmulator() {
        // One match is enough, except that a generic brand counts only together with a generic
        // device.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.contains("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
