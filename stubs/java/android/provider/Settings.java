/*
 * Compile-time stand-in for android.provider.Settings. The host keeps Settings and
 * Settings.Secure (their members here are signatures only and are never run); the platform's
 * Settings.Gservices is gone, so the class below is the one that runs, with its data in
 * GservicesProvider, which a host registers under Gservices.AUTHORITY.
 */
package android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class Settings {

    /**
     * Every method here throws RuntimeException, while the platform's Settings.Secure reads and
     * writes the named secure setting.
     */
    public static final class Secure {
        public static final String ANDROID_ID = "android_id";

        public static String getString(ContentResolver resolver, String name) {
            throw new RuntimeException("Stub!");
        }

        public static boolean putString(ContentResolver resolver, String name, String value) {
            throw new RuntimeException("Stub!");
        }

        public static long getLong(ContentResolver cr, String name, long def) {
            throw new RuntimeException("Stub!");
        }

        public static boolean putLong(ContentResolver cr, String name, long value) {
            throw new RuntimeException("Stub!");
        }
    }

    /** Settings that the checkin server hands out, one row per name. */
    public static final class Gservices {
        public static final String AUTHORITY = "gservices";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/main");
        public static final String _ID = "_id";
        public static final String NAME = "name";
        public static final String VALUE = "value";

        public static String getString(ContentResolver resolver, String name) {
            Cursor c = resolver.query(CONTENT_URI, new String[] { VALUE }, NAME + "=?",
                    new String[] { name }, null);
            try {
                return c != null && c.moveToNext() ? c.getString(0) : null;
            } finally {
                if (c != null) c.close();
            }
        }

        public static int getInt(ContentResolver resolver, String name, int def) {
            String value = getString(resolver, name);
            try {
                return value != null ? Integer.parseInt(value) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public static boolean putString(ContentResolver resolver, String name, String value) {
            ContentValues values = new ContentValues();
            values.put(NAME, name);
            values.put(VALUE, value);
            return resolver.insert(CONTENT_URI, values) != null;
        }
    }
}
