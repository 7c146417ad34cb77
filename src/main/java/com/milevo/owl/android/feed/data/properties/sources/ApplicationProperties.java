package com.milevo.owl.android.feed.data.properties.sources;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milevo.owl.android.feed.data.properties.BaseProperties;
import com.milevo.owl.android.feed.data.utils.CommonUtil;
import com.milevo.owl.android.feed.listener.MainActivityEventListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reports package, signing, install and permission details, plus foreground state, as one
 * _application object.
 */
public class ApplicationProperties extends BaseProperties implements MainActivityEventListener.Listener {

    /**
     * One object is reused across calls, and reset does nothing. If a later lookup fails, values
     * from an earlier retrieve remain.
     */
    private _application app = new _application();

    /**
     * Each field holds "true" or "false", as strings: whether that permission was granted when
     * retrieve last ran.
     */
    public class Permission {
        String access_network_state;
        String get_accounts;
        String access_wifi_state;
        String read_phone_state;
        String access_coarse_location;
        String access_fine_location;
    }

    public class _application {
        private String uid;
        private String last_update_time;
        private String source_dir;
        private String package_name;
        private String lib_version;
        private String version;
        private String name;
        private String open_unknown_sources;
        private String debug;
        private String status;
        private String apk_md5;
        private String first_install_time;
        private String signature_md5;
        /**
         * Gson serializes this as a nested object.
         */
        Permission permissions;

        _application() {
            permissions = new Permission();
        }

        public String getName() {
            if (name == null || name.length() == 0)
                return "";
            return name;
        }

        public String getUid() {
            if (uid == null || uid.length() == 0)
                return "";
            return uid;
        }

        public String getPackage_name() {
            if (package_name == null || package_name.length() == 0)
                return "";
            return package_name;
        }

        public String getVersion() {
            if (version == null || version.length() == 0)
                return "";
            return version;
        }

        public String getLast_update_time() {
            if (last_update_time == null || last_update_time.length() == 0)
                return "";
            return last_update_time;
        }

        public String getFirst_install_time() {
            if (first_install_time == null || first_install_time.length() == 0)
                return "";
            return first_install_time;
        }

        public String getLib_version() {
            if (lib_version == null || lib_version.length() == 0)
                return "";
            return lib_version;
        }

        public String getSource_dir() {
            if (source_dir == null || source_dir.length() == 0)
                return "";
            return source_dir;
        }

        public String getSignature_md5() {
            if (signature_md5 == null || signature_md5.length() == 0)
                return "";
            return signature_md5;
        }

        public String getApk_md5() {
            if (apk_md5 == null || apk_md5.length() == 0)
                return "";
            return apk_md5;
        }

        public String getOpen_unknown_sources() {
            if (open_unknown_sources == null || open_unknown_sources.length() == 0)
                return "";
            return open_unknown_sources;
        }

        public String getDebug() {
            if (debug == null || debug.length() == 0)
                return "";
            return debug;
        }

        /**
         * status is set only by the foreground and background callbacks. It stays empty until the
         * first transition.
         */
        public String getStatus() {
            if (status == null || status.length() == 0)
                return "";
            return status;
        }

        public Permission getPermissions() {
            return permissions;
        }
    }

    public ApplicationProperties(@NonNull Context ctx) {
        super(ctx);
    }

    @Override
    public void reset() {
        //노스코프
    }

    @Override
    public void retrieve(PropertyCallback callback) {

        // The library version is fixed in code and reported as is.
        app.lib_version = "1.0.0";

        //Package name : application id with full path
        app.package_name = ctx.getPackageName();

        // A failure anywhere in this block skips its remaining fields but not the later blocks.
        try {
            ApplicationInfo appInfo = ctx.getApplicationInfo();
            if (appInfo != null) {
                app.source_dir = appInfo.sourceDir;
                app.debug = Boolean.toString((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                app.uid = String.valueOf(appInfo.uid);

                //app name
                int nameLabel = appInfo.labelRes;
                // A labelRes of 0 means there is no string resource, so the literal label is used.
                // If that is also null, name keeps its old value.
                if (nameLabel == 0) {
                    if (appInfo.nonLocalizedLabel != null) {
                        app.name = appInfo.nonLocalizedLabel.toString();
                    }
                } else {
                    app.name = ctx.getString(nameLabel);
                }
            }

            // Settings.Secure.getInt without a default throws if the setting is absent. The catch
            // below then leaves open_unknown_sources unchanged.
            Boolean isEnableOpenApp;
            if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
                isEnableOpenApp = Settings.Secure.getInt(ctx.getContentResolver(),
                        Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
            } else {
                isEnableOpenApp = Settings.Secure.getInt(ctx.getContentResolver(),
                        Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
            }
            app.open_unknown_sources = String.valueOf(isEnableOpenApp);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // GET_SIGNATURES is required for paInfo.signatures to be filled.
            PackageInfo paInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);

            //Version name
            app.version = paInfo.versionName;

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Install times are epoch milliseconds, formatted in the device's default time zone.
            app.first_install_time = formatter.format(new Date(paInfo.firstInstallTime));
            app.last_update_time = formatter.format(new Date(paInfo.lastUpdateTime));

            //get Signature of app
            if (paInfo.signatures != null) {
                // Only the first signer's certificate is hashed.
                Signature signature = paInfo.signatures[0];
                app.signature_md5 = CommonUtil.getMessageDigest(signature.toByteArray());
            }

            //hashed by generated apk file
            app.apk_md5 = CommonUtil.getMd5ByFile(new File(ctx.getApplicationInfo().sourceDir));

        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, version, install times and hashes keep their previous
            // values.
            e.printStackTrace();
        }

        //Permission
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            // Permission flags are stored as the strings "true" or "false", not as booleans.
            app.permissions.get_accounts = "true";
        } else {
            app.permissions.get_accounts = "false";
        }

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            app.permissions.access_coarse_location = "true";
        } else {
            app.permissions.access_coarse_location = "false";
        }

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            app.permissions.access_network_state = "true";
        } else {
            app.permissions.access_network_state = "false";
        }

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            app.permissions.access_wifi_state = "true";
        } else {
            app.permissions.access_wifi_state = "false";
        }

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            app.permissions.access_fine_location = "true";
        } else {
            app.permissions.access_fine_location = "false";
        }

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            app.permissions.read_phone_state = "true";
        } else {
            app.permissions.read_phone_state = "false";
        }
        // Reported synchronously, after all permission flags are set.
        callback.onComplete(app);
    }

    /**
     * status reflects only the most recent transition the listener reported.
     */
    @Override
    public void onBecameBackground() {
        app.status = "background";
    }

    @Override
    public void onBecameForeground() {
        app.status = "foreground";
    }

    /**
     * Adds nothing, so ungrantedPermissions stays empty for this source.
     */
    @Override
    public void checkUnGrantedPermission() {
    }

    @Override
    public String toString() {

        // serializeNulls keeps fields that were never set in the output as null.
        Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
        return gson.toJson(app);
    }
}
