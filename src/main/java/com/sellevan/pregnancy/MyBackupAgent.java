/*
 * Registers backup helpers for the pregnancy.db database file and for the default shared
 * preferences, under the keys pregnancy.db and prefs. requestBackup tells BackupManager that data
 * changed so the system schedules a run; onBackup and onRestore only delegate to the registered
 * helpers.
 */
package com.sellevan.pregnancy;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class MyBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        // FileBackupHelper paths are relative to the files directory, so ../databases reaches the
        // app's database folder.
        FileBackupHelper dbs = new FileBackupHelper(this, "../databases/" + "pregnancy.db");
        addHelper("pregnancy.db", dbs);

        // <package>_preferences is the file name behind the default shared preferences.
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
        addHelper("prefs", prefs);
    }

    /**
     * Call after changing the database or settings; dataChanged only schedules a backup, it
     * doesn't run one.
     */
    public static void requestBackup(Context context) {
        BackupManager bm = new BackupManager(context);
        bm.dataChanged();
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
    }
}
