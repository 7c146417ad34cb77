package com.milevo.owl.android.feed.identification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;
import android.provider.Settings;

import com.milevo.owl.android.feed.FeedObserver;
import com.milevo.owl.android.feed.encrypt.Hash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetCachedIds() throws Exception {
        DeviceIdentifier.deviceId = null;
        clear(DeviceIdentityProvider.class, "instance");
        clear(FeedObserver.class, "sID");
    }

    /** As a new process would: the static caches of the provider and the identifier start empty. */
    private static void clear(Class<?> type, String staticField) throws Exception {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void theDeviceIdIsMadeOnceFromTheAndroidIdAndKept() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        DeviceIdentityProvider provider = DeviceIdentityProvider.getInstance(app);
        assertTrue(provider.isNewDevice());
        String id = provider.getDeviceId();
        assertEquals(UUID.nameUUIDFromBytes(Hash.computeHashMD5("0123456789abcdef").getBytes("utf8")).toString(), id);
        assertEquals(id, app.getSharedPreferences("prefs_feed", Context.MODE_PRIVATE).getString("deviceId", null));

        forgetCachedIds();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba9876543210");
        DeviceIdentityProvider fresh = DeviceIdentityProvider.getInstance(app);
        assertFalse(fresh.isNewDevice());
        assertEquals(id, fresh.getDeviceId());
    }

    @Test
    public void theBuggyAndroidIdGivesThePseudoId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals(DeviceIdentifier.getPseudoDeviceId(app), DeviceIdentityProvider.getInstance(app).getDeviceId());
    }

    @Test
    public void aNewDeviceSignalsTheBackupAndTheNestIdIsKept() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        FeedObserver.getDeviceId(app);
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

        assertEquals("", FeedObserver.getNestId(app));
        FeedObserver.setNestId(app, "nest-1");
        assertEquals("nest-1", app.getSharedPreferences("prefs_feed", Context.MODE_PRIVATE).getString("nestId", null));
    }
}
