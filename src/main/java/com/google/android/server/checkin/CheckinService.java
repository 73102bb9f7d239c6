/*
 * Collects device diagnostics into the Checkin content provider and sends them to a server as
 * JSON, then applies what the reply asks for. onCreate registers broadcast receivers and publishes
 * a binder. A CHECKIN broadcast, from the repeating alarm or a remote intent, starts a
 * CheckinThread. That thread runs performCheckin: it stores tombstones, event-log entries, stats,
 * dumpsys output, aggregator files and cpufreq data as provider rows, sends one or more requests,
 * and uploads crashes. handleReply sets the clock, prunes what was sent and rewrites Gservices
 * settings. scheduleCheckin ties the alarm to the connectivity state kept by ConnectivityReceiver,
 * and a binder call also answers parental-control queries.
 */
package com.google.android.server.checkin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.FileUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.ICheckinService;
import android.os.IParentalControlCallback;
import android.os.NetStat;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Checkin;
import android.provider.Settings;
import android.server.data.CrashData;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.EventLog;
import android.util.EventLog.Event;
import android.util.EventLogTags;
import android.util.Log;

import com.android.internal.os.RecoverySystem;
import com.google.android.net.GoogleHttpClient;
import com.google.android.net.ParentalControlState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached by other processes through ServiceManager under the name checkin, and through onBind,
 * which returns the same stub. Checkins, override updates and Gservices rewrites take the monitor
 * of this instance, so they never interleave.
 */
public class CheckinService extends Service {
    private static final String TAG = "CheckinService";
    /**
     * Passed to the HTTP client at construction, so every request this service makes carries it.
     */
    private static final String USER_AGENT = "Android-Checkin/1.0";
    /**
     * Used only by doFetchTime, after the HTTPS checkin fails with an SSL error; being plain HTTP,
     * it does not depend on that failing exchange.
     */
    private static final String TIME_FETCH_URL = "http://android.clients.google.com/checkin";
    /**
     * Each stored crash is posted here separately, and its row is deleted only after an OK status.
     */
    private static final String CRASH_URL = "http://android.clients.google.com/crash";
    private static final String CHECKIN_URL = "https://android.clients.google.com/checkin";

    /**
     * Upper limits handed to formatRequest for the events and event data in one request. When
     * sentEventOverflow says a request reached them, performCheckin builds another from what is
     * left.
     */
    private static final int MAX_EVENTS = 100;
    private static final int MAX_EVENTDATA = 50000;
    /**
     * Caps the send loop in performCheckin, so one checkin makes at most this many requests even
     * if every one overflows.
     */
    private static final int MAX_REQUESTS = 10;

    /**
     * Broadcast action that makes AggregationReceiver run Aggregator.doAggregation on a new
     * thread, unless storage is low.
     */
    private static final String ACTION_AGGREGATE = "android.server.checkin.AGGREGATE";

    private static final boolean LOCAL_LOGV = false;

    /**
     * Written by addBootEvents with the current wall time. As an ro. property it can be set only
     * once per boot, so a nonzero value at service start means the runtime restarted without a
     * reboot.
     */
    private static final String RUNTIME_STARTED_PROPERTY = "ro.runtime.started";
    /**
     * When this boolean property is true, CheckinReceiver ignores every trigger, including remote
     * ones.
     */
    private static final String CHECKIN_DISABLED_PROPERTY = "ro.config.nocheckin";

    /**
     * Default gap between timed checkins. A Gservices value in seconds replaces it, clamped to
     * between CHECKIN_INTERVAL_MIN (600,000 ms, ten minutes) and CHECKIN_INTERVAL_MAX. Zero or a
     * negative value turns the alarm off.
     */
    private static final long CHECKIN_INTERVAL = 2 * AlarmManager.INTERVAL_HOUR;
    private static final long CHECKIN_INTERVAL_MAX = 2 * AlarmManager.INTERVAL_DAY;
    private static final long CHECKIN_INTERVAL_MIN = 600000L;

    /**
     * maybeSetTime changes the clock only when the server time differs from local time by more
     * than this week-long gap and is later than MIN_TIME_SET.
     */
    private static final long MIN_TIME_DIFF = AlarmManager.INTERVAL_DAY * 7;
    private static final long MIN_TIME_SET = 1214895600000L; // 2008-07-01 07:00:00 GMT

    /**
     * Number of kilobytes read from the end of last_kmsg when Gservices has no last_kmsg_kb value;
     * 7 gives the last 7,168 bytes.
     */
    private static final int DEFAULT_LAST_KMSG_KB = 7;

    /**
     * Byte limits for readTextFile calls. A positive limit keeps the head of a file, a negative
     * one keeps the tail.
     */
    private static final int TOMBSTONES_MAX_LENGTH = 8192;
    private static final int CPUFREQ_STATS_MAX = 1024;
    private static final int KERNEL_VERSION_MAX = 256;
    private static final int APANIC_CONSOLE_MAX_LENGTH = 50 * 1024;
    /**
     * When apanic_threads is larger than APANIC_CONSOLE_MAX_LENGTH, the head and tail limits
     * together give 45 KB + 5 KB, the same 50 KB budget as the console log.
     */
    private static final int APANIC_THREADS_HEAD_LENGTH = 45 * 1024;
    private static final int APANIC_THREADS_TAIL_LENGTH = 5 * 1024;
    private static final int DUMPSYS_MAX_LENGTH = 24 * 1024;

    /**
     * Every file found here is logged as a SYSTEM_TOMBSTONE event and then deleted.
     */
    private static final File TOMBSTONES_PATH = new File("/data/tombstones");

    private static final File KERNEL_VERSION_PATH = new File("/proc/version");
    private static final File LAST_KMSG_PATH = new File("/proc/last_kmsg");
    private static final File APANIC_CONSOLE_PATH = new File("/data/dontpanic/apanic_console");
    private static final File APANIC_THREADS_PATH = new File("/data/dontpanic/apanic_threads");
    private static final File CPUFREQ_STATS_PATH = new File(
            "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");

    /**
     * addDumpsysLogs writes each service's dump to <service>.dump under this directory and deletes
     * the file after reading it.
     */
    private static final String DUMPSYS_DATA_PATH = "/data/system/";

    /**
     * updateGservices reads these by position: column 0 is the row id used for deletes, column 1
     * the key name.
     */
    private static final String[] GSERVICES_QUERY_PROJECTION = new String[] {
            Settings.Gservices._ID, Settings.Gservices.NAME
    };

    /**
     * Event-log tag that addKernelEvents writes as a boundary marker, with the current time as its
     * data. It also takes the place of tag names that can't be resolved.
     */
    private static final int EVENT_LOG_SENTINEL = 40000;

    /**
     * Shared by the checkin, crash upload, time fetch and parental-control requests.
     * BlockedRequestException from it is handled apart from other failures.
     */
    private GoogleHttpClient mHttpClient;

    private ContentResolver mContentResolver;
    /**
     * Created in onCreate, so posted work such as reportCrashAsync runs on the thread that created
     * the service rather than on a binder thread.
     */
    private Handler mHandler;
    private EventLogTags mEventTags;
    private AlarmManager mAlarmManager;
    /**
     * Stays null if its constructor threw in onCreate. addAggregatorLogs checks for that, and
     * AggregationReceiver is then never registered.
     */
    private Aggregator mAggregator;
    /**
     * Set false by a storage-low broadcast and true again by storage-OK. While false,
     * ACTION_AGGREGATE broadcasts are ignored.
     */
    private boolean mAggregatorEnabled = true;

    /**
     * Baselines for the deltas reported by updateClockStats and updateNetworkStats. Each call
     * reports the change since the previous call, then moves the baseline.
     */
    private long mLastRealtime = android.os.SystemClock.elapsedRealtime();
    private long mLastUptime = android.os.SystemClock.uptimeMillis();
    private long mLastRxBytes, mLastRxPackets, mLastTxBytes, mLastTxPackets;

    /**
     * Starts false, so no alarm is set until the first CONNECTED broadcast arrives. Only
     * ConnectivityReceiver changes it.
     */
    private boolean mNetworkConnected = false;
    /**
     * Sent in every request. Once connected it has the form "mobile-roaming" or
     * "notmobile-notroaming", from the network type and the telephony roaming flag.
     */
    private String mNetworkRoaming = "unknown";

    /**
     * False until updateParentalControlStatus stores a result in this process. That forces a
     * network lookup on the first parental-control query after start, whatever the stored
     * timestamp says.
     */
    private boolean mParentalControlUpdated = false;

