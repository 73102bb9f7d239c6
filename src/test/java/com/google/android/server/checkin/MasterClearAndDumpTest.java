/*
 * Checks two binder calls guarded by permissions. masterClear writes the recovery command file
 * only when MASTER_CLEAR is granted. dump writes the events, pending stats, crash count and
 * provisioning digest only when DUMP is granted, and otherwise a single denial line.
 */
package com.google.android.server.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.provider.Checkin;
import android.provider.Settings;

import com.android.internal.os.RecoverySystem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MasterClearAndDumpTest extends ServiceHost {
    @Test
    public void masterClearNeedsThePermission() throws Exception {
        // The command file is deleted first, so its absence after the first call shows that call
        // wrote nothing.
        RecoverySystem.COMMAND_FILE.delete();
        binder.masterClear();
        assertFalse(RecoverySystem.COMMAND_FILE.exists());

        shadowOf(app).grantPermissions(android.Manifest.permission.MASTER_CLEAR);
        binder.masterClear();
        // With the permission, the file holds the wipe_data command and a newline.
        assertEquals("--wipe_data\n", Files.readString(RecoverySystem.COMMAND_FILE.toPath()));
    }

    private String dump() throws Exception {
        File file = new File(app.getCacheDir(), "dump.txt");
        // Runs the binder's dump into a cache file through its descriptor and returns the text.
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((Binder) binder).dump(out.getFD(), new String[0]);
        }
        return Files.readString(file.toPath());
    }

    @Test
    public void dumpShowsEventsStatsCrashesAndDigestOnlyWithThePermission() throws Exception {
        Checkin.updateStats(resolver, Checkin.Stats.Tag.NETWORK_RX_MOBILE, 3, 4.5);
        Checkin.reportCrash(resolver, new byte[] { 1 });
        Settings.Gservices.putString(resolver, "digest", "d1");

        String denied = dump();
        assertTrue(denied, denied.startsWith("Permission Denial: can't dump CheckinService"));
        // The denial is the only line; nothing else is written.
        assertEquals(1, denied.split("\n").length);

        shadowOf(app).grantPermissions(android.Manifest.permission.DUMP);
        String dump = dump();
        // The SYSTEM_BOOT event is printed with its date and time and a null value.
        assertTrue(dump, dump.matches("(?s).*\n1 events logged\n  \\d{4}-\\d\\d-\\d\\d "
                + "\\d\\d:\\d\\d:\\d\\d SYSTEM_BOOT null\n.*"));
        assertTrue(dump,
                dump.contains("\n1 stats pending\n  NETWORK_RX_MOBILE: count=3 sum=4.5\n"));
        assertTrue(dump, dump.contains("\n1 crashes reported\n"));
        assertTrue(dump, dump.contains("The digest of latest provisioning update: d1"));
    }
}
