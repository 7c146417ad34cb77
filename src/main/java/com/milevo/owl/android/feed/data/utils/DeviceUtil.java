/*
 * Reads hardware and system figures from procfs and sysfs text files, StatFs, Runtime and system
 * services, all as static calls. readField scans "name : value" lines and backs the CPU and memory
 * getters, with readKb turning meminfo entries into numbers. readFirstLine serves the single-value
 * sysfs file. Storage sizes come back as byte counts in strings, empty when the volume isn't
 * mounted or StatFs fails.
 */
package com.milevo.owl.android.feed.data.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Hardware and system readings for the device print. A source that can't be read gives an empty
 * or zero value, never an exception.
 */
public class DeviceUtil {

    private static final String CPU_INFO = "/proc/cpuinfo";
    private static final String MEM_INFO = "/proc/meminfo";

    /**
     * Maximum frequency of the first CPU in kHz, 0 when unknown.
     */
    public static long getMaxCpuFreq() {
        // The sysfs file holds one number. A missing file reads as "", which fails the parse and
        // gives 0.
        String value = readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getCpuName() {
        // Falls back to the Processor field when no "model name" line exists.
        String name = readField(CPU_INFO, "model name");
        return name.length() > 0 ? name : readField(CPU_INFO, "Processor");
    }

    public static String getCpuHardware() {
        return readField(CPU_INFO, "Hardware");
    }

    public static long getTotalMemoryInMb() {
        // meminfo gives kB, and shifting by 10 divides by 1024, rounding down: 3,915,776 kB gives
        // 3,824 MB.
        return readKb("MemTotal") >> 10;
    }

    public static long getFreeMemoryInKb() {
        return readKb("MemFree");
    }

    public static long getMaxHeapSizeInBytes(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in MB, so 256 becomes 268,435,456 bytes. The L suffixes make the
        // product a long.
        return manager == null ? 0 : manager.getMemoryClass() * 1024L * 1024L;
    }

    /**
     * Share of the heap the VM may grow to that it has taken.
     */
    public static long getHeapAllocatePercent() {
        Runtime runtime = Runtime.getRuntime();
        // totalMemory is the heap reserved now and maxMemory its ceiling, so 64 MB of 256 MB gives
        // 25. Multiplying before dividing keeps integer division from rounding small shares down
        // to 0.
        return runtime.totalMemory() * 100 / runtime.maxMemory();
    }

    /**
     * Share of the app's memory class in use on the heap.
     */
    public static long getHeapUsedPercent(Context context) {
        long max = getMaxHeapSizeInBytes(context);
        // A memory class that can't be read would mean dividing by zero, so the method reports 0
        // instead.
        if (max == 0) return 0;
        Runtime runtime = Runtime.getRuntime();
        // Used heap is reserved minus free. For example, 48 MB used against a 192 MB class gives
        // 25.
        return (runtime.totalMemory() - runtime.freeMemory()) * 100 / max;
    }

    public static String getTotalInternalMemorySize() {
        return totalSize(Environment.getDataDirectory());
    }

    public static String getAvailableInternalMemorySize() {
        return availableSize(Environment.getDataDirectory());
    }

    public static String getTotalExternalMemorySize() {
        return isExternalMounted() ? totalSize(Environment.getExternalStorageDirectory()) : "";
    }

    public static String getAvailableExternalMemorySize() {
        return isExternalMounted() ? availableSize(Environment.getExternalStorageDirectory()) : "";
    }

    /**
     * True when a su binary stands in one of the usual places or the build is signed with test
     * keys.
     */
    public static boolean isRooted() {
        String tags = android.os.Build.TAGS;
        if (tags != null && tags.contains("test-keys")) return true;
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    public static boolean isMockLocationEnabled(Context context) {
        // The setting is stored as a string, and only "1" counts as on. A missing setting yields
        // null, which equals() treats as off.
        return "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
    }

    private static boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String totalSize(File path) {
        try {
            StatFs stat = new StatFs(path.getPath());
            // Block count times block size gives bytes. The long getters keep large volumes from
            // overflowing an int.
            return String.valueOf(stat.getBlockCountLong() * stat.getBlockSizeLong());
        } catch (Exception e) {
            return "";
        }
    }

    private static String availableSize(File path) {
        try {
            StatFs stat = new StatFs(path.getPath());
            return String.valueOf(stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
        } catch (Exception e) {
            return "";
        }
    }

    private static long readKb(String field) {
        // A meminfo line reads like "MemTotal:  3915776 kB", so the unit is stripped before
        // parsing. A missing field gives "", which parses to 0.
        String value = readField(MEM_INFO, field).replace("kB", "").trim();
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readFirstLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            // An empty file gives a null first line, which is reported as "".
            return line == null ? "" : line;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The value after "name :" on the first line of the file that starts with the name, "" when
     * none.
     */
    private static String readField(String path, String name) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // colon > 0 skips lines without a name. Trimming the key lets tab-padded keys such
                // as "model name\t" match exactly.
                if (colon > 0 && line.substring(0, colon).trim().equals(name)) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (Exception e) {
            // unreadable: reported as empty
        }
        return "";
    }
}