    @Override
    public void onCreate() {
        mHandler = new Handler();

        mContentResolver = getContentResolver();
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Takes the mobile counters now, so the first updateNetworkStats reports only traffic
        // since the service started, not since boot.
        mLastRxBytes = NetStat.getMobileRxBytes();
        mLastRxPackets = NetStat.getMobileRxPkts();
        mLastTxBytes = NetStat.getMobileTxBytes();
        mLastTxPackets = NetStat.getMobileTxPkts();

        try {
            // On failure mEventTags stays null; addKernelEvents checks for that and does nothing.
            mEventTags = new EventLogTags();
        } catch (IOException e) {
            Log.e(TAG, "Can't read event tags", e);
            mEventTags = null;
        }

        mHttpClient = new GoogleHttpClient(mContentResolver, USER_AGENT, false);

        // Runs once per service creation, before any receiver is registered, so boot events are
        // stored before a checkin can start.
        addBootEvents();

        CheckinReceiver checkinReceiver = new CheckinReceiver();
        // Receives the alarm broadcast built by scheduleCheckin and any other CHECKIN broadcast.
        // The same receiver instance also handles the remote form below.
        registerReceiver(checkinReceiver, new IntentFilter("android.server.checkin.CHECKIN"));
        IntentFilter remoteIntentFilter = new IntentFilter();
        remoteIntentFilter.addCategory("android.server.checkin.CHECKIN");
        remoteIntentFilter.addAction("android.intent.action.REMOTE_INTENT");
        // Remote checkin triggers come as REMOTE_INTENT with the CHECKIN category, and only from
        // senders holding the data-message broadcast permission; CheckinReceiver checks a further
        // extra on them.
        registerReceiver(checkinReceiver, remoteIntentFilter,
                "com.google.android.permission.BROADCAST_DATA_MESSAGE", null);

        try {
            // The aggregator keeps its files under this app's files directory. If construction
            // throws, the aggregation receiver is left unregistered.
            mAggregator = new Aggregator(getFilesDir().getAbsolutePath());
            AggregationReceiver aggregationReceiver = new AggregationReceiver();
            IntentFilter aggregationFilter = new IntentFilter();
            aggregationFilter.addAction(ACTION_AGGREGATE);
            aggregationFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
            aggregationFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
            registerReceiver(aggregationReceiver, aggregationFilter);
        } catch (IOException e) {
            Log.e(TAG, "Failed to create aggregator " + e);
        }

        TimeChangedReceiver timeChangedReceiver = new TimeChangedReceiver();
        registerReceiver(timeChangedReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));

        ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        // Listen for GService override broadcasts
        GservicesOverrideReceiver gservicesOverrideReceiver = new GservicesOverrideReceiver();
        // Only senders holding WRITE_GSERVICES can deliver local setting overrides.
        registerReceiver(gservicesOverrideReceiver, new IntentFilter(
                "com.google.gservices.intent.action.GSERVICES_OVERRIDE"),
                android.Manifest.permission.WRITE_GSERVICES, null);

        // Create a state dumper.
        new DumpStateReceiver(CheckinService.this);

