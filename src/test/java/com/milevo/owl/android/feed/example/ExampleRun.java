package com.milevo.owl.android.feed.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.milevo.owl.android.feed.Feeds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AdvertisingIdService;

/**
 * Runs the example app against the feed server at -Dowl.api.url (see the README): start,
 * setUserId, the four events, stop, then the timer's first tick.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.5665);
        location.setLongitude(126.978);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        app.getApplicationInfo().sourceDir = java.io.File.createTempFile("example", ".apk").getPath();
        new AdvertisingIdService("38400000-8cf0-11bd-b23e-10b96e40000d", false).bind(app);

        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        say("started; fetching the server's key");
        idle(3000);

        Feeds feeds = Feeds.sharedInstance();
        feeds.setUserId("user-42");
        say("setUserId(user-42)");
        feeds.loginEvent("L-1");
        idle(3000);
        feeds.transactionEvent("T-1", "O-1", "M-1");
        idle(2000);
        feeds.mileageEvent("M-2");
        idle(2000);
        feeds.remitEvent("R-1");
        idle(2000);
        say("sent login, transaction, mileage and remit events");

        say("waiting for the timer's first tick");
        idle(6000);

        activity.pause().stop();
        say("stopped: background feed");
        idle(2000);
        say("done");
    }

    private static void say(String what) {
        System.out.println("example: " + what);
    }

    /** Ion delivers on the main looper: keep idling it while the requests go back and forth. */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
