package com.google.android.server.checkin;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.Settings.Gservices;
import android.util.EventLog;
import android.util.EventLogTags;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Aggregator {

    private static final String TAG = "Aggregator";
    private static final boolean LOCAL_LOGV = true;

    /**
     * This tag serves both as the time marker written each pass and as filler for tags that cannot
     * be resolved.
     */
    private static final int EVENT_LOG_SENTINEL = 70200;

    /**
     * Settings names starting with this prefix define the tags to aggregate; it is also the first
     * field of every stat record.
     */
    public static final String GSERVICES_PREFIX = "aggregator:";
    public static final String EVENT_FILE_SUFFIX = ".event";
    public static final String STAT_FILE_SUFFIX = ".stat";

    // Max size per file
    private static final long MAX_FILE_LENGTH = 10 * 1024;

    // Cutoff file age for cleanup
    private static final long CUTOFF_TIME = 24 * 60 * 60 * 1000;  // 24 hours

    // Prevents multiple concurrent aggregation requests.
    private static Object sLock = new Object();

    // Set of event tags for which logging is enabled.
    private HashSet<String> mLogEnabled = new HashSet<String>();

    private File mDataDirectory = null;
    private Map<String,ArrayList<ColumnInfo>> mTokenColumnMap
            = new HashMap<String,ArrayList<ColumnInfo>>();
    private EventLogTags mEventLogTags;

    public Aggregator(String dataDir) throws IOException {
      if (LOCAL_LOGV) Log.v(TAG, "Creating new aggregator, data dir=" + dataDir);
        mDataDirectory = new File(dataDir);
        mEventLogTags = new EventLogTags();
    }

    /**
     * Add stat to track for given token from Gservices update list.  Invalid stat
     * lines are ignored.
     * @param token
     * @param trackingList
     */
    private void trackToken(String token, String trackingList) {
        if (token == null || trackingList == null) return;

        if (token.length() > GSERVICES_PREFIX.length() && trackingList.length() != 0) {
            // The part after the prefix is the event tag name, e.g. "aggregator:foo" tracks tag
            // "foo".
            String tag = token.substring(GSERVICES_PREFIX.length());

            // Add any statistics that are referenced in the defined stat list.
            try {
                // e.g. "count=1,log" tracks count on column 1 and also saves this tag's raw
                // events.
                String[] statsToLog = trackingList.split(",");
                ArrayList<ColumnInfo> columns = mTokenColumnMap.get(tag);
                if (columns == null) {
                    columns = new ArrayList<ColumnInfo>();
                    mTokenColumnMap.put(tag, columns);
                }
                for (String stat : statsToLog) {
                    int pos = stat.indexOf('=');

                    // A missing '=' (-1) and a leading '=' (0) are both rejected here, except for
                    // the bare word "log".
                    if (pos <= 0) {
                        // Only accepted as a column-less statistic if "log".
                        if ("log".equals(stat)) {
                            mLogEnabled.add(tag);
                        } else {
                            Log.e(TAG, "Invalid number format for statistic '" + stat + "'");
                        }
                        continue;
                    }

                    // Try to get the index value for the operation (e.g., 1 in count=1)
                    int column = Integer.valueOf(stat.substring(pos + 1));

                    // Now get the operation part (e.g. count)
                    String opString = stat.substring(0, pos);

                    if ("log".equals(opString)) {
                        // log doesn't require anything else
                        Log.e(TAG, "Can't specify column for log in '" + token + "' (ignored)");
                        continue;
                    }

                    ColumnInfo matchColumn = new ColumnInfo(column);
                    int index = columns.indexOf(matchColumn);

                    // Existing column?
                    if (index < 0) {
                        columns.add(matchColumn);
                    } else {
                        matchColumn = columns.get(index);
                    }

                    // Get the statistic...
                    ColumnInfo.Operation theOp = matchColumn.find(opString);
                    if (theOp != null) {
                        // Enable it for tracking.
                        matchColumn.enableTracking(theOp);
                    } else {
                        Log.e(TAG, "Unknown statistic '" + opString + "' for '" + token + "'");
                    }
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad format for column in stat line '" + trackingList + "'");
            }
        }
    }

    /**
     * Updates the map of token to statistics which are to be processed.
     * @param resolver
     */
    private void updateTrackingList(ContentResolver resolver) {
        // Start with a fresh list
        mTokenColumnMap.clear();
        mLogEnabled.clear();

        // Only names matching the prefix are read, ordered by name.
        Cursor c = resolver.query(Gservices.CONTENT_URI, new String[] { Gservices.NAME, Gservices.VALUE },
                Gservices.NAME + " like \"" + GSERVICES_PREFIX + "%\"", null, Gservices.NAME);
        try {
            while (c.moveToNext()) {
                String token = c.getString(0);
                String trackingList = c.getString(1);
                // Empty values are skipped so they never create an entry for the tag.
                if (trackingList == null || trackingList.length() == 0) {
                    continue;
                }
                trackToken(token, trackingList);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Processes current list of event logs per the aggregation configuration in Gservices.
     * @param resolver
     */
    public void doAggregation(ContentResolver resolver) {
        // The lock is static, so aggregation and cleanup are serialized across all Aggregator
        // instances, not just this one.
        synchronized(sLock) {
            updateTrackingList(resolver);
            processEventLog();
        }
    }

    public void doAggregation(Map<String,String>list) {
        synchronized(sLock) {
            // Start with a fresh list
            mTokenColumnMap.clear();
            mLogEnabled.clear();
            for (Map.Entry<String,String> v : list.entrySet()) {
                trackToken(v.getKey(), v.getValue());
            }
            processEventLog();
        }
    }

    private void processEventLog() {
        // Ok, now iterate the log entries.  Note that we process up to NOW
        // in the log, not what happens to be there if new entries get added.
        Set<String> tags = mTokenColumnMap.keySet();
        if (tags.isEmpty()) {
          if (LOCAL_LOGV) Log.v(TAG, "No aggregations specified; nothing to do...");
        } else {
            // Used to select out relevant events
            int[] elist = new int[tags.size() + 1];
            // The last slot is always the sentinel tag, so the read returns earlier sentinels and
            // the one just written along with the tracked events.
            elist[tags.size()] = EVENT_LOG_SENTINEL;

            // Construct the list of event tags to add.
            int count = 0;
            for (String tagName : tags) {
                EventLogTags.Description d = mEventLogTags.get(tagName);
                if (d == null) {
                    Log.w(TAG, "Unknown event tag '" + tagName + "' : will not log");
                    // An unknown tag still fills its slot, with the sentinel tag, so every slot of
                    // the array holds a real tag value.
                    elist[count] = EVENT_LOG_SENTINEL;   // Event we know won't be there
                } else {
                    elist[count] = d.mTag;
                }
                count++;
            }

            // We will be writing a sentinel into the log to "time stamp" the point
            // at which we process events.
            ArrayList<EventLog.Event> entries = new ArrayList<EventLog.Event>();
            long sentinelTime = System.currentTimeMillis();
            // This must be written before the read below, so that its payload marks where this
            // pass stops. Events logged after it are left for the next pass.
            EventLog.writeEvent(EVENT_LOG_SENTINEL, sentinelTime);

            // Read the matching events.
            try {
                EventLog.readEvents(elist, entries);

                // Check if there are any events that match the defined tags (plus sentinel).
                // If not, there's nothing to do.
                if (entries.size() == 0) {
                    if (LOCAL_LOGV) Log.v(TAG, "No events matching tags; nothing to do.");
                } else {
                    // Identify the range between the previous sentinel and the one just
                    // written, and pass those events on to be processed.
                    long start = entries.get(0).getTimeNanos() / 1000000L;
                    int stop = 0;
                    int firstIndex = 0;
                    int lastIndex = 0;
                    for (EventLog.Event e : entries) {
                        if (e.getTag() == EVENT_LOG_SENTINEL) {
                            Object o = e.getData();
                            if (o != null) {
                            // Only the sentinel whose payload equals the time written above ends
                            // the window. Earlier sentinels move the window start forward, so the
                            // processed range runs from the latest previous sentinel to this one.
                            // If ours is never found, lastIndex stays 0 and nothing is processed.
                            if (o.equals(sentinelTime)) {
                                lastIndex = stop;
                                break;
                            } else {
                                start = e.getTimeNanos() / 1000000L;
                                firstIndex = stop;
                            }
                            }
                        }
                        stop++;
                    }

                    // Now extract the right tags based on the index (skip leading sentinel if any).
                    if (entries.get(firstIndex).getTag() == EVENT_LOG_SENTINEL) {
                        firstIndex++;
                    }
                    // This guarantees a non-empty list, which processSelectedEvents needs because
                    // it reads the first element unconditionally.
                    if (firstIndex < lastIndex) {
                        List<EventLog.Event> aggregateSet = entries.subList(firstIndex, lastIndex);
                        processSelectedEvents(start, sentinelTime, aggregateSet);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "IO error while reading events", e);
            }
        }
    }

    /**
     * Scan through set of events to update related statistics.
     * @param startTime
     * @param endTime
     * @param selected
     */
    private void processSelectedEvents(long startTime, long endTime, List<EventLog.Event> selected) {
          // Get objects sorted by EVENT
          Collections.sort(selected, new Comparator<EventLog.Event>() {
              public int compare(EventLog.Event object1, EventLog.Event object2) {
                  int o1 = object1.getTag();
                  int o2 = object2.getTag();
                  return (o1 < o2 ? -1 : (o1 == o2 ? 0 : 1));
              }
          });

          // Now run through the set and process each subset [per tag] separately.  Note that we
          // ensure due to sorting that the earliest events are earliest during processing.
          // A small inefficiency in the form of redundant object creation is tolerated here
          // to simplify the logic.
          int start = 0;
          int pos = 0;
          while (pos < selected.size()) {
              int tag = selected.get(pos).getTag();
              // A group is flushed at its last event: the end of the list, or before another tag.
              if (pos == selected.size() - 1 || selected.get(pos + 1).getTag() != tag) {
                  EventLogTags.Description tagDesc = mEventLogTags.get(tag);

                  List<EventLog.Event> tagOnlyEntries = selected.subList(start, pos + 1);

                  // Update the statistics.
                  updateColumnStats(tagDesc.mName, tagOnlyEntries);

                  // Save events to binary log for upload.
                  writeEvents(tagDesc.mName, startTime, endTime, tagOnlyEntries);

                  // Next event.
                  start = pos + 1;
              }
              pos++;
          }
    }

    /**
     * Add values found in list to statistics, including recurive walk of embedded lists.
     * @param colInfo
     * @param column
     * @param o
     */
    private int updateColumnStats(ArrayList<ColumnInfo> colInfo, int column, Object o) {
        if (o != null) {
          if (o instanceof Object[]) {
              Object[] list = (Object[])o;
              for (int i = 0; i < list.length; i++) {
                  // Nested lists are flattened, so column numbers count only leaf values, e.g.
                  // data (a, (b, c)) gives a=0, b=1, c=2. A null item leaves the column number
                  // unchanged.
                  column = updateColumnStats(colInfo, column, list[i]);
              }
          } else {
            // Index of the column with the given value
            int colIndex = colInfo.indexOf(new ColumnInfo(column));
            if (colIndex >= 0) {
              long value = 0;
              boolean keep = true;
              if (o instanceof String) {
                  try {
                      value = Long.valueOf((String)o);
                  } catch (NumberFormatException iae) {
                      // An unparseable string is dropped, but its column position is still
                      // counted.
                      keep = false;
                  }
              } else if (o instanceof Long) {
                  value = (Long)o;
              } else if (o instanceof Integer) {
                  value = ((Integer)o).intValue();
              } else {
                  Log.w(TAG, "Unknown object type for data: " + o);
                  keep = false;
              }
              // Only set value if tracked.
              if (keep) {
                  colInfo.get(colIndex).update(value);
              }
              column++;  // Note: only counting non-list columns
            } else {
              // Untracked columns still advance the counter so later values keep their positions.
              column++;
            }
          }
        }
        return column;
    }

    /**
     * Update the statistics for a bunch of entries for the same event type.
     * @param tag
     * @param selected
     */
    private void updateColumnStats(String tag, List<EventLog.Event> selected) {
        ArrayList<ColumnInfo> colInfo = mTokenColumnMap.get(tag);
        if (colInfo != null) {
          for (EventLog.Event e : selected) {
              updateColumnStats(colInfo, 0, e.getData());
          }
        }
    }

    /**
     * Save the selected events for later upload.  Returns the number of bytes written.
     * @param tag
     * @param startTime
     * @param endTime
     * @param selected
     */
    private int writeEvents(String tag, long startTime, long endTime, List<EventLog.Event> selected) {
        // An empty group returns 0 without creating or opening any file.
        if (selected.size() < 1) {
            return 0;
        }

        // Save it off, subject to file quota limits.
        int bytes = 0;
        FileOutputStream fos = null;
        FileOutputStream sfos = null;
        try {
            // Raw events are kept only for tags whose list contained "log". The returned byte
            // count covers only these raw bytes, not the stat record.
            if (mLogEnabled.contains(tag)) {
                // Append the raw data of the selected events to the event file.
                File f = new File(mDataDirectory.getAbsolutePath() + "/" + tag + EVENT_FILE_SUFFIX);
                fos = new FileOutputStream(f, true);
                for (EventLog.Event e : selected) {
                    byte[] tmp = e.getBytes();
                    if (tmp != null) {
                        // The length is checked before each event, so the event file stops growing
                        // once it reaches 10 KB, although the last event written may take it past
                        // that size.
                        if (f.length() < MAX_FILE_LENGTH) {
                            fos.write(tmp);
                            bytes += tmp.length;
                        }
                    }
                }
            }

            // Save off stat record details.
            ArrayList<ColumnInfo> colInfo = mTokenColumnMap.get(tag);
            if (colInfo != null) {

                File s = new File(mDataDirectory.getAbsolutePath() + "/" + tag + STAT_FILE_SUFFIX);

                // The quota is checked once per record, so a stat record is always written whole
                // or not at all.
                if (s.length() < MAX_FILE_LENGTH) {
                    // e.g. tag "foo" gives "aggregator:foo,start=1000,stop=2000" followed by each
                    // column's formatted text and a newline.
                    String recap = GSERVICES_PREFIX + tag + ",start=" + startTime + ",stop=" + endTime;
                    for (int i = 0; i < colInfo.size(); i++) {
                        recap += colInfo.get(i).getFormattedString();
                    }
                    recap += '\n';

                    // Write it.
                    sfos = new FileOutputStream(s, true);
                    sfos.write(recap.getBytes());
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't write to event/stat file:" + e);
        } finally {
            // Release resources
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (sfos != null) {
                try {
                    sfos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * Obtain set of event files available.
     * @return
     */
    public File[] getEventFiles() {
        File[] list = mDataDirectory.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String filename) {
                return filename.endsWith(EVENT_FILE_SUFFIX);
            }
        });
        return list;
    }

    /**
     * Obtain set of stat files available.
     * @return
     */
    public File[] getStatFiles() {
        File[] list = mDataDirectory.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String filename) {
                return filename.endsWith(STAT_FILE_SUFFIX);
            }
        });
        return list;
    }

    /**
     * Remove a file from the data directory in local storage.
     * @param f
     */
    public void remove(File f) {
        String fname = f.getAbsolutePath();
        // Only files under the data directory with an event or stat suffix are deleted; anything
        // else is logged and left alone.
        if (fname.startsWith(mDataDirectory.getAbsolutePath()) &&
                (fname.endsWith(EVENT_FILE_SUFFIX) || fname.endsWith(STAT_FILE_SUFFIX)) ) {
          if (! f.delete()) {
              Log.e(TAG, "Failed to remove file " + f.getAbsolutePath());
          }
        } else {
            Log.e(TAG, "File does not appear to be one of ours: " + fname);
        }
    }

    /**
     * Read an event file.
     * @param file Only files of the correct file type and that are within the local data directory
     * area are considered.
     * @return
     * @throws IOException
     */
    public ArrayList<EventLog.Event> readEvents(File file) throws IOException {
        ArrayList<EventLog.Event> list = new ArrayList<EventLog.Event>();

        // Files outside the data directory or without the event suffix are rejected with
        // IllegalArgumentException rather than read.
        if (file.getAbsolutePath().startsWith(mDataDirectory.getAbsolutePath()) &&
                file.getAbsolutePath().endsWith(EVENT_FILE_SUFFIX) ) {
            // Each entry is its header (hdr_size bytes, 20 when 0) and its payload (len bytes).
            byte[] bytes = Files.readAllBytes(file.toPath());
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
            for (int pos = 0, length; pos + 4 <= bytes.length; pos += length) {
                length = (buffer.getShort(pos) & 0xffff)
                        + Math.max(buffer.getShort(pos + 2) & 0xffff, 20);
                list.add(EventLog.Event.fromBytes(Arrays.copyOfRange(bytes, pos, pos + length)));
            }
            for (EventLog.Event e : list) {
              if (LOCAL_LOGV) Log.v(TAG, ">> EVENT ID" + e.getTag());
            }
            return list;
        } else {
            throw new IllegalArgumentException("Invalid event file: " + file.getAbsolutePath());
        }
    }

    /**
     * Read a stats file.
     * @param file
     * @return
     * @throws IOException
     */
    public ArrayList<String> readStats(File file) throws IOException {
        ArrayList<String> list = new ArrayList<String>();

        if (file.getAbsolutePath().startsWith(mDataDirectory.getAbsolutePath()) &&
                file.getAbsolutePath().endsWith(STAT_FILE_SUFFIX) ) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = null;
            try {
                do {
                    line = reader.readLine();
                    if (line != null) {
                        list.add(line);
                    }
                } while (line != null);
            } finally {
                reader.close();
            }
            return list;
        } else {
            throw new IllegalArgumentException("Invalid stat file: " + file.getAbsolutePath());
        }
    }

    /**
     * Delete event and stat files in data directory that are older than CUTOFF_TIME,
     * or all of them if deleteAll is set.
     */
    public void cleanup(boolean deleteAll) {
        synchronized(sLock) {
            // e.g. at now = 100,000,000 ms the cutoff is 13,600,000 ms, so files last modified
            // more than 24 hours ago are removed.
            long cutoff = System.currentTimeMillis() - CUTOFF_TIME;
            File[] list = mDataDirectory.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String filename) {
                    return filename.endsWith(EVENT_FILE_SUFFIX) ||  filename.endsWith(STAT_FILE_SUFFIX);
                }
            });
            for (File f : list) {
                // Deletion is attempted only for files that qualify; a failure is logged and the
                // loop continues.
                if ((deleteAll || f.lastModified() < cutoff) && ! f.delete()) {
                    Log.w(TAG, "Failed to delete file '" + f.getAbsolutePath());
                }
            }
        }
    }
}
