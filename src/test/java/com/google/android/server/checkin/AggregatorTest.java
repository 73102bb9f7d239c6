/*
 * Unit tests for Aggregator and ColumnInfo, run without the service. Each test writes events to
 * EventLog, runs doAggregation with a map from tag to its column spec, and reads the last record
 * of the tag's .stat file in a private "aggregator" folder. Further tests cover the 10 KiB limit
 * on a stat file, which files remove, readStats, readEvents and cleanup accept, and how a
 * ColumnInfo formats its statistics.
 */
package com.google.android.server.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.EventLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AggregatorTest {
    private static final String TAG = "aggregator:aggregation_test";
    private File mDir;
    private Aggregator mAggregator;

    @Before
    public void setUp() throws Exception {
        // The folder sits below the files folder, so a file in its parent can show that the
        // Aggregator stays inside its own folder.
        mDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "aggregator");
        mDir.mkdirs();
        mAggregator = new Aggregator(mDir.getPath());
    }

    private File stat() {
        return new File(mDir, "aggregation_test.stat");
    }

    /** The columns of the last record, after its start and stop. */
    private String lastRecord() throws Exception {
        String[] lines = Files.readString(stat().toPath()).split("\n");
        // Drops everything up to and including stop=, so
        // "aggregator:aggregation_test,start=5,stop=9,count(0)=2" gives ",count(0)=2".
        return lines[lines.length - 1].replaceFirst(".*,stop=\\d+", "");
    }

    @Test
    public void badEntriesAreSkipped() throws Exception {
        EventLog.writeEvent(70201, 1, 2, 3);
        EventLog.writeEvent(70201, 4, 5, 6);
        // A bad column number ends the list: max=2 is not read.
        mAggregator.doAggregation(Map.of(TAG, "foo,log=1,median=1,count=0,sum=2,count=x,max=2"));
        // foo, log=1 and median=1 are skipped; count=0 counts both events, and sum=2 adds their
        // column 2, 3 + 6 = 9; no .event file is written for this spec.
        assertEquals(",count(0)=2,sum(2)=9", lastRecord());
        assertFalse(new File(mDir, "aggregation_test.event").exists());
    }

    @Test
    public void eachPassCountsOnlyTheEventsSinceThePreviousOne() throws Exception {
        EventLog.writeEvent(70201, 1);
        mAggregator.doAggregation(Map.of(TAG, "count=0"));
        Thread.sleep(5); // the next sentinel gets another time
        EventLog.writeEvent(70201, 1);
        EventLog.writeEvent(70201, 1);
        EventLog.writeEvent(2722, 1, 1, 1);
        mAggregator.doAggregation(Map.of(TAG, "count=0"));
        // The first event was counted by the earlier pass, and the 2722 event belongs to another
        // tag, so only the two new 70201 events are counted.
        assertEquals(",count(0)=2", lastRecord());
    }

    @Test
    public void listsCountTheirLeafValuesAsColumns() throws Exception {
        EventLog.writeEvent(70201, 1, new Object[] { "x", new Object[] { 2, 3L } });
        mAggregator.doAggregation(Map.of(TAG, "sum=1,sum=3"));
        // The list is flattened to the leaves 1, "x", 2 and 3L in columns 0 to 3; the string in
        // column 1 adds nothing, so sum(1) stays 0, and column 3 sums to 3.
        assertEquals(",sum(1)=0,sum(3)=3", lastRecord());
    }

    @Test
    public void aFullStatFileGetsNoMoreRecords() throws Exception {
        // A stat file already at 10 KiB is not appended to, so its length is unchanged after a
        // pass that has a matching event.
        Files.write(stat().toPath(), new byte[10 * 1024]);
        EventLog.writeEvent(70201, 1);
        mAggregator.doAggregation(Map.of(TAG, "count=0"));
        assertEquals(10 * 1024, stat().length());
    }

    @Test
    public void filesOutsideTheFolderOrOfAnotherKindAreLeftAlone() throws Exception {
        File outside = new File(mDir.getParentFile(), "outside.stat");
        File other = new File(mDir, "other.txt");
        File event = new File(mDir, "x.event");
        for (File f : new File[] { outside, other, event, stat() }) f.createNewFile();
        // remove leaves both files: one lies outside the folder, and the other is neither .stat
        // nor .event.
        mAggregator.remove(outside);
        mAggregator.remove(other);
        assertTrue(outside.exists() && other.exists());
        for (File f : new File[] { outside, event }) {
            try {
                // readStats rejects both a file outside the folder and an .event file, and
                // readEvents below rejects a .stat file, each with IllegalArgumentException.
                mAggregator.readStats(f);
                fail("read " + f);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            mAggregator.readEvents(stat());
            fail("read " + stat());
        } catch (IllegalArgumentException expected) {
        }
        // An empty .event file reads as no events.
        assertEquals(0, mAggregator.readEvents(event).size());
        // cleanup(true) deletes the .event and .stat files in the folder and keeps other.txt.
        mAggregator.cleanup(true);
        assertFalse(event.exists() || stat().exists());
        assertTrue(other.exists());
    }

    @Test
    public void columnStatisticsAndFormat() {
        ColumnInfo column = new ColumnInfo(2);
        for (ColumnInfo.Operation op : ColumnInfo.Operation.values()) column.enableTracking(op);
        // With nothing counted, min starts at Long.MAX_VALUE and max at Long.MIN_VALUE, and avg
        // prints 0.
        assertEquals(",count(2)=0,min(2)=" + Long.MAX_VALUE + ",max(2)=" + Long.MIN_VALUE
                + ",avg(2)=0,sum(2)=0", column.getFormattedString());
        column.update(3);
        column.update(4);
        column.disableTracking(ColumnInfo.Operation.SUM);
        // The mean of 3 and 4 prints as 3, the integer result of 7 / 2; disabling SUM drops only
        // that entry from the output.
        assertEquals(",count(2)=2,min(2)=3,max(2)=4,avg(2)=3", column.getFormattedString());
        // A ColumnInfo equals a fresh one with the same column number, whatever it tracks or has
        // counted.
        assertEquals(new ColumnInfo(2), column);
        // A column that tracks nothing formats as an empty string.
        assertEquals("", new ColumnInfo(1).getFormattedString());
    }
}
