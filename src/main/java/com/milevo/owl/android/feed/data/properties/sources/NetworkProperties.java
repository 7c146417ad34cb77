/*
 * Gathers network state for the property pipeline. retrieve fills the held _network from the
 * active connection and from the Wi-Fi connection info, each block only when its permission is
 * granted, then passes the object to the callback. reset replaces the object with an empty one.
 * checkUnGrantedPermission adds each of the two permissions that is missing to the inherited
 * ungrantedPermissions list.
 */
package com.milevo.owl.android.feed.data.properties.sources;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import com.milevo.owl.android.feed.data.properties.BaseProperties;
import com.milevo.owl.android.feed.data.properties.Retriever;

import java.util.Locale;

/**
 * Reports the active network and the Wi-Fi connection as one _network object, each part while
 * its permission is granted.
 */
public class NetworkProperties extends BaseProperties {

    private _network network = new _network();

    /**
     * Every field is a string. A field whose permission is missing stays null, or keeps its
     * earlier value until reset.
     */
    public class _network {
        private String type;
        private String connected;
        private String wifi_ssid;
        private String wifi_bssid;
        private String wifi_ip;
    }

    public NetworkProperties(@NonNull Context context) {
        super(context);
    }

    /**
     * Clears the fields, so values that are no longer readable are not sent again.
     */
    @Override
    public void reset() {
        network = new _network();
    }

    @Override
    public void retrieve(Retriever.PropertyCallback callback) {
        if (isGranted(Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // With no active network, the type is reported as none and connected as false, rather
            // than left null.
            if (info != null) {
                network.type = info.getTypeName();
                network.connected = String.valueOf(info.isConnected());
            } else {
                network.type = "none";
                network.connected = "false";
            }
        }

        if (isGranted(Manifest.permission.ACCESS_WIFI_STATE)) {
            // Looked up on the application context, which outlives any single activity.
            WifiManager manager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            if (info != null) {
                network.wifi_ssid = info.getSSID();
                network.wifi_bssid = info.getBSSID();
                int ip = info.getIpAddress();
                network.wifi_ip = String.format(Locale.US, "%d.%d.%d.%d",
                        ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
            }
        }

        callback.onComplete(network);
    }

    @Override
    public void checkUnGrantedPermission() {
        if (!isGranted(Manifest.permission.ACCESS_NETWORK_STATE)) {
            ungrantedPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!isGranted(Manifest.permission.ACCESS_WIFI_STATE)) {
            ungrantedPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
    }
}
