package com.milevo.owl.android.feed.data.properties.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.milevo.owl.android.feed.data.properties.BaseProperties;
import com.milevo.owl.android.feed.data.properties.Retriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Locale;

/**
 * The location and network sources, with and without their permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The holder a source reports, as Gson sends it. */
    private static JsonObject retrieve(BaseProperties source) {
        final Object[] result = new Object[1];
        source.retrieve(new Retriever.PropertyCallback() {
            @Override
            public void onComplete(Object holder) {
                result[0] = holder;
            }
        });
        return new Gson().toJsonTree(result[0]).getAsJsonObject();
    }

    @Test
    public void locationIsTheNewestLastKnownWhileAPermissionIsGranted() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 1.5, 1000));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 2.5, 2000));

        LocationProperties source = new LocationProperties(app);
        assertTrue(retrieve(source).entrySet().isEmpty());
        source.checkUnGrantedPermission();
        assertEquals(2, source.ungrantedPermissions.size());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        JsonObject location = retrieve(source);
        assertEquals("2.5", location.get("latitude").getAsString());
        assertEquals(LocationManager.NETWORK_PROVIDER, location.get("provider").getAsString());
    }

    private static Location location(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setTime(time);
        return location;
    }

    @Test
    public void networkReportsEachPartWhileItsPermissionIsGranted() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("owl-net");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        NetworkProperties source = new NetworkProperties(app);
        assertTrue(retrieve(source).entrySet().isEmpty());
        source.checkUnGrantedPermission();
        assertEquals(2, source.ungrantedPermissions.size());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        JsonObject network = retrieve(source);
        assertEquals("192.168.1.20", network.get("wifi_ip").getAsString());
        assertTrue(network.get("wifi_ssid").getAsString().contains("owl-net"));
        assertTrue(!network.has("connected"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertEquals("true", retrieve(source).get("connected").getAsString());
    }

    @Test
    public void deviceClientTimeIsAUtcTimestampWhateverTheLocaleDigits() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"));
        try {
            String time = retrieve(new DeviceProperties(app)).get("client_time").getAsString();
            assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
