/*
 * Stand-in for the platform's android.provider.Checkin, which the SDK 35 host no longer has.
 * The data lives in CheckinProvider, which a host registers under AUTHORITY.
 */
package android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.apache.commons.codec.binary.Base64;

public final class Checkin {
    public static final String AUTHORITY = "android.server.checkin";

    public static final class Events {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
        public static final String TAG = "tag";
        public static final String VALUE = "value";
        public static final String DATE = "date";

        /**
         * This stub defines only these thirteen event tags, while the platform's
         * Checkin.Events.Tag defines many more, so code that names any other tag will not compile
         * against it.
         */
        public enum Tag {
            APANIC_CONSOLE, APANIC_THREADS, CHECKIN_FAILURE, CHECKIN_SUCCESS, CPUFREQ_STATS,
            GSERVICES_UPDATE, NETWORK_DOWN, NETWORK_UP, SYSTEM_BOOT, SYSTEM_LAST_KMSG,
            SYSTEM_RECOVERY_LOG, SYSTEM_RESTART, SYSTEM_TOMBSTONE
        }
    }

    public static final class Stats {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/stats");
        public static final String TAG = "tag";
        public static final String COUNT = "count";
        public static final String SUM = "sum";

        /**
         * This stub also has only four stat tags, far fewer than the platform's Checkin.Stats.Tag.
         */
        public enum Tag {
            ELAPSED_REALTIME_SEC, ELAPSED_UPTIME_SEC, NETWORK_RX_MOBILE, NETWORK_TX_MOBILE
        }
    }

    public static final class Properties {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/properties");

        public enum Tag {
            DESIRED_BUILD, MARKET_CHECKIN
        }
    }

    public static final class Crashes {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/crashes");
    }

    /** Logs an event now; the value may be null. */
    public static Uri logEvent(ContentResolver resolver, Events.Tag tag, String value) {
        ContentValues values = new ContentValues();
        values.put(Events.TAG, tag.toString());
        values.put(Events.VALUE, value);
        values.put(Events.DATE, System.currentTimeMillis());
        return resolver.insert(Events.CONTENT_URI, values);
    }

    /** Adds count and sum to the stat's running totals. */
    public static Uri updateStats(ContentResolver resolver, Stats.Tag tag, int count, double sum) {
        ContentValues values = new ContentValues();
        values.put(Stats.TAG, tag.toString());
        values.put(Stats.COUNT, count);
        values.put(Stats.SUM, sum);
        return resolver.insert(Stats.CONTENT_URI, values);
    }

    /** Stores a crash: the bytes of its CrashData, in Base64. */
    public static Uri reportCrash(ContentResolver resolver, byte[] crash) {
        ContentValues values = new ContentValues();
        values.put("data", new String(Base64.encodeBase64(crash)));
        return resolver.insert(Crashes.CONTENT_URI, values);
    }
}
