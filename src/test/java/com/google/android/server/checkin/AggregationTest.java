/*
 * Drives aggregation end to end through the service host. Settings named "aggregator:<name>"
 * choose which event columns to track, and an AGGREGATE intent writes one record per tag into
 * "<name>.stat" in the files folder. The next binder checkin uploads those records and deletes the
 * files. The second test follows the storage broadcasts: a low-storage broadcast first removes old
 * aggregate files, and no new ones are written until storage is reported OK again.
 */
package com.google.android.server.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.util.EventLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AggregationTest extends ServiceHost {
    private static final String AGGREGATE = "android.server.checkin.AGGREGATE";

    /**
     * Reads the whole stat file for a setting name given without its "aggregator:" prefix, so
     * "aggregation_test" reads aggregation_test.stat.
     */
    private String stats(String tag) throws Exception {
        return Files.readString(new File(app.getFilesDir(), tag + ".stat").toPath());
    }

    @Test
    public void aggregateWritesARecordPerTagThatTheNextCheckinSends() throws Exception {
        // Each op=column pair tracks that statistic on one column of an event's values, counted
        // from 0; the assertions expect the 70201 events to feed this tag and the 2722 events to
        // feed battery_level.
        Settings.Gservices.putString(resolver, "aggregator:aggregation_test",
                "count=1,min=1,max=1,avg=1,sum=1,log");
        Settings.Gservices.putString(resolver, "aggregator:battery_level", "sum=0");
        EventLog.writeEvent(70201, 1, 7);
        EventLog.writeEvent(2722, 50, 4000, 30);
        EventLog.writeEvent(70201, 2, 9);
        EventLog.writeEvent(2722, 40, 4000, 30);

        send(new Intent(AGGREGATE));

        String test = stats("aggregation_test");
        // Column 1 receives 7 and 9, giving count 2, min 7, max 9, sum 16 and avg 16 / 2 = 8;
        // start and stop are times, hence \d+.
        assertTrue(test, test.matches("aggregator:aggregation_test,start=\\d+,stop=\\d+,"
                + "count\\(1\\)=2,min\\(1\\)=7,max\\(1\\)=9,avg\\(1\\)=8,sum\\(1\\)=16\n"));
        // Column 0 of the two 2722 events sums to 50 + 40 = 90.
        assertTrue(stats("battery_level").endsWith(",sum(0)=90\n"));

        binder.checkin();
        // The checkin consumes both kinds of aggregate file, so none is left in the folder.
        assertEquals(0, app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stat")
                || name.endsWith(".event")).length);
        assertEquals(List.of("CHECKIN_SUCCESS"), events());
        // The aggregate record is the second event of the request.
        JSONObject sent = server.checkins.get(0).getJSONObject("checkin").getJSONArray("event")
                .getJSONObject(1);
        assertEquals("aggregator:aggregation_test", sent.getString("tag"));
        // The sent value is the record line without its newline, in JSON-quoted form, and its time
        // is the record's start time.
        assertEquals(JSONObject.quote(test.trim()), sent.getString("value"));
        Matcher start = Pattern.compile("start=(\\d+)").matcher(test);
        assertTrue(start.find());
        assertEquals(Long.parseLong(start.group(1)), sent.getLong("time_msec"));
    }

    @Test
    public void storageLowCleansUpAndPausesUntilStorageOk() throws Exception {
        File old = new File(app.getFilesDir(), "old.stat");
        File recent = new File(app.getFilesDir(), "recent.event");
        File other = new File(app.getFilesDir(), "other.txt");
        for (File f : List.of(old, recent, other)) f.createNewFile();
        // old.stat and other.txt get an early modification time and recent.event the current one;
        // only the old aggregate file is removed, because other.txt is neither a .stat nor an
        // .event file.
        old.setLastModified(1000);
        other.setLastModified(1000);
        recent.setLastModified(System.currentTimeMillis());

        send(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        assertFalse(old.exists());
        assertTrue(recent.exists() && other.exists());

        Settings.Gservices.putString(resolver, "aggregator:battery_level", "sum=0");
        EventLog.writeEvent(2722, 50, 4000, 30);
        send(new Intent(AGGREGATE));
        File stat = new File(app.getFilesDir(), "battery_level.stat");
        // While storage is low, aggregation writes nothing, even though a tracked event is
        // waiting.
        assertFalse(stat.exists());

        send(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
        send(new Intent(AGGREGATE));
        // After STORAGE_OK, the same AGGREGATE pass writes the file again.
        assertTrue(stat.exists());
    }
}
