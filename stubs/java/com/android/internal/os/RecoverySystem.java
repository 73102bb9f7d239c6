/*
 * Plain stand-in for com.android.internal.os.RecoverySystem, a device's part that the SDK 35
 * host does not have. Its recovery folder is java.io.tmpdir/recovery: a wipe request is written
 * there as the command file, and no device reboots.
 */
package com.android.internal.os;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

public class RecoverySystem {
    private static final String TAG = "RecoverySystem";

    public static final File RECOVERY_DIR =
            new File(System.getProperty("java.io.tmpdir"), "recovery");
    public static final File COMMAND_FILE = new File(RECOVERY_DIR, "command");
    public static final File LOG_FILE = new File(RECOVERY_DIR, "log");

    /** Asks for a reboot into recovery that wipes the user's data. */
    public static void rebootAndWipe() throws IOException {
        RECOVERY_DIR.mkdirs();
        try (FileWriter command = new FileWriter(COMMAND_FILE)) {
            command.write("--wipe_data\n");
        }
        Log.w(TAG, "Reboot into recovery requested (stand-in: no device reboots)");
    }

    /** Returns and removes the log of the last recovery run, or null if there is none. */
    public static String handleAftermath() {
        try {
            String log = new String(Files.readAllBytes(LOG_FILE.toPath()));
            LOG_FILE.delete();
            return log;
        } catch (IOException e) {
            return null;
        }
    }
}
