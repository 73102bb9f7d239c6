/*
 * Checks what CheckinService does when it starts: the boot event and the runtime property,
 * binding, telling a restart from a boot, handling the recovery log, and the static file-time
 * helper. ServiceHost has already created the service once before each test, so every test begins
 * after one start.
 */
package com.google.android.server.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Checkin;

import com.android.internal.os.RecoverySystem;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServiceHost {
    @Test
    public void firstStartLogsBootThenRestartAndBinds() {
        // The host's setup was the first start. It logged SYSTEM_BOOT and set ro.runtime.started,
        // and that property is what lets a later start be told apart.
        assertEquals(Arrays.asList("SYSTEM_BOOT"), events());
        assertFalse(SystemProperties.get("ro.runtime.started").isEmpty());
        assertNotNull(binder);
        assertSame(binder, service.onBind(new Intent()));

        // A second create finds the property set and logs SYSTEM_RESTART instead of another boot.
        Robolectric.setupService(CheckinService.class);
        assertEquals(Arrays.asList("SYSTEM_BOOT", "SYSTEM_RESTART"), events());
    }

    @Test
    public void bootLogsAndRemovesTheRecoveryLog() throws Exception {
        // Resetting the property to "0" makes this start act as a boot, which is when the recovery
        // log is read.
        SystemProperties.set("ro.runtime.started", "0");
        // FileWriter does not create missing folders, so the recovery folder must exist first.
        RecoverySystem.RECOVERY_DIR.mkdirs();
        try (FileWriter log = new FileWriter(RecoverySystem.LOG_FILE)) {
            log.write("wiped data\n");
        }
        Robolectric.setupService(CheckinService.class);
        assertEquals("wiped data\n",
                eventValue(Checkin.Events.Tag.SYSTEM_RECOVERY_LOG.toString()));
        // The log is deleted once it has been logged, so a later boot does not report it again.
        assertFalse(RecoverySystem.LOG_FILE.exists());
    }

    @Test
    public void modificationTimeIsInSecondsAndMinusOneForAMissingFile() throws Exception {
        File file = new File(app.getFilesDir(), "last_kmsg");
        Files.write(file.toPath(), new byte[3]);
        // 5,000,000 ms since the epoch should come back as 5000 seconds, and status.size should be
        // the 3 bytes written above.
        file.setLastModified(5000000L);
        CheckinService.FileStatus status = new CheckinService.FileStatus();
        assertEquals(5000, CheckinService.getModificationTime(file, status));
        assertEquals(3, status.size);
        // status is passed again here, but for the missing file only the -1 return is checked.
        assertEquals(-1, CheckinService.getModificationTime(new File(file + ".gone"), status));
    }
}
