/*
 * Gathers a snapshot of build, clock, locale, display, settings, CPU, memory, storage, battery and
 * orientation values into one reused _device holder, then hands that holder to the caller's
 * callback. retrieve fills most fields synchronously, then starts an advertising-ID lookup and
 * calls callback.onComplete from whichever listener method fires, with or without the ad fields.
 * Because the same _device instance serves every call and reset clears nothing, a field a later
 * call does not overwrite keeps its earlier value. toString turns the holder into pretty-printed
 * JSON, keyed by the _device field names, with unset fields written as null.
 */
package com.milevo.owl.android.feed.data.properties.sources;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milevo.owl.android.feed.data.properties.BaseProperties;
import com.milevo.owl.android.feed.data.properties.Retriever;
import com.milevo.owl.android.feed.data.utils.DeviceUtil;
import com.milevo.owl.android.feed.data.utils.EmulatorUtil;
import com.milevo.owl.android.feed.identification.AdvertisingIdProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceProperties extends BaseProperties {

    /**
     * Emulator check helper built once from the constructor's context; read in retrieve to fill
     * the emulator field.
     */
    private EmulatorUtil emulator;
    /**
     * Single result holder shared by every retrieve call and passed by reference to the callback,
     * so callers see later mutations too.
     */
    private _device device;

    public DeviceProperties(@NonNull Context context) {
        super(context);
        this.emulator = new EmulatorUtil(context);
        this.device = new _device();
    }

    /**
     * Does not clear device, so values from a previous retrieve remain until a later call assigns
     * them again.
     */
    @Override
    public void reset() {
    }

    /**
     * Fills device step by step and completes only through the advertising-ID listener, so
     * callback.onComplete may run after this method returns.
     */
    @Override
    public void retrieve(final Retriever.PropertyCallback callback) {
        device.os_version = Build.VERSION.RELEASE;
        device.model = Build.MODEL;
        device.brand = Build.BRAND;
        device.serial = Build.SERIAL;
        device.display = Build.DISPLAY;
        device.host = Build.HOST;
        device.device = Build.DEVICE;
        device.hardware = Build.HARDWARE;
        device.tags = Build.TAGS;
        device.fingerprint = Build.FINGERPRINT;
        device.current_time = String.valueOf(System.currentTimeMillis());
        // Wall-clock time of boot: now minus time since boot. For example, now 1,000,000 ms with
        // elapsedRealtime 400,000 ms gives 600,000.
        device.boot_time = String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime());
        device.up_time = String.valueOf(SystemClock.uptimeMillis());
        // elapsedRealtime counts deep sleep and uptimeMillis does not, so the difference is time
        // spent asleep since boot. For example, 400,000 minus 250,000 gives 150,000 ms.
        device.active_time = String.valueOf(SystemClock.elapsedRealtime() - SystemClock.uptimeMillis());

        device.timezone = TimeZone.getDefault().getDisplayName();
        device.language = Locale.getDefault().getLanguage();
        // Joins language and country with an underscore, e.g. "en" and "US" give "en_US". An empty
        // country still leaves the trailing underscore.
        device.locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        // getRadioVersion exists only from API 14, so on older builds base_band_version keeps
        // whatever value it already had.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            device.base_band_version = Build.getRadioVersion();
        }
        // Any exception here skips the rest of this block (resolution, IDs, brightness, Bluetooth
        // address, client time, user agent) but not the CPU, memory, battery and later steps.
        try {
            DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
            device.screen_resolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;

            // These settings lookups can return null. The getters on _device map null to an empty
            // string, while toString writes null.
            device.android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            device.brightness = Settings.System.getString(ctx.getContentResolver(), "screen_brightness");
            device.bluetooth_mac = Settings.Secure.getString(ctx.getContentResolver(), "bluetooth_address");

            // client time
            Date aDate = new Date(System.currentTimeMillis());
            final Calendar c = GregorianCalendar.getInstance();
            // The calendar is forced to UTC, so the fields read below, and the trailing Z,
            // describe UTC regardless of the device time zone.
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            c.setTime(aDate);
            // Locale.US keeps the digits ASCII. Calendar.MONTH counts from 0, hence the +1, so
            // January prints as 01.
            device.client_time = String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));

            // user agent
            String system_ua = System.getProperty("http.agent");
            // The static default user agent call needs API 17. Older builds read it from a newly
            // created WebView instead. Either way the JVM http.agent property is appended after
            // "__", and a null property appears as the text null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                device.user_agent = WebSettings.getDefaultUserAgent(ctx) + "__" + system_ua;
            } else {
                device.user_agent = new WebView(ctx).getSettings().getUserAgentString() + "__" + system_ua;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        device.cpu_frequency = String.valueOf(DeviceUtil.getMaxCpuFreq());        // cpu frequency
        device.cpu_type = DeviceUtil.getCpuName();                                             // cpu type
        device.cpu_hardware = DeviceUtil.getCpuHardware();
        device.total_memory = String.valueOf(DeviceUtil.getTotalMemoryInMb());
        // Shifting right by 10 divides by 1024 and drops the remainder, turning KB into MB, e.g.
        // 2,097,152 KB becomes 2048.
        device.available_memory = String.valueOf((DeviceUtil.getFreeMemoryInKb() >> 10));
        // Shifting right by 20 turns bytes into whole MB, e.g. 268,435,456 bytes becomes 256.
        device.max_heap_size = String.valueOf((DeviceUtil.getMaxHeapSizeInBytes(ctx) >> 20));
        device.heap_allocation_percent = String.valueOf(DeviceUtil.getHeapAllocatePercent());
        device.heap_used_percent = String.valueOf(DeviceUtil.getHeapUsedPercent(ctx));

        // storage
        device.total_internal_storage = DeviceUtil.getTotalInternalMemorySize();
        device.available_internal_storage = DeviceUtil.getAvailableInternalMemorySize();
        device.total_external_storage = DeviceUtil.getTotalExternalMemorySize();
        device.available_external_storage = DeviceUtil.getAvailableExternalMemorySize();

        device.rooted = String.valueOf(DeviceUtil.isRooted());
        device.kernel_version = System.getProperty("os.version");
        device.emulator = String.valueOf(emulator.isEmulator());
        // Stores the hash code of the shared default Typeface object as text.
        device.font_hash = String.valueOf(Typeface.DEFAULT.hashCode());
        device.allow_mock_location = String.valueOf(DeviceUtil.isMockLocationEnabled(ctx));

        // battery
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // broadcast. It can be null, in which case all three battery fields keep their previous
        // values.
        Intent batteryStatus = ctx.registerReceiver(null, iFilter);
        if (batteryStatus != null) {
            // A missing status extra defaults to UNKNOWN and so falls through to the "unknown"
            // label below.
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    this.device.battery_status = "charging";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    this.device.battery_status = "discharging";
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    this.device.battery_status = "not_charging";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    this.device.battery_status = "full";
                    break;
                default:
                    this.device.battery_status = "unknown";
                    break;
            }

            // EXTRA_TEMPERATURE is in tenths of a degree Celsius. -1 is stored when the extra is
            // absent.
            device.battery_temperature = Integer.toString(batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
            // Stores the raw EXTRA_LEVEL value without dividing by EXTRA_SCALE, or -1 when absent.
            device.battery_level = Integer.toString(batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        }

        // orientation
        int orientation = ctx.getResources().getConfiguration().orientation;
        // Only the three listed constants are mapped. Any other value hits the empty default and
        // leaves orientation as it was.
        switch (orientation){
            case Configuration.ORIENTATION_UNDEFINED:
                device.orientation = "unknown";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                device.orientation = "portrait";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                device.orientation = "landscape";
                break;
            default:
                break;
        }

        SharedPreferences prefs = ctx.getSharedPreferences("prefs_feed", Context.MODE_PRIVATE);
        // Reads an identifier stored under "deviceId" in the private "prefs_feed" file. It stays
        // null when the key has never been written.
        device.device_id = prefs.getString("deviceId",null);

        // Both listener paths end in callback.onComplete, so the caller is notified whether or not
        // the advertising ID is obtained.
        AdvertisingIdProvider.getAdvertisingId(ctx, new AdvertisingIdProvider.Listener() {
            @Override
            public void onAdvertisingIdClientFinish(AdvertisingIdProvider.AdInfo adInfo) {
                device.ad_id = adInfo.getId();
                // The limit-ad-tracking flag is stored as "true" or "false" alongside the ID.
                device.ad_not_track = String.valueOf(adInfo.isLimitAdTrackingEnabled());
                callback.onComplete(device);
            }

            @Override
            public void onAdvertisingIdClientFail(Exception exception) {
                // getMessage may be null, and String.valueOf turns it into the text null. On this
                // path ad_id and ad_not_track keep whatever they held before, null on a first
                // call.
                Log.w("Feed", String.valueOf(exception.getMessage()));
                callback.onComplete(device);
            }
        });
    }

    /**
     * Intentionally empty: this source reports no permissions to check.
     */
    @Override
    public void checkUnGrantedPermission() {

    }

    /**
     * Plain string holder whose field names become the JSON keys in toString, so renaming a field
     * changes the serialized output. Non-static, so each instance is tied to its enclosing
     * DeviceProperties.
     */
    public class _device {
        private String os_version;
        private String model;
        private String brand;
        private String serial;
        private String display;
        private String host;
        private String device;
        private String hardware;
        private String tags;
        private String fingerprint;
        private String client_time;
        private String current_time;
        private String boot_time;
        private String up_time;
        private String active_time;
        private String timezone;
        private String language;
        private String locale;
        private String base_band_version;
        private String screen_resolution;
        private String user_agent;
        private String android_id;
        private String ad_id;
        private String device_id;
        private String ad_not_track;
        private String brightness;
        private String bluetooth_mac;
        private String cpu_frequency;
        private String cpu_type;
        private String cpu_hardware;
        private String total_memory;
        private String available_memory;
        private String max_heap_size;
        private String heap_allocation_percent;
        private String heap_used_percent;
        private String total_internal_storage;
        private String available_internal_storage;
        private String total_external_storage;
        private String available_external_storage;
        private String rooted;
        private String emulator;
        private String orientation;
        private String kernel_version;
        private String font_hash;
        private String allow_mock_location;
        private String battery_status;
        private String battery_level;
        private String battery_temperature;

        public String getOs_version() {
            // Every getter follows this pattern: null or empty becomes "", so callers never get
            // null even for fields retrieve did not reach.
            return os_version == null || os_version.length() == 0 ? "" : os_version;
        }

        public String getModel() {
            return model == null || model.length() == 0 ? "" : model;
        }

        public String getBrand() {
            return brand == null || brand.length() == 0 ? "" : brand;
        }

        public String getSerial() {
            return serial == null || serial.length() == 0 ? "" : serial;
        }

        public String getDisplay() {
            return display == null || display.length() == 0 ? "" : display;
        }

        public String getHost() {
            return host == null || host.length() == 0 ? "" : host;
        }

        public String getDevice() {
            return device == null || device.length() == 0 ? "" : device;
        }

        public String getHardware() {
            return hardware == null || hardware.length() == 0 ? "" : hardware;
        }

        public String getTags() {
            return tags == null || tags.length() == 0 ? "" : tags;
        }

        public String getFingerprint() {
            return fingerprint == null || fingerprint.length() == 0 ? "" : fingerprint;
        }

        public String getClient_time() {
            return client_time == null || client_time.length() == 0 ? "" : client_time;
        }

        public String getCurrent_time() {
            return current_time == null || current_time.length() == 0 ? "" : current_time;
        }

        public String getBoot_time() {
            return boot_time == null || boot_time.length() == 0 ? "" : boot_time;
        }

        public String getUp_time() {
            return up_time == null || up_time.length() == 0 ? "" : up_time;
        }

        public String getActive_time() {
            return active_time == null || active_time.length() == 0 ? "" : active_time;
        }

        public String getTimezone() {
            return timezone == null || timezone.length() == 0 ? "" : timezone;
        }

        public String getLanguage() {
            return language == null || language.length() == 0 ? "" : language;
        }

        public String getLocale() {
            return locale == null || locale.length() == 0 ? "" : locale;
        }

        public String getBase_band_version() {
            return base_band_version == null || base_band_version.length() == 0 ? "" : base_band_version;
        }

        public String getScreen_resolution() {
            return screen_resolution == null || screen_resolution.length() == 0 ? "" : screen_resolution;
        }

        public String getUser_agent() {
            return user_agent == null || user_agent.length() == 0 ? "" : user_agent;
        }

        public String getAndroid_id() {
            return android_id == null || android_id.length() == 0 ? "" : android_id;
        }

        public String getAd_id() {
            return ad_id == null || ad_id.length() == 0 ? "" : ad_id;
        }

        public String getDevice_id() {
            return device_id == null || device_id.length() == 0 ? "" : device_id;
        }

        public String getAd_not_track() {
            return ad_not_track == null || ad_not_track.length() == 0 ? "" : ad_not_track;
        }

        public String getBrightness() {
            return brightness == null || brightness.length() == 0 ? "" : brightness;
        }

        public String getBluetooth_mac() {
            return bluetooth_mac == null || bluetooth_mac.length() == 0 ? "" : bluetooth_mac;
        }

        public String getCpu_frequency() {
            return cpu_frequency == null || cpu_frequency.length() == 0 ? "" : cpu_frequency;
        }

        public String getCpu_type() {
            return cpu_type == null || cpu_type.length() == 0 ? "" : cpu_type;
        }

        /**
         * Same null-to-empty rule as the other getters, written on one line.
         */
        public String getCpu_hardware() {return cpu_hardware == null || cpu_hardware.length() ==0 ? "" : cpu_hardware;}

        public String getTotal_memory() {
            return total_memory == null || total_memory.length() == 0 ? "" : total_memory;
        }

        public String getAvailable_memory() {
            return available_memory == null || available_memory.length() == 0 ? "" : available_memory;
        }

        public String getMax_heap_size() {
            return max_heap_size == null || max_heap_size.length() == 0 ? "" : max_heap_size;
        }

        public String getHeap_allocation_percent() {
            return heap_allocation_percent == null || heap_allocation_percent.length() == 0 ? "" : heap_allocation_percent;
        }

        public String getHeap_used_percent() {
            return heap_used_percent == null || heap_used_percent.length() == 0 ? "" : heap_used_percent;
        }

        public String getTotal_internal_storage() {
            return total_internal_storage == null || total_internal_storage.length() == 0 ? "" : total_internal_storage;
        }

        public String getAvailable_internal_storage() {
            return available_internal_storage == null || available_internal_storage.length() == 0 ? "" : available_internal_storage;
        }

        public String getTotal_external_storage() {
            return total_external_storage == null || total_external_storage.length() == 0 ? "" : total_external_storage;
        }

        public String getAvailable_external_storage() {
            return available_external_storage == null || available_external_storage.length() == 0 ? "" : available_external_storage;
        }

        public String getRooted() {
            return rooted == null || rooted.length() == 0 ? "" : rooted;
        }

        /**
         * Returns the stored "true"/"false" text, not the outer EmulatorUtil field of the same
         * name.
         */
        public String getEmulator() {
            return emulator == null || emulator.length() == 0 ? "" : emulator;
        }

        /**
         * Stays empty until a retrieve maps one of the three handled orientation values.
         */
        public String getOrientation() {
            return orientation == null || orientation.length() ==0 ? "" : orientation;
        }

        public String getKernel_version() {
            return kernel_version == null || kernel_version.length() ==0 ? "" : kernel_version;
        }

        public String getFont_hash() {
            return font_hash == null || font_hash.length() ==0 ? "" : font_hash;
        }

        public String getAllow_mock_location() {
            return allow_mock_location == null || allow_mock_location.length() ==0 ? "" : allow_mock_location;
        }

        public String getBattery_status() {
            return battery_status == null || battery_status.length() ==0 ? "" : battery_status;
        }

        public String getBattery_level() {
            return battery_level == null || battery_level.length() ==0 ? "" : battery_level;
        }

        /**
         * Returns "-1" when the last battery broadcast had no temperature extra, and empty when no
         * broadcast was available on any call so far.
         */
        public String getBattery_temperature() {
            return battery_temperature == null || battery_temperature.length() ==0 ? "" : battery_temperature;
        }
    }

    @Override
    public String toString(){
        // serializeNulls makes fields that were never set appear as explicit null keys. Pretty
        // printing adds newlines and indentation to the output.
        Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
        // Serializes the _device fields directly rather than through the getters, so the getters'
        // null-to-empty rule does not apply here.
        return gson.toJson(this.device);
    }
}
