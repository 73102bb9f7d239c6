/*
 * Follows a crash from binder report to upload. reportCrashSync or reportCrashAsync stores the
 * crash in the Crashes table, with a dump of device state as its logs, and the next checkin sends
 * it to the test server and removes it. Whether a caller may report depends on the package of the
 * calling uid, and a rejected upload leaves the crash stored.
 */
package com.google.android.server.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.Checkin;
import android.provider.Settings;
import android.server.data.BuildData;
import android.server.data.ThrowableData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class CrashTest extends ServiceHost {
    /** A crash as its reporter writes it, in CrashData's format. */
    private static byte[] crash(String activity) throws Exception {
        // The fields follow in a fixed order: the reporter, the activity, and then values that
        // BuildData and ThrowableData read back from the upload.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("reporter");
        out.writeUTF(activity);
        out.writeUTF("fingerprint");
        out.writeUTF("incremental");
        out.writeLong(1);
        out.writeBoolean(true);
        out.writeUTF("boom");
        out.writeUTF("java.lang.RuntimeException");
        out.writeInt(1);
        out.writeUTF("at Crasher.run");
        out.writeBoolean(false);
        out.writeInt(-1);
        return bytes.toByteArray();
    }

    private List<String> storedLogs() {
        List<String> logs = new ArrayList<String>();
        // Orders by _id, so the crash inserted first comes first.
        Cursor c = resolver.query(Checkin.Crashes.CONTENT_URI, null, null, null, "_id");
        while (c.moveToNext()) logs.add(c.getString(c.getColumnIndexOrThrow("logs")));
        c.close();
        return logs;
    }

    private void installApp(int uid, String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        // setPackagesForUid ties the uid to the package, so the package is found from the calling
        // uid.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, name);
    }

    @Test
    public void crashIsStoredGetsTheStateDumpAndIsUploaded() throws Exception {
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "1f");
        // A crash row inserted with its own logs; the check below shows the service leaves those
        // logs as they are.
        ContentValues withLogs = new ContentValues();
        withLogs.put("data", "");
        withLogs.put("logs", "mine");
        resolver.insert(Checkin.Crashes.CONTENT_URI, withLogs);
        // No package is installed for 54321, and such uids may report.
        ShadowBinder.setCallingUid(54321);
        binder.reportCrashSync(crash("Crasher"));
        settle();

        List<String> logs = storedLogs();
        assertEquals("mine", logs.get(0));
        // The reported crash gets a state dump with a build.prop section, the current time and the
        // baseband property.
        assertTrue(logs.get(1).contains("== build.prop"));
        assertTrue(logs.get(1).contains("currenttime="));
        assertTrue(logs.get(1).contains("gsm.version.baseband="));

        // Dropping the first row leaves one crash to upload.
        resolver.delete(Checkin.Crashes.CONTENT_URI, "logs=?", new String[] { "mine" });
        binder.checkin();
        // The uploaded crash is removed from the table.
        assertEquals(0, storedLogs().size());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(server.crashes.get(0)));
        // The reporter field is replaced by "aid:" plus the ANDROID_ID, here 1f.
        assertEquals("aid:1f", in.readUTF());
        assertEquals("Crasher", in.readUTF());
        new BuildData(in);
        new ThrowableData(in);
        // The logs follow as a length-prefixed gzip block, which unzips to exactly the stored
        // dump.
        byte[] gzipped = new byte[in.readInt()];
        in.readFully(gzipped);
        String uploaded = new String(new GZIPInputStream(new ByteArrayInputStream(gzipped))
                .readAllBytes());
        assertEquals(logs.get(1), uploaded);
    }

    @Test
    public void onlySystemAppsAndUidsWithoutPackageReportCrashes() throws Exception {
        // 20001 belongs to a user app and 20002 to a system app; only the system app's crash is
        // stored.
        installApp(20001, "com.example.user", 0);
        installApp(20002, "com.example.system", ApplicationInfo.FLAG_SYSTEM);
        for (int uid : new int[] { 20001, 20002 }) {
            ShadowBinder.setCallingUid(uid);
            binder.reportCrashAsync(crash("App" + uid));
        }
        settle();
        Cursor c = resolver.query(Checkin.Crashes.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void rejectedUploadKeepsTheCrash() throws Exception {
        ShadowBinder.setCallingUid(54321);
        binder.reportCrashSync(crash("Crasher"));
        settle();
        // When the crash upload gets a 500, the checkin throws IllegalStateException and the crash
        // stays in the table.
        server.crashStatus = 500;
        try {
            binder.checkin();
            fail("checkin succeeded although the crash upload failed");
        } catch (IllegalStateException expected) {
        }
        assertEquals(1, storedLogs().size());
    }
}
