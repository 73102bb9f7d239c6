/*
 * Attaches a text dump of device state to newly recorded crashes. The constructor registers an
 * observer on the crash table. The observer remembers the highest crash id present when it was
 * created. On each change, it starts a thread that fills the empty logs column of newer crashes
 * with the text built by dumpState. That text combines the current time, kernel version and
 * command line, build.prop, and a few telephony system properties.
 */
package com.google.android.server.checkin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Checkin;
import android.text.format.Time;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

class DumpStateReceiver {

    private static final String TAG = "DumpStateReceiver";

    /**
     * Shared by every readFile call. Each file is read with a single read into this buffer, so at
     * most 4096 bytes of it are kept.
     */
    private static byte[] sBuffer = new byte[4096];

    public DumpStateReceiver(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.registerContentObserver(Checkin.Crashes.CONTENT_URI,
                true, new CrashReportObserver(context));
    }

    public static void dumpStateTo(OutputStream os) throws IOException {
        os.write(dumpState().getBytes());
    }

    private static String dumpState() {
        Time nowTime = new Time();
        nowTime.setToNow();

        StringBuffer buffer = new StringBuffer();
        buffer.append("========================================================");
        buffer.append("\n");
        buffer.append("== build.prop");
        buffer.append("\n");
        buffer.append("========================================================");
        buffer.append("\n");

        buffer.append("------ VERSION INFO ------");
        buffer.append("\n");

        buffer.append("currenttime="
                + nowTime.format("%a %b %-d %H-%M-%S %Y"));
        buffer.append("\n");

        // With '\0' as end character, the text stops at the first NUL byte. A missing or empty
        // file returns null, so its line is left out.
        String ver = readFile("/proc/version", '\0');
        if (ver != null) {
            buffer.append("kernel.version=" + ver);
        }

        String cmdline = readFile("/proc/cmdline", '\0');
        if (cmdline != null) {
            buffer.append("kernel.cmdline=" + cmdline);
        }

        String prop = readFile("/system/build.prop", '\0');
        if (prop != null) {
            buffer.append(prop);
            buffer.append("\n");
        }

        buffer.append("gsm.version.ril-impl="
                + SystemProperties.get("gsm.version.ril-impl"));
        buffer.append("\n");
        buffer.append("gsm.version.baseband="
                + SystemProperties.get("gsm.version.baseband"));
        buffer.append("\n");
        buffer.append("gsm.imei=" + SystemProperties.get("gsm.imei"));
        buffer.append("\n");
        buffer.append("gsm.sim.operator.numeric="
                + SystemProperties.get("gsm.sim.operator.numeric"));
        buffer.append("\n");
        buffer.append("gsm.operator.alpha="
                + SystemProperties.get("gsm.operator.alpha"));
        buffer.append("\n");

        buffer.append("------ END ------");

        return buffer.toString();
    }

    /**
     * Reads a file into buffer in one shot. Terminates the read when encounters
     * the end-char (in that case, doesn't include the end-char in the returned
     * string). Returns null if the file can't be read or is empty.
     */
    private static String readFile(String file, char endChar) {
        try {
            FileInputStream is = new FileInputStream(file);
            // One read call only; an empty file gives -1, which falls through to return null.
            int n = is.read(sBuffer);
            is.close();
            if (n > 0) {

                int i;
                for (i = 0; i < n; i++) {
                    if (sBuffer[i] == endChar) {
                        break;
                    }
                }
                // i is the index of the first end character, or n if none was found, so that
                // character is excluded.
                return new String(sBuffer, 0, i);
            }
        } catch (FileNotFoundException e) {
            // nop
        } catch (IOException e) {
            // nop
        }
        return null;
    }

    private static class CrashReportObserver extends ContentObserver
        implements Runnable {

        private ContentResolver mContentResolver;
        /**
         * Set only in the constructor. Crashes that already have logs are kept from being
         * rewritten by the logs ISNULL condition, not by this id.
         */
        private long mHighestId = 0;

        public CrashReportObserver(Context context) {
            super(new Handler());
            mContentResolver = context.getContentResolver();

            // Record the highest crash id seen so far
            Cursor cursor = mContentResolver.query(Checkin.Crashes.CONTENT_URI,
                    new String[] { "_id" }, null, null,
                    "_id DESC");
            if (cursor == null) {
                Log.e(TAG,  "Couldn't scan crashes database");
            } else {
                if (cursor.moveToNext()) {
                    mHighestId = cursor.getLong(0);
                }
                cursor.close();
            }
        }

        /**
         * Each notification starts a fresh thread so that file reading and the database work stay
         * off the handler's thread.
         */
        @Override public void onChange(boolean selfChange) {
            new Thread(this, "DumpStateReceiver.CrashReportObserver").start();
        }

        /**
         * synchronized serializes threads started by overlapping notifications on this observer.
         */
        public synchronized void run() {
            try {
                // Checked first so that the state dump is built only when some crash still lacks
                // logs.
                Cursor cursor = mContentResolver.query(Checkin.Crashes.CONTENT_URI,
                        null,
                        "_id>? AND logs ISNULL",
                        new String[] { Long.toString(mHighestId) },
                        null);
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) cursor.close();
                    return;
                }
                cursor.close();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                dumpStateTo(os);
                ContentValues values = new ContentValues();
                values.put("logs", new String(os.toByteArray()));
                // The same condition as the query, so only crashes still without logs receive the
                // dump, including any that arrived after the query.
                int num = mContentResolver.update(Checkin.Crashes.CONTENT_URI,
                        values,
                        "_id>? AND logs ISNULL",
                        new String[] { Long.toString(mHighestId) });
                Log.i(TAG, "Added state dump to " + num + " crashes");
            } catch (Throwable t) {
                Log.e(TAG, t.toString());
            }
        }
    }
}
