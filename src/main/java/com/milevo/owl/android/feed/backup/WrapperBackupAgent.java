/*
 * Hands the identity preferences file to Android's backup service under one helper key.
 * dataChanged lets callers tell the backup manager that the file changed, so a new backup gets
 * scheduled.
 */
package com.milevo.owl.android.feed.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import com.milevo.owl.android.feed.identification.DeviceIdentityProvider;

/**
 * Backs up the identity preferences, so a restored app keeps its device id.
 */
public class WrapperBackupAgent extends BackupAgentHelper {

    /**
     * On restore, data is matched to its helper by this key.
     */
    private static final String PREFS_BACKUP_KEY = "feed_prefs";

    @Override
    public void onCreate() {
        addHelper(PREFS_BACKUP_KEY, new SharedPreferencesBackupHelper(this, DeviceIdentityProvider.PREFS_NAME));
    }

    public static void dataChanged(Context context) {
        // This only asks for a backup; the system decides when onBackup actually runs.
        new BackupManager(context).dataChanged();
    }
}