        // Makes the stub reachable by name for system callers that don't bind to the service.
        ServiceManager.addService("checkin", mBinderInterface);
    }

    private final ICheckinService.Stub mBinderInterface = new ICheckinService.Stub() {
        // Runs a full checkin on the calling binder thread and blocks until it ends, then
        // reschedules the alarm. Any failure reaches the caller wrapped in IllegalStateException,
        // and the alarm is then not rescheduled.
        public boolean checkin() {
            try {
                // Clear caller's identity.
                Binder.clearCallingIdentity();

                // With the caller's identity cleared, provider writes and network calls are made
                // as this process rather than as the caller.
                performCheckin();
                scheduleCheckin();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Checkin failed: " + e);
                throw new IllegalStateException(e);
            }
        }

        // Does the check and the report on the calling thread, so the caller waits for the
        // provider insert.
        public void reportCrashSync(byte[] crashInfo) {
            reportCrashInternal(Binder.getCallingUid(), crashInfo);
        }

        public void reportCrashAsync(final byte[] crashInfo) {
            // The uid is read here, during the incoming call, because the posted Runnable runs
            // later on the handler thread, where the caller's identity is no longer available.
            final int uid = Binder.getCallingUid();
            mHandler.post(new Runnable() {
                public void run() {
                    reportCrashInternal(uid, crashInfo);
                }
            });
        }

        // A crash is reported only if no package sharing the uid is a non-system app. One
        // non-system package drops it. Names that can't be found are logged and skipped, and a uid
        // with no packages at all is still reported.
        private void reportCrashInternal(int uid, byte[] crashInfo) {
            PackageManager pm = getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);
            for (int i = 0; packages != null && i < packages.length; i++) {
                try {
                    PackageInfo pkg = pm.getPackageInfo(packages[i], 0);
                    ApplicationInfo app = pkg.applicationInfo;
                    if (app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        // Crashes of non-system apps are not reported.
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "Can't find package " + packages[i]);
                }
            }
            Checkin.reportCrash(mContentResolver, crashInfo);
        }

        // Without MASTER_CLEAR the call only logs and returns, and the caller gets no error. With
        // it, the device reboots into a wipe unless rebootAndWipe throws IOException, which is
        // logged.
        public void masterClear() {
            if (checkCallingOrSelfPermission(android.Manifest.permission.MASTER_CLEAR)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Permission Denial: can't invoke masterClear from pid="
                        + Binder.getCallingPid() + ", uid=" + Binder.getCallingUid());
                return;
            } else {
                try {
                    RecoverySystem.rebootAndWipe();
                } catch (IOException e) {
                    Log.e(TAG, "Reboot for masterClear() failed", e);
                }
            }
        }

        // Starts a new thread for each request so the binder call returns at once. The answer
        // comes back later through the callback.
        public void getParentalControlState(IParentalControlCallback p, String requestingApp) {
            new Thread(new ParentalControlRunnable(p, requestingApp)).start();
        }

        // Forwards to the service's dump, which checks the DUMP permission itself.
        public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
            CheckinService.this.dump(fd, pw, args);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinderInterface;
    }

    /**
     * Posts each stored crash to CRASH_URL in turn. A row is deleted only after the server answers
     * OK. The first non-OK status throws HttpException, which stops the loop and leaves that row
     * and later ones for the next checkin.
     */
    private void uploadCrashes() throws IOException, HttpException {
        Cursor c = mContentResolver.query(Checkin.Crashes.CONTENT_URI, null, null, null, null);
        // Every uploaded crash is tagged with the hex android ID; without a parseable ID this is
        // "aid:0".
        String android_id = "aid:" + Long.toHexString(getAndroidId());
        try {
            int colIndex = c.getColumnIndex("_id");
            int dataIndex = c.getColumnIndex("data");
            int logsIndex = c.getColumnIndex("logs");
            while (c.moveToNext()) {
                long rowIndex = c.getLong(colIndex);
                String data = c.getString(dataIndex);
                String logs = c.getString(logsIndex);
                // The row's values are copied out before the cursor is deactivated, so the long
                // upload below holds no cursor resources.
                c.deactivate();
                // The stored data column is Base64 text of a serialized CrashData, decoded back
                // into an object here.
                CrashData crashData = new CrashData(new DataInputStream(new ByteArrayInputStream(
                        Base64.decodeBase64(data.getBytes()))));
                byte[] gzippedLogs = null;
                if (logs != null) {
                    // Compress the logs before uploading.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Logs are gzipped in memory; os.close() must come before toByteArray so the
                    // gzip trailer is flushed into baos.
                    OutputStream os = new GZIPOutputStream(baos);
                    os.write(logs.getBytes());
                    os.close();
                    gzippedLogs = baos.toByteArray();
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // The upload keeps the activity, build and throwable data from the stored report,
                // but replaces its identity with android_id and adds the compressed logs.
                new CrashData(android_id, crashData.getActivity(), crashData.getBuildData(),
                        crashData.getThrowableData(), gzippedLogs).write(dos);

                HttpPost post;
                HttpResponse response;

                post = new HttpPost(CRASH_URL);
                post.setEntity(new ByteArrayEntity(baos.toByteArray()));
                response = mHttpClient.execute(post);

                StatusLine status = response.getStatusLine();
                HttpEntity entity = response.getEntity();
                // The response body is consumed even though it is unused, which frees the
                // connection before the next crash is posted.
                if (entity != null) {
                    entity.consumeContent();
                }
                if (status.getStatusCode() != HttpStatus.SC_OK) {
                    throw new HttpException(status.toString());
                }
                // The crash has been successfully uploaded, delete it.
                mContentResolver.delete(ContentUris.withAppendedId(
                        Checkin.Crashes.CONTENT_URI, rowIndex), null, null);
                // Refreshes the cursor after the delete so later iterations see the remaining
                // rows.
                c.requery();
            }
        } finally {
            c.close();
        }
    }


    /**
     * Needs the DUMP permission. Prints the pending events oldest first, stats sorted by tag, the
     * crash count and the provisioning digest.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        if (checkCallingOrSelfPermission(android.Manifest.permission.DUMP)
                != PackageManager.PERMISSION_GRANTED) {
            writer.println("Permission Denial: can't dump CheckinService from pid="
                    + Binder.getCallingPid() + ", uid=" + Binder.getCallingUid());
            return;
        }

        Cursor c = mContentResolver.query(Checkin.Events.CONTENT_URI,
                new String[] { Checkin.Events.DATE, Checkin.Events.TAG, Checkin.Events.VALUE },
                null, null, "date");
        if (c == null) {
            writer.println("Error reading events!");
        } else {
            writer.println();
            writer.println(c.getCount() + " events logged");
            while (c.moveToNext()) {
                writer.println("  "
                    + DateFormat.format("yyyy-MM-dd kk:mm:ss ", c.getLong(0))
                    + c.getString(1)
                    + " "
                    + c.getString(2));
            }
            c.close();
        }

        c = mContentResolver.query(Checkin.Stats.CONTENT_URI,
                new String[] { Checkin.Stats.TAG, Checkin.Stats.COUNT, Checkin.Stats.SUM }, null,
                null, "tag");
        if (c == null) {
            writer.println("Error reading stats!");
        } else {
            writer.println();
            writer.println(c.getCount() + " stats pending");
            while (c.moveToNext()) {
                String line = "  " + c.getString(0) + ":";
                // Zero parts are left out, so a stat with count 3 and sum 0.0 prints as "  tag:
                // count=3".
                if (c.getInt(1) > 0) line += " count=" + c.getInt(1);
                if (c.getDouble(2) != 0.0) line += " sum=" + c.getDouble(2);
                writer.println(line);
            }
            c.close();
        }

        c = mContentResolver.query(Checkin.Crashes.CONTENT_URI, null, null, null, null);
        if (c == null) {
            writer.println("Error reading crashes!");
        } else {
            writer.println();
            writer.println(c.getCount() + " crashes reported");
            c.close();
        }

        String provisioningDigest = getProvisioningDigest();
        writer.println();
        writer.println("The digest of latest provisioning update: " + provisioningDigest);
    }

    /**
     * Reads the secure android ID as hex, so "1a" gives 26. A missing or malformed value gives 0.
     */
    private long getAndroidId() {
        long rv;
        try {
            String androidId = Settings.Secure.getString(mContentResolver, Settings.Secure.ANDROID_ID);
            rv = (androidId == null) ? 0 : Long.parseLong(androidId, 16);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Malformed android ID", e);
            rv = 0;
        }
        return rv;
    }

    /**
     * Returns the stored logging_id2 if it parses as hex. Otherwise it makes a new random value
     * and stores it, overwriting a malformed one. Negative values are stored with a minus sign,
     * such as "-ff" for -255, which Long.parseLong with radix 16 reads back unchanged.
     */
    private long getLoggingId() {
        long rv;
        try {
            String newLoggingId = Settings.Secure.getString(mContentResolver, "logging_id2");
            if (newLoggingId != null) {
                rv = Long.parseLong(newLoggingId, 16);
                return rv;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Malformed logging ID", e);
        }
        SecureRandom sr = new SecureRandom();
        // The new seed mixes the serial number, the current time and a random long, and a fresh
        // SecureRandom seeded with those bytes gives the ID.
        String base = SystemProperties.get("ro.serialno", "")
                + System.currentTimeMillis() + sr.nextLong();
        SecureRandom r = new SecureRandom(base.getBytes());
        rv = r.nextLong();
        Settings.Secure.putString(mContentResolver, "logging_id2",
                Long.toString(rv, 16));
        // The older logging_id key is filled only when it is absent, so an existing value there is
        // kept.
        if (Settings.Secure.getString(mContentResolver, "logging_id") == null) {
            // Set the old logging ID to the same value.
            Settings.Secure.putString(mContentResolver, "logging_id",
                    Long.toString(rv, 16));
        }
        return rv;
    }

    /**
     * Never returns null, so request building and dump always get a string; an unset digest
     * becomes "".
     */
    private String getProvisioningDigest() {
        String digest = Settings.Gservices.getString(mContentResolver, "digest");
        return digest != null ? digest : "";
    }

    /**
     * After a runtime restart only SYSTEM_RESTART is logged. On the first start of a boot,
     * SYSTEM_BOOT is logged, followed by the last kernel log, panic console and panic threads
     * (each with the kernel version prepended) and the recovery log.
     */
    private void addBootEvents() {
        long runtimeStart = SystemProperties.getLong(RUNTIME_STARTED_PROPERTY, 0);

        if (0 != runtimeStart) {
            Checkin.logEvent(mContentResolver, Checkin.Events.Tag.SYSTEM_RESTART, null);
        } else {
            SystemProperties.set(RUNTIME_STARTED_PROPERTY, Long.toString(System
                    .currentTimeMillis()));
            Checkin.logEvent(mContentResolver, Checkin.Events.Tag.SYSTEM_BOOT, null);

            try {
                // If /proc/version can't be opened, FileNotFoundException skips all three kernel
                // logs below, but the recovery log step still runs.
                String version = FileUtils.readTextFile(KERNEL_VERSION_PATH, KERNEL_VERSION_MAX,
                        " ...\n");
                // One FileStatus is reused. Each getModificationTime call overwrites mtime and
                // size before they are read, so each check works on its own file.
                FileStatus kmsgStatus = new FileStatus();
                // A file is logged only when its modification time, in seconds, is later than the
                // one saved in the secure setting. The same file is therefore sent once, even
                // across later boots.
                if (getModificationTime(LAST_KMSG_PATH, kmsgStatus) > Settings.Secure
                        .getLong(mContentResolver, "checkin_kmsg_time", 0)) {
                    int kmsgMaxKb = Settings.Gservices.getInt(mContentResolver,
                            "last_kmsg_kb", DEFAULT_LAST_KMSG_KB);
                    String kmsg = version + "\n"
                            + FileUtils.readTextFile(LAST_KMSG_PATH, -kmsgMaxKb * 1024, "...\n");
                    Checkin.logEvent(mContentResolver, Checkin.Events.Tag.SYSTEM_LAST_KMSG, kmsg);
                    // Saves the mtime just read, so next boot this file counts as new only if it
                    // changed.
                    Settings.Secure.putLong(mContentResolver,
                            "checkin_kmsg_time", kmsgStatus.mtime);
                }

                if (getModificationTime(APANIC_CONSOLE_PATH, kmsgStatus) > Settings.Secure
                        .getLong(mContentResolver, "checkin_apanic_console_time", 0)) {
                    String apanicConsole = version
                            + "\n"
                            + FileUtils.readTextFile(APANIC_CONSOLE_PATH, -APANIC_CONSOLE_MAX_LENGTH,
                                    "...\n");
                    Checkin.logEvent(mContentResolver, Checkin.Events.Tag.APANIC_CONSOLE,
                            apanicConsole);
                    Settings.Secure.putLong(mContentResolver,
                            "checkin_apanic_console_time", kmsgStatus.mtime);
                }

                if (getModificationTime(APANIC_THREADS_PATH, kmsgStatus) > Settings.Secure
                        .getLong(mContentResolver, "checkin_apanic_thread_time", 0)) {
                    String apanicThreads;

                    // The size here is that of apanic_threads, set by the check just above. For an
                    // 80,000-byte file, the first 46,080 bytes, a marker line with the full size
                    // and the last 5,120 bytes are logged.
                    if (kmsgStatus.size > APANIC_CONSOLE_MAX_LENGTH) {
                        apanicThreads = FileUtils.readTextFile(APANIC_THREADS_PATH,
                                APANIC_THREADS_HEAD_LENGTH, "...\n")
                                + "<< apanic_threads ("
                                + kmsgStatus.size
                                + "b) - tail below >>\n"
                                + FileUtils.readTextFile(APANIC_THREADS_PATH,
                                        -APANIC_THREADS_TAIL_LENGTH, "...\n");
                    } else {
                        apanicThreads = FileUtils.readTextFile(APANIC_THREADS_PATH,
                                APANIC_CONSOLE_MAX_LENGTH, "...\n");
                    }
                    Checkin.logEvent(mContentResolver, Checkin.Events.Tag.APANIC_THREADS, version
                            + "\n" + apanicThreads);
                    Settings.Secure.putLong(mContentResolver,
                            "checkin_apanic_thread_time", kmsgStatus.mtime);
                }
            } catch (java.io.FileNotFoundException e) {
                Log.w(TAG, "No saved kernel log file.", e);
            } catch (Exception e) {
                Log.e(TAG, "Can't log boot events", e);
            }
            try {
                // A recovery log is stored only when it is non-null and non-empty. Errors here are
                // logged without affecting the boot events already written.
                String log = RecoverySystem.handleAftermath();
                if (log != null && log.length() > 0) {
                    Checkin.logEvent(mContentResolver, Checkin.Events.Tag.SYSTEM_RECOVERY_LOG,
                            log);
                }
            } catch (Exception e) {
                Log.e(TAG, "Can't log recovery events", e);
            }
        }
    }

    /** What getModificationTime reads of a file: its modification time in seconds, its size. */
    static class FileStatus {
        long mtime;
        long size;
    }

    /**
     * Fills status even for a missing file, where File returns 0 for both time and length. In that
     * case it returns -1, which is never above a saved time of 0 or more, so missing files are not
     * logged.
     */
    static long getModificationTime(File file, FileStatus status) {
        status.mtime = file.lastModified() / 1000;
        status.size = file.length();
        return file.exists() ? status.mtime : -1;
    }

    /**
     * Each tombstone becomes an event dated by the file's modification time, holding at most its
     * first 8,192 bytes. The file is deleted in finally, even when reading failed, so a file that
     * can't be read is not retried on later checkins. A missing directory gives a null list and
     * nothing happens.
     */
    private void addTombstoneEvents() {
        String[] files = TOMBSTONES_PATH.list();
        for (int i = 0; files != null && i < files.length; i++) {
            File f = new File(TOMBSTONES_PATH, files[i]);
            try {
                Log.i(TAG, "Found tombstone: " + f);
                ContentValues values = new ContentValues();
                values.put(Checkin.Events.TAG, Checkin.Events.Tag.SYSTEM_TOMBSTONE.toString());
                values.put(Checkin.Events.DATE, f.lastModified());
                values.put(Checkin.Events.VALUE, FileUtils.readTextFile(f, TOMBSTONES_MAX_LENGTH, "\n...\n"));
                mContentResolver.insert(Checkin.Events.CONTENT_URI, values);
            } catch (IOException e) {
                Log.e(TAG, "Error reading tombstone: " + f, e);
            } finally {
                f.delete();
            }
        }
    }

    /**
     * Writes event data as JSON text, recursing into arrays. For example, Object[]{1, "a", null}
     * becomes [1,"a",null]. Numbers are written bare, and anything else is quoted through its
     * toString.
     */
    private void formatKernelEvent(Object data, StringBuilder output) throws JSONException {
        if (data == null) {
            output.append("null");
        } else if (data instanceof Object[]) {
            Object[] list = (Object[]) data;
            output.append("[");
            for (int ix = 0; ix < list.length; ix++) {
                if (ix > 0) output.append(",");
                formatKernelEvent(list[ix], output);
            }
            output.append("]");
        } else if (data instanceof Number) {
            output.append(data.toString());
        } else {
            output.append(JSONObject.quote(data.toString()));
        }
    }

    /**
     * Dumps each service named in the comma-separated Gservices list checkin_dumpsys_list with the
     * --checkin argument. A non-empty checkin_package_list is also passed through --packages. Up
     * to 24 KB of each dump is stored as a "dumpsys:<service>" event dated when the dump began.
     * Unknown services are only logged.
     */
    private void addDumpsysLogs() {
        String dumpsysList = Settings.Gservices.getString(mContentResolver,
                "checkin_dumpsys_list");
        if (dumpsysList != null) {
            String[] services = dumpsysList.split(",");
            String checkinOpt = Settings.Gservices.getString(mContentResolver,
                    "checkin_package_list");
            String[] args;
            if (checkinOpt != null && checkinOpt.length() > 0) {
                args = new String[] {"--checkin", "--packages", checkinOpt};
            } else {
                args = new String[] {"--checkin"};
            }

            // One buffer is shared by all services; only the bytesRead prefix of it is used each
            // time, so leftovers from a longer earlier dump are never stored.
            byte[] buffer = new byte[DUMPSYS_MAX_LENGTH];
            for (String service : services) {
                IBinder binder = ServiceManager.getService(service);
                if (binder != null) {
                    File dumpFile = null;
                    FileOutputStream output = null;
                    long dumpStartTime = 0;
                    try {
                        dumpStartTime = System.currentTimeMillis();
                        dumpFile = new File(DUMPSYS_DATA_PATH + service + ".dump");
                        output = new FileOutputStream(dumpFile);
                        binder.dump(output.getFD(), args);
                        // The file is synced after the dump so its length and contents can be read
                        // back through a separate stream.
                        output.getFD().sync();
                        int bytesRead = 0;
                        // For a 30,000-byte dump file this is 24,576, so only the start of a long
                        // dump is kept.
                        int dumpLength = (int)Math.min(dumpFile.length(), DUMPSYS_MAX_LENGTH);
                        FileInputStream input = new FileInputStream(dumpFile);
                        try {
                            bytesRead = input.read(buffer, 0, dumpLength);
                        } finally {
                            input.close();
                        }
                        // An empty dump adds no event, but its temporary file is still removed
                        // below.
                        if (bytesRead > 0) {
                            ContentValues values = new ContentValues();
                            values.put(Checkin.Events.TAG, "dumpsys:" + service);
                            values.put(Checkin.Events.DATE, dumpStartTime);
                            values.put(Checkin.Events.VALUE, new String(buffer, 0, bytesRead));
                            mContentResolver.insert(Checkin.Events.CONTENT_URI, values);
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "failed to dump service '" + service + "':" + e);
                    } catch (IOException e) {
                        Log.e(TAG, "failed to write dumpsys file:" + e);
                    } finally {
                        // make sure we clean up
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException e) {
                                Log.e(TAG, "failed to close dumpsys output stream");
                            }
                        }
                        if (dumpFile != null && !dumpFile.delete()) {
                            Log.e(TAG, "failed to delete temporary dumpsys file: "
                                    + dumpFile.getAbsolutePath());
                        }
                    }
                } else {
                    Log.w(TAG, "can't dumpsys unknown service: " + service);
                }
            }
        }
    }

    /**
     * Turns the aggregator's event files and stat files into event rows and adds them all in one
     * bulkInsert at the end. Each file is removed only after all of it was read. A file that fails
     * with IOException stays for the next checkin.
     */
    private void addAggregatorLogs() {
        if (mAggregator == null) {
            Log.e(TAG, "Aggregator was null. Not adding logs.");
            return;
        }

        ArrayList<ContentValues> list = new ArrayList<ContentValues>();
        for (File eventFile : mAggregator.getEventFiles()) {
            try {
                ArrayList<Event> events = mAggregator.readEvents(eventFile);
                for (Event event : events) {
                    ContentValues values = new ContentValues();
                    values.put(Checkin.Events.TAG, mEventTags.get(event.getTag()).mName);
                    // Event times are in nanoseconds; dividing by 1,000,000 gives the milliseconds
                    // used in the DATE column.
                    values.put(Checkin.Events.DATE, event.getTimeNanos() / 1000000);
                    Object data = event.getData();
                    if (data != null) {
                        try {
                            StringBuilder output = new StringBuilder();
                            formatKernelEvent(data, output);
                            values.put(Checkin.Events.VALUE, output.toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    list.add(values);
                }
                mAggregator.remove(eventFile);
            } catch (IOException e) {
                Log.e(TAG, "Failed to read events from file: " + eventFile.getAbsolutePath()
                        + e);
            }
        }

        for (File statFile : mAggregator.getStatFiles()) {
            try {
                for (String line : mAggregator.readStats(statFile)) {
                    if (!TextUtils.isEmpty(line)) {
                        ContentValues values = new ContentValues();
                        String startMsString = "start=";
                        long startTime = 0;
                        // Reads the start time from a "start=<ms>," field that is not at the start
                        // of the line. For "foo,start=1234,count=3" the tag is "foo" and the date
                        // 1234. If the field is missing, has no comma after it or doesn't parse,
                        // the current time is used.
                        int startIndex = line.indexOf(startMsString);
                        if (startIndex > 0) {
                            try {
                                String startTimeStr =
                                        line.substring(startIndex + startMsString.length());
                                startTime = Long.valueOf(
                                        startTimeStr.substring(0, startTimeStr.indexOf(',')));
                            } catch  (NumberFormatException e) {
                                Log.w(TAG, "couldn't read start time from stat string");
                            } catch (IndexOutOfBoundsException e) {
                                Log.w(TAG, "couldn't parse stat string");
                            }
                        }

                        if (startTime == 0) {
                            startTime = System.currentTimeMillis();
                        }

                        // The tag is the text before the first comma, so every non-empty stat line
                        // is expected to contain one.
                        String statTag = line.substring(0, line.indexOf(','));
                        values.put(Checkin.Events.TAG, statTag);
                        values.put(Checkin.Events.DATE, startTime);
                        try {
                            StringBuilder output = new StringBuilder();
                            // The whole stat line, tag included, is stored as one quoted JSON
                            // string.
                            formatKernelEvent(line, output);
                            values.put(Checkin.Events.VALUE, output.toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        list.add(values);
                    }
                }
                mAggregator.remove(statFile);
            } catch (IOException e) {
                Log.e(TAG, "Failed to stats events from file: "
                        + statFile.getAbsolutePath() + e);
            }
        }

        // Done once after both loops, so all rows from this pass reach the provider together; with
        // no files the array is empty.
        mContentResolver.bulkInsert(Checkin.Events.CONTENT_URI, list.toArray(new ContentValues[0]));
    }


    /**
     * Copies selected event-log entries into the provider, namely those written since the previous
     * checkin's marker. The tag names come from the comma-separated Gservices list checkin_events.
     * It returns without writing a marker when the tag table failed to load or the list is empty.
     */
    private void addKernelEvents() {
        String eventList = Settings.Gservices.getString(mContentResolver,
                "checkin_events");
        if (mEventTags == null || eventList == null || eventList.length() == 0) {
            return;
        }

        String[] events = eventList.split(",");
        int[] tags = new int[events.length + 1];
        // The last slot always holds the sentinel, so the marker written below, and earlier
        // markers, are read back even when every name resolves.
        tags[events.length] = EVENT_LOG_SENTINEL;
        for (int ix = 0; ix < events.length; ix++) {
            EventLogTags.Description item = mEventTags.get(events[ix]);
            if (item != null) {
                tags[ix] = item.mTag;
            } else {
                Log.w(TAG, "Unknown kernel event tag: " + events[ix]);
                tags[ix] = EVENT_LOG_SENTINEL;
            }
        }

        try {
            // Write a marker at the end of the current log
            long now = System.currentTimeMillis();
            // The current time is the marker's data, which lets the loop below tell this marker
            // apart from those written by earlier checkins.
            EventLog.writeEvent(EVENT_LOG_SENTINEL, now);

            ArrayList<Event> log = new ArrayList<Event>();
            EventLog.readEvents(tags, log);

            // Collect the events written before the marker.
            ArrayList<ContentValues> list = new ArrayList<ContentValues>();
            // Entries after the last older marker and before this marker are kept. For a log of A,
            // marker(earlier), B, C, marker(now), the list is cleared at the older marker, B and C
            // are collected, and the loop stops at the new marker, so only B and C are inserted.
            for (Event event : log) {
                int tag = event.getTag();
                if (tag == EVENT_LOG_SENTINEL) {
                    Object data = event.getData();
                    if (data != null && data.equals(now)) {
                        // We found the right point, return the entries we
                        // collected.
                        break;
                    }
                    // Another sentinel: drop the entries collected so far.
                    list.clear();
                    continue;
                }
                ContentValues values = new ContentValues();
                // Only tags from the resolved list, or the sentinel handled above, can appear
                // here, so the name lookup uses a known tag.
                values.put(Checkin.Events.TAG, mEventTags.get(tag).mName);
                values.put(Checkin.Events.DATE, event.getTimeNanos() / 1000000);
                Object data = event.getData();
                if (data != null) {
                    try {
                        StringBuilder output = new StringBuilder();
                        formatKernelEvent(data, output);
                        values.put(Checkin.Events.VALUE, output.toString());
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                list.add(values);
            }
            mContentResolver.bulkInsert(Checkin.Events.CONTENT_URI,
                    list.toArray(new ContentValues[0]));
        } catch (IOException e) {
            Log.e(TAG, "Error scanning kernel events", e);
        }
    }

    /**
     * Reports the real and uptime milliseconds since the last call as seconds, so 90,500 ms
     * becomes 90.5. The int cast limits a single delta to Integer.MAX_VALUE ms, about 24.8 days.
     * The baselines move forward by exactly the amount reported, so no time is counted twice or
     * skipped.
     */
    private void updateClockStats() {
        int realtime = (int)(android.os.SystemClock.elapsedRealtime() - mLastRealtime);
        int uptime = (int)(android.os.SystemClock.uptimeMillis() - mLastUptime);
        Checkin.updateStats(mContentResolver, Checkin.Stats.Tag.ELAPSED_REALTIME_SEC, 0,
                realtime / 1000.0);
        Checkin.updateStats(mContentResolver, Checkin.Stats.Tag.ELAPSED_UPTIME_SEC, 0,
                uptime / 1000.0);
        mLastRealtime += realtime;
        mLastUptime += uptime;
    }

    /**
     * Reports the change in the mobile packet and byte counters since the last call, packets as
     * the count and bytes as the sum. It then saves the new readings as the next baseline.
     */
    private void updateNetworkStats() {
        long rxBytes = NetStat.getMobileRxBytes();
        long rxPackets = NetStat.getMobileRxPkts();
        long txBytes = NetStat.getMobileTxBytes();
        long txPackets = NetStat.getMobileTxPkts();
        Checkin.updateStats(mContentResolver, Checkin.Stats.Tag.NETWORK_RX_MOBILE,
                (int) (rxPackets - mLastRxPackets), rxBytes - mLastRxBytes);
        Checkin.updateStats(mContentResolver, Checkin.Stats.Tag.NETWORK_TX_MOBILE,
                (int) (txPackets - mLastTxPackets), txBytes - mLastTxBytes);
        mLastRxBytes = rxBytes;
        mLastRxPackets = rxPackets;
        mLastTxBytes = txBytes;
        mLastTxPackets = txPackets;
    }

    /**
     * Logs the first 1,024 bytes of the CPU0 time-in-state table as a CPUFREQ_STATS event. An
     * empty read or a missing file logs nothing to the provider.
     */
    private void addCpufreqStats() {
        try {
            String stats = FileUtils.readTextFile(CPUFREQ_STATS_PATH, CPUFREQ_STATS_MAX, " ...\n");
            if (stats != null && stats.length() > 0) {
                Checkin.logEvent(mContentResolver, Checkin.Events.Tag.CPUFREQ_STATS, stats);
            }
        } catch (IOException e) {
            // File may not be there - that's ok.
            Log.w(TAG, "No saved CPU frequency stats.", e);
        }
    }

    /**
     * Builds a full request from pending events sorted by date and from stats and properties
     * sorted by tag, limited by MAX_EVENTS and MAX_EVENTDATA. The cursors are closed in finally,
     * so formatRequest must read all it needs from them before returning.
     */
    private JSONObject makeRequest() throws JSONException {
        Cursor eventsCursor = null;
        Cursor statsCursor = null;
        Cursor propertiesCursor = null;
        try {
            eventsCursor = mContentResolver.query(Checkin.Events.CONTENT_URI, null, null, null,
                    "date");
            statsCursor = mContentResolver.query(Checkin.Stats.CONTENT_URI, null, null, null,
                    "tag");
            propertiesCursor = mContentResolver.query(Checkin.Properties.CONTENT_URI, null, null,
                    null, "tag");
            return CheckinProtocol.formatRequest(
                    getAndroidId(), getLoggingId(), getProvisioningDigest(),
                    Locale.getDefault(), mNetworkRoaming,
                    eventsCursor, statsCursor, propertiesCursor,
                    MAX_EVENTS, MAX_EVENTDATA);
        } finally {
            if (eventsCursor != null) {
                eventsCursor.close();
            }
            if (statsCursor != null) {
                statsCursor.close();
            }
            if (propertiesCursor != null) {
                propertiesCursor.close();
            }
        }
    }

    /**
     * Sends only the properties table. Events and stats are passed as null with zero limits, so a
     * market-only checkin sends none of them and deletes none.
     */
    private JSONObject makeMarketOnlyRequest() throws JSONException {
        Cursor propertiesCursor = null;
        try {
            propertiesCursor = mContentResolver.query(Checkin.Properties.CONTENT_URI, null, null,
                    null, "tag");
            return CheckinProtocol.formatRequest(
                    getAndroidId(), getLoggingId(), getProvisioningDigest(),
                    Locale.getDefault(), mNetworkRoaming,
                    null, null, propertiesCursor, 0, 0);
        } finally {
            if (propertiesCursor != null) {
                propertiesCursor.close();
            }
        }
    }

    /**
     * Example: when the server time is 8 days ahead of the local clock, the gap exceeds the
     * one-week minimum and the clock is set; a 3-day gap is ignored. Returns whether the clock was
     * changed, which doFetchTime reports to its caller.
     */
    private boolean maybeSetTime(JSONObject reply) throws JSONException {
        long now = System.currentTimeMillis();
        long then = CheckinProtocol.getReplyTime(reply);
        long diff = then - now;
        // Check if difference is large enough to warrant action and not in the past.
        if (Math.abs(diff) > MIN_TIME_DIFF && then > MIN_TIME_SET) {
            Log.w(TAG, "Setting time from server: offset " + diff + "ms");
            android.os.SystemClock.setCurrentTimeMillis(then);
            return true;
        }
        return false;
    }

    /**
     * The clock update and the server's broadcast intents happen before the accept check, so even
     * a refused reply can apply them. A refusal then throws JSONException and leaves every pending
     * row in place.
     */
    private void handleReply(JSONObject request, JSONObject reply) throws JSONException {
        maybeSetTime(reply);

        // Broadcast any intents specified by the server.
        for (Intent intent : CheckinProtocol.getReplyIntents(reply)) {
            Log.i(TAG, "From server: " + intent.toString());
            sendBroadcast(intent);
        }

        // If the server rejects the checkin, don't do anything.
        if (!CheckinProtocol.isReplyOk(reply)) throw new JSONException("Refused: "
            + reply.toString());

        // If the server accepts the checkin, clear out the entries we sent.
        mContentResolver.bulkInsert(Checkin.Stats.CONTENT_URI,
                CheckinProtocol.sentStats(request));
        long date = CheckinProtocol.sentEventDate(request);
        mContentResolver.delete(Checkin.Events.CONTENT_URI, Checkin.Events.DATE + "<=?",
                new String[] {Long.toString(date)});
        // Clear the market checkin property once the server acknowledges it.
        if (CheckinProtocol.isMarketReplyOk(reply)) {
            // The market checkin property is removed only when the reply accepts it, so a failed
            // market checkin is sent again next time.
            mContentResolver.delete(Checkin.Properties.CONTENT_URI,
                "tag=?",
                new String[] { Checkin.Properties.Tag.MARKET_CHECKIN.toString() });
        }

        // An empty or missing settings map leaves Gservices unchanged and sends no change
        // broadcast.
        Map<String, String> newSettings = CheckinProtocol.getReplySettings(reply);
        if (newSettings != null && newSettings.size() > 0) {
            updateGservices(newSettings);
            sendBroadcast(new Intent("com.google.gservices.intent.action.GSERVICES_CHANGED"));
            Checkin.logEvent(mContentResolver, Checkin.Events.Tag.GSERVICES_UPDATE, null);
        }
    }

    /**
     * Replaces Gservices with the server's settings but keeps the "override" key, every key the
     * server sent and every locally overridden key. All other rows are deleted by id. Then all
     * server keys except overridden ones are bulk-inserted. Example: with table keys a, b, x
     * (overridden) and settings a=1, c=2, b is deleted, a and c are inserted, and x keeps its
     * local value.
     */
    private void updateGservices(Map<String, String> settings) {
        Set<String> overrides = getGservicesOverrides();
        Cursor cursor = mContentResolver.query(Settings.Gservices.CONTENT_URI,
                GSERVICES_QUERY_PROJECTION, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String key = cursor.getString(1);
                    if ("override".equals(key) ||
                        settings.containsKey(key) ||
                        overrides.contains(key)) {
                        // The cursor advances in both branches. The rows were read before any
                        // delete, so removing a row does not skip the next one.
                        cursor.moveToNext();
                    } else {
                        if (mContentResolver.delete(Settings.Gservices.CONTENT_URI,
                                Settings.Gservices._ID + "=?",
                                new String[] { cursor.getString(0) }) == 0) {
                            // A delete that removes nothing is only logged, and the loop
                            // continues.
                            Log.e(TAG, "Failed to delete key " + key);
                        }
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        ArrayList<ContentValues> values = new ArrayList<ContentValues>(settings.size());
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!overrides.contains(key)) {
                ContentValues row = new ContentValues();
                row.put(Settings.Gservices.NAME, key);
                row.put(Settings.Gservices.VALUE, value);
                values.add(row);
            }
        }
        ContentValues[] valuesArray = values.toArray(new ContentValues[0]);
        mContentResolver.bulkInsert(Settings.Gservices.CONTENT_URI, valuesArray);
    }

    /**
     * Sends an empty request with zero IDs over plain HTTP to learn the server time. Returns true
     * only when maybeSetTime changed the clock. A non-OK status, a missing body or an empty body
     * throws IOException.
     */
    private boolean doFetchTime() throws IOException, JSONException {
        JSONObject request = CheckinProtocol.formatRequest(
            0L, 0L, null, null, null, null, null, null, 0, 0);
        HttpPost post = new HttpPost(TIME_FETCH_URL);
        post.setHeader("Content-type", "org/x-json");
        post.setEntity(new StringEntity(request.toString(), "UTF-8"));
        HttpResponse response = mHttpClient.execute(post);

        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();

        if (status.getStatusCode() != HttpStatus.SC_OK) {
            // The body of a rejected response is consumed before throwing, which frees the
            // connection.
            if (entity != null) entity.consumeContent();
            throw new IOException("Server rejected checkin: " + status);
        }

        if (entity == null) throw new IOException("Missing response body");

        String body = EntityUtils.toString(entity);
        if ("".equals(body)) throw new IOException("Empty response body");

        return maybeSetTime(new JSONObject(body));
    }

    /**
     * Posts one request over HTTPS and passes the parsed reply to handleReply. After an SSL error
     * the same post is sent once more, but only if doFetchTime changed the clock; otherwise the
     * SSL error is rethrown. A refusal in handleReply surfaces here as JSONException.
     */
    private void sendOneCheckin(JSONObject request) throws IOException, JSONException {
        JSONObject reply;
        HttpPost post = new HttpPost(CHECKIN_URL);
        post.setHeader("Content-type", "org/x-json");
        post.setEntity(new StringEntity(request.toString(), "UTF-8"));
        long postLength = post.getEntity().getContentLength();
        Log.i(TAG, "Sending checkin request (" + postLength + " bytes)...");

        HttpResponse response;
        try {
            response = mHttpClient.execute(post);
        } catch (javax.net.ssl.SSLException e) {
            Log.w(TAG, "SSL error, attempting to fetch the time: " + e);
            if (doFetchTime()) response = mHttpClient.execute(post);
            else throw e;
        }

        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();

        if (status.getStatusCode() != HttpStatus.SC_OK) {
            if (entity != null) entity.consumeContent();
            throw new IOException("Server rejected checkin: " + status);
        }

        if (entity == null) throw new IOException("Missing response body");

        String body = EntityUtils.toString(entity);
        if ("".equals(body)) throw new IOException("Empty response body");

        reply = new JSONObject(body);
        handleReply(request, reply);
    }

    /**
     * Synchronized on the service, so it never overlaps another checkin or an override broadcast.
     * Local data is first written to the provider so makeRequest picks it up. Then requests are
     * sent in a loop, and crashes are uploaded only after every request succeeded.
     */
    private synchronized void performCheckin() throws Exception {
        try {
            addTombstoneEvents();
            addKernelEvents();
            updateNetworkStats();
            updateClockStats();
            addDumpsysLogs();
            addAggregatorLogs();
            addCpufreqStats();
            for (int i = 0; i < MAX_REQUESTS; ++i) {
                JSONObject request = makeRequest();
                sendOneCheckin(request);
                // Each accepted request logs CHECKIN_SUCCESS. The event goes out with the next
                // request, and getLastSuccessTime reads it to place the next alarm.
                Checkin.logEvent(mContentResolver, Checkin.Events.Tag.CHECKIN_SUCCESS, null);
                // The loop continues only while the last request reached an event limit. At most
                // MAX_REQUESTS requests are sent, so pending events beyond that wait for the next
                // checkin.
                if (!CheckinProtocol.sentEventOverflow(request, MAX_EVENTS, MAX_EVENTDATA))
                    break;
            }
            Log.i(TAG, "Checkin success");
        } catch (GoogleHttpClient.BlockedRequestException e) {
            // Blocked requests are rethrown without logging CHECKIN_FAILURE. Every other failure
            // is stored with its stack trace as an event, to be reported by a later checkin.
            throw e;
        } catch (Exception e) {
            Checkin.logEvent(mContentResolver, Checkin.Events.Tag.CHECKIN_FAILURE, Log
                    .getStackTraceString(e));
            throw e;
        }
        try {
            uploadCrashes();
        } catch (GoogleHttpClient.BlockedRequestException e) {
            // A blocked crash upload only logs; the checkin itself has already succeeded and the
            // crash rows stay for next time.
            Log.i(TAG, "Crash report blocked");
        }
    }

    /**
     * Parses the space-separated "override" setting into key names. Runs of spaces count as one
     * separator and empty tokens from leading spaces are dropped, so " a  b" gives {a, b}. A
     * missing setting gives an empty set.
     */
    private Set<String> getGservicesOverrides() {
        Set<String> overrideSet = new HashSet<String>();
        String overrides = Settings.Gservices.getString(mContentResolver, "override");
        if (overrides != null) {
            for (String key : overrides.split(" +")) {
                if (key.length() > 0) overrideSet.add(key);
            }
        }
        return overrideSet;
    }

    private void setGservicesOverrides(Set<String> keys) {
        // Joins the keys with single spaces in the set's iteration order. An empty set stores "",
        // which getGservicesOverrides reads back as no overrides.
        StringBuffer buf = new StringBuffer();
        for (String key : keys) {
            if (buf.length() > 0) buf.append(" ");
            buf.append(key);
        }
        Settings.Gservices.putString(mContentResolver, "override", buf.toString());
    }

    /**
     * Applies local Gservices overrides from broadcast extras. A non-empty value is stored and its
     * key marked overridden. An empty or null value clears an existing override and blanks the
     * key. Holding the service monitor keeps this from interleaving with a checkin's
     * updateGservices.
     */
    private class GservicesOverrideReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            synchronized (CheckinService.this) {
                try {
                    boolean resetCheckin = false;
                    ContentResolver resolver = context.getContentResolver();
                    Set<String> overrides = getGservicesOverrides();
                    // A broadcast without extras fails here; the exception is caught below,
                    // logged, and nothing is changed.
                    for (String key : intent.getExtras().keySet()) {
                        String value = intent.getStringExtra(key);
                        if (value == null || value.length() <= 0) {
                            if (overrides.contains(key)) {
                                resetCheckin = true;
                                overrides.remove(key);
                                Settings.Gservices.putString(resolver, key, "");
                                Log.i(TAG, "Gservices override reset: " + key);
                            }
                        } else {
                            overrides.add(key);
                            Settings.Gservices.putString(resolver, key, value);
                            Log.i(TAG, "Gservices override: " + key + " = " + value);
                        }
                    }
                    setGservicesOverrides(overrides);

                    // The digest is replaced with "override-" plus the current time, so the next
                    // request's provisioning digest differs from the one the server last sent.
                    Settings.Gservices.putString(resolver, "digest",
                            "override-" + System.currentTimeMillis());

                    // A checkin runs only when an existing override was cleared, so that the
                    // server's settings can refill the blanked key through updateGservices.
                    if (resetCheckin) context.sendBroadcast(new Intent("android.server.checkin.CHECKIN"));
                    context.sendBroadcast(new Intent("com.google.gservices.intent.action.GSERVICES_CHANGED"));
                } catch (Exception e) {
                    Log.e(TAG, "Override failed", e);
                }
            }
        }
    }

    /**
     * Returns the date of the newest CHECKIN_SUCCESS event earlier than now, capped at now.
     * Returns 0 when no such event exists or the query fails, which makes scheduleCheckin fire at
     * once.
     */
    private long getLastSuccessTime() {
        long now = System.currentTimeMillis();
        long rv = 0;
        String tag = Checkin.Events.Tag.CHECKIN_SUCCESS.toString();
        Cursor cursor = mContentResolver.query(Checkin.Events.CONTENT_URI,
                new String[] { Checkin.Events.DATE },
                Checkin.Events.TAG + "=? AND " + Checkin.Events.DATE + "<?",
                new String[] { tag, Long.toString(now) },
                Checkin.Events.DATE + " DESC");
        try {
            if (cursor != null && cursor.moveToNext()) rv = Math.min(now, cursor.getLong(0));
        } catch (SQLException e) {
            Log.e(TAG, "Can't find last checkin", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rv;
    }

    /**
     * Uses the same PendingIntent each time, so setRepeating replaces any earlier alarm and cancel
     * removes it. The Gservices value is in seconds: "30" becomes 30,000 ms and is raised to
     * 600,000; "0" or "-5" turns timed checkins off; an unparseable value keeps the two-hour
     * default.
     */
    private void scheduleCheckin() {
        PendingIntent intent = PendingIntent.getBroadcast(this, 0,
                new Intent("android.server.checkin.CHECKIN"), 0);
        if (!mNetworkConnected) {
            // Don't check in if we don't have a network connection.
            mAlarmManager.cancel(intent);
        } else {
            String intervalString = Settings.Gservices.getString(mContentResolver,
                    "checkin_interval");
            long interval = CHECKIN_INTERVAL;
            if (intervalString != null) {
                try {
                    interval = Long.parseLong(intervalString) * 1000;
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Invalid checkin interval: " + intervalString, e);
                }
                if (interval > CHECKIN_INTERVAL_MAX) {
                    Log.w(TAG, "Checkin interval too long: " + intervalString);
                    interval = CHECKIN_INTERVAL_MAX;
                }
                if (interval > 0 && interval < CHECKIN_INTERVAL_MIN) {
                    Log.w(TAG, "Checkin interval too short: " + intervalString);
                    interval = CHECKIN_INTERVAL_MIN;
                }
            }
            if (interval > 0) {
                long now = System.currentTimeMillis();
                // The first alarm comes one interval after the last success, but never in the
                // past. A success 30 minutes ago with a two-hour interval gives 90 minutes from
                // now; with no success recorded, 0 + interval is in the past, so the alarm fires
                // now.
                long firstTime = Math.max(getLastSuccessTime() + interval, now);
                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, interval, intent);
            } else if (intent != null) {
                Log.v(TAG, "Disabling timed checkins (interval: "
                        + intervalString + " secs)");
                mAlarmManager.cancel(intent);
            }
        }
    }

    /**
     * Runs one checkin off the receiver thread, at background priority, while holding a partial
     * wake lock that keeps the CPU awake through the network exchange. The lock is released in
     * finally. The alarm is rescheduled only when the checkin completes; after a failure the
     * existing alarm stays as it was.
     */
    private class CheckinThread extends Thread {
        private boolean mMarketOnlyCheckin;

        public CheckinThread(boolean marketOnly) {
            super("com.google.android.server.checkin.CheckinReceiver");
            mMarketOnlyCheckin = marketOnly;
        }

        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CheckinService");
            wakelock.acquire();

            try {
                // A market-only checkin skips data collection and crash upload and sends a single
                // properties-only request.
                if (!mMarketOnlyCheckin) performCheckin();
                else sendOneCheckin(makeMarketOnlyRequest());
                scheduleCheckin();
            } catch (GoogleHttpClient.BlockedRequestException e) {
                Log.w(TAG, "Checkin blocked");
            } catch (IOException e) {
                Log.w(TAG, "Request failed: " + e);
            } catch (JSONException e) {
                Log.w(TAG, "Request failed: " + e);
            } catch (Exception e) {
                Log.e(TAG, "Unexpected failure", e);
            } finally {
                wakelock.release();
            }
        }
    }

    private class CheckinReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // A REMOTE_INTENT is answered with RESULT_OK before the origin check. It is then
            // dropped unless its boolean server-origin extra is true.
            if (intent.getAction().equals("android.intent.action.REMOTE_INTENT")) {
                setResultCode(Activity.RESULT_OK);
                if (!intent.getBooleanExtra("android.intent.extra.from_trusted_server", false)) {
                    Log.i(TAG, "Ignoring checkin intent -- not from trusted server.");
                    return;
                }
            }

            boolean marketOnly = intent.getBooleanExtra("market_only", false);
            ConnectivityManager connectivity = (ConnectivityManager)
                    context.getSystemService(CONNECTIVITY_SERVICE);

            Log.i(TAG, "Checkin triggered: " + intent + ", market only = " + marketOnly);

            // The disabled property is checked before the background-data setting, and either one
            // stops the trigger with only a log line. Every accepted trigger starts its own
            // thread; full checkins still run one at a time because performCheckin is
            // synchronized.
            if (SystemProperties.getBoolean(CHECKIN_DISABLED_PROPERTY, false)) {
                Log.i(TAG, "Checkin disabled by system property");
            } else if (!connectivity.getBackgroundDataSetting()) {
                Log.i(TAG, "Checkin disabled because background data is turned off");
            } else {
                new CheckinThread(marketOnly).start();
            }

        }
    }

    /**
     * Logs NETWORK_UP or NETWORK_DOWN for every broadcast, but reschedules only on a change of
     * state. A second CONNECTED in a row updates the roaming string and logs, then returns, so the
     * alarm is not reset.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = (NetworkInfo) intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info.isConnected()) {
                // Record the connection type and roaming state.
                mNetworkRoaming = (info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile"
                        : "notmobile")
                        + "-"
                        + (TelephonyManager.getDefault().isNetworkRoaming() ? "roaming"
                                : "notroaming");
                Checkin.logEvent(mContentResolver, Checkin.Events.Tag.NETWORK_UP, info.toString());
                // Don't reschedule checkins if we receive a duplicate
                // CONNECTED.
                if (mNetworkConnected) {
                    return;
                } else {
                    mNetworkConnected = true;
                }
            } else {
                Checkin.logEvent(mContentResolver, Checkin.Events.Tag.NETWORK_DOWN, null);
                // Don't cancel if we receive a duplicate DISCONNECTED.
                if (mNetworkConnected) {
                    mNetworkConnected = false;
                } else {
                    return;
                }
            }
            // Reached only on a real change. Going connected sets the alarm, and going
            // disconnected cancels it because mNetworkConnected is now false.
            scheduleCheckin();
        }
    }

    private class TimeChangedReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // The alarm's first time comes from wall-clock values, so a clock change reschedules
            // it against the new time.
            scheduleCheckin();
        }
    }

    /**
     * Registered only when the aggregator was created, so mAggregator is not null here.
     * Aggregation and cleanup run on new threads to keep work off the receiver thread.
     */
    public class AggregationReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_AGGREGATE)) {
                if (mAggregatorEnabled) {
                    new Thread(new Runnable() {
                        public void run() {
                            mAggregator.doAggregation(mContentResolver);
                        }
                    }).start();
                }
            } else if (intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
                // Clean up the aggregator and stop aggregating while storage is low.
                new Thread(new Runnable() {
                    public void run() {
                        mAggregator.cleanup(false);
                    }
                }).start();
                // Cleared right after cleanup starts, so ACTION_AGGREGATE broadcasts are ignored
                // until storage-OK sets it back.
                mAggregatorEnabled = false;
            } else if (intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_OK)) {
                mAggregatorEnabled = true;
            }
        }
    }


    /**
     * Answers one parental-control query. The callback gets null when the check is disabled, when
     * the app is not in the block list, or when no status was ever stored; otherwise it gets the
     * stored state.
     */
    private class ParentalControlRunnable implements Runnable {
        private String mRequestingApp = null;
        private IParentalControlCallback mCallback;

        public ParentalControlRunnable(IParentalControlCallback p, String requestingApp) {
            mCallback = p;
            mRequestingApp = requestingApp;
        }

        public void run() {
            // Check if parental control is enabled first
            String checkEnabledStr = Settings.Gservices.getString(mContentResolver,
                    "parental_control_check_enabled");
            // Only the text "true", in any letter case, turns the check on; a missing setting
            // leaves it off.
            boolean checkEnabled = checkEnabledStr != null
                && checkEnabledStr.equalsIgnoreCase("true");
            String parentalControlEnabled = null;

            if (checkEnabled) {
                String appsToBlock = Settings.Gservices.getString(mContentResolver,
                        "parental_control_apps_list");

                // Check if the app is in list of blocked apps
                boolean appBlocked = mRequestingApp == null || appsToBlock == null;
                if (!appBlocked) {
                    String apps[] = appsToBlock.split(",");
                    for (String app : apps) {
                        if (app.equals(mRequestingApp)) {
                            appBlocked = true;
                            break;
                        }
                    }
                }

                if (appBlocked) {
                    // Get parental control status
                    String lastUpdate = Settings.Secure.getString(mContentResolver,
                            "parental_control_last_update");
                    String duration = Settings.Gservices.getString(mContentResolver,
                            "parental_control_timeout_in_ms");
                    // A refresh is needed the first time in this process, or when the stored time
                    // or the timeout is missing. Example: a stored time of 1,000,000, a timeout of
                    // 3,600,000 and now at 5,000,000 give an elapsed 4,000,000, which is over the
                    // timeout, so the status is refreshed. Unparseable numbers also force a
                    // refresh.
                    boolean need_update = (!mParentalControlUpdated || lastUpdate == null || duration == null);

                    if (!need_update) {
                        long now = System.currentTimeMillis();
                        try {
                            if (now - Long.parseLong(lastUpdate) > Long.parseLong(duration)) {
                                need_update = true;
                            }
                        } catch (NumberFormatException nfe) {
                            need_update = true;
                        }
                    }

                    if (need_update) {
                        updateParentalControlStatus();
                    }

                    // Reads whatever is stored, which is the value just written by a successful
                    // refresh. If the refresh stored nothing, the older value is used, or null if
                    // none was ever stored.
                    parentalControlEnabled = Settings.Secure.getString(mContentResolver,
                            "parental_control_enabled");
                }
            }

            if (parentalControlEnabled == null) {
                try {
                    // A RemoteException means the caller is no longer reachable, so there is
                    // nothing left to answer.
                    mCallback.onResult(null);
                } catch(RemoteException e) {
                }
            } else {
                String redirectUrl = Settings.Secure.getString(mContentResolver,
                        "parental_control_redirect_url");
                ParentalControlState status = new ParentalControlState();
                // Only the exact string "true" marks it enabled. The redirect URL may be null when
                // enabled came from a 200 response.
                status.isEnabled = parentalControlEnabled.equals("true");
                status.redirectUrl = redirectUrl;
                try {
                    mCallback.onResult(status);
                } catch(RemoteException e) {
                }
            }
        }
    }

    /**
     * Probes a fixed page to decide whether content is being filtered. A 200 whose trimmed body
     * equals the expected text means disabled, a different body means enabled, and no expected
     * text configured means disabled. A 302 whose Location fully matches the configured regex
     * means enabled, with that URL kept. Any other outcome stores nothing, leaving
     * mParentalControlUpdated unchanged, so the next query tries again.
     */
    private void updateParentalControlStatus() {
        String LITMUS_URL = "http://android.clients.google.com/content/default";
        // Requests go out as this process rather than the binder caller, and the caller's identity
        // is restored in finally even after an IOException.
        long restoreToken = Binder.clearCallingIdentity();
        try {
            String parentalControlEnabled = null;
            String redirectUrl = null;
            HttpGet get = new HttpGet(LITMUS_URL);
            // Asks for the connection to close after the response, so no connection stays open
            // between these lookups.
            get.setHeader("Connection", "close");
            HttpResponse response = mHttpClient.execute(get);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() == HttpStatus.SC_OK) {
                String expectedResponse = Settings.Gservices.getString(mContentResolver,
                        "parental_control_expected_response");
                if (expectedResponse == null) {
                    parentalControlEnabled = "false";
                } else {
                    HttpEntity entity = response.getEntity();
                    String actualResponse = EntityUtils.toString(entity).trim();
                    if (entity != null && actualResponse.equals(expectedResponse)) {
                        parentalControlEnabled = "false";
                    } else {
                        parentalControlEnabled = "true";
                    }
                }
            } else if (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
                String regex = Settings.Gservices.getString(mContentResolver,
                        "parental_control_redirect_regex");
                if (regex != null) {
                    Header header = response.getFirstHeader("location");
                    // Pattern.matches needs the whole Location value to match the regex, not just
                    // part of it.
                    if (header != null && Pattern.matches(regex, header.getValue())) {
                        parentalControlEnabled = "true";
                        redirectUrl = header.getValue();
                    }
                }
            }

            // The three values are written together only when a status was found, and the
            // timestamp gives the starting point for the timeout test in ParentalControlRunnable.
            if (parentalControlEnabled != null) {
                Settings.Secure.putString(mContentResolver,
                        "parental_control_enabled", parentalControlEnabled);
                Settings.Secure.putString(mContentResolver,
                        "parental_control_redirect_url", redirectUrl);
                Settings.Secure.putString(mContentResolver,
                        "parental_control_last_update",
                        Long.toString(System.currentTimeMillis()));
                mParentalControlUpdated = true;
            }
        } catch (IOException e) {
            // Do not update parental control status
            // so it will query again next time
        } finally {
            Binder.restoreCallingIdentity(restoreToken);
        }
    }
}
