package com.google.android.server.checkin;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Checkin;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for checkin protocol translations (from database format to JSON and back).
 *
 */
public class CheckinProtocol {
    /**
     * Create checkin request from data in the database. The events and
     * stats that were sent can be identified using sentEventDate and
     * sentStats.
     *
     * @param androidId The Android ID of the device (0 if none).
     * @param loggingId The logging ID of the device (0 if none).
     * @param digest digest string (null if none).
     * @param locale user's locale (if null, no locale is sent).
     * @param roaming roaming state (if null, none is sent).
     * @param cursorEvents events to send (as returned from
     *     Checkin.Events.CONTENT_URI).
     * @param cursorStats content values containing stats to send (as returned from
     *     Checkin.Stats.CONTENT_URI)
     * @param cursorProperties properties to send (or null) (as returned from
     *     Checkin.Properties.CONTENT_URI).
     * @param maxEvents max number of events to send.
     * @param maxEventData max data size to add before overflow.
     * @return properties in JSON object format.
     * @throws JSONException on conversion failure.
     */
    public static JSONObject formatRequest(long androidId, long loggingId, String digest,
            Locale locale, String roaming,
            Cursor cursorEvents, Cursor cursorStats, Cursor cursorProperties,
            int maxEvents, int maxEventData)
            throws JSONException {
        // Each identifier is added only when present (non-zero or non-null), so a device without
        // one sends no key at all rather than a zero or null value.
        JSONObject request = new JSONObject();

        if (androidId != 0) {
            request.put("id", androidId);
        }
        if (loggingId != 0) {
            request.put("logging_id", loggingId);
        }
        if (digest != null) {
            request.put("digest", digest);
        }
        if (locale != null) {
            request.put("locale", locale.toString());
        }


        // add device IDs from telephony manager
        TelephonyManager telephonyManager = TelephonyManager.getDefault();
        // The key under which the device ID goes depends on the phone type. A null or empty ID
        // adds no key.
        String deviceId = telephonyManager.getDeviceId();
        if (deviceId != null && deviceId.length() > 0) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                    request.put("meid", deviceId);
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    request.put("imei", deviceId);
                    break;
                default:
                    // If no guide for the phone type, the "safe" JSON would be
                    // generic "device_id".
                    request.put("device_id", deviceId);
                    break;
            }
        }

        // Network, build, event, stat and roaming data all go under the nested "checkin" object.
        // IDs, digest, locale and property values sit at the top level.
        JSONObject checkin = new JSONObject();
        request.put("checkin", checkin);

        putSystemProperty("gsm.operator.numeric", "operator", checkin);
        putSystemProperty("gsm.sim.operator.numeric", "sim_operator", checkin);

        if (roaming != null) {
            checkin.put("roaming", roaming);
        }


        JSONObject build = new JSONObject();
        checkin.put("build", build);

        // These ones come from the Build constants.
        build.put("carrier", Build.BRAND);
        build.put("id", Build.FINGERPRINT);

        // These ones are read from system properties.
        putSystemProperty("ro.hardware", "product", build);
        putSystemProperty("ro.revision", "revision", build);

        putSystemProperty("ro.serialno", "serialno", build);
        putSystemProperty("ro.bootloader", "bootloader", build);
        putSystemProperty("gsm.version.baseband", "radio", build);
        putSystemProperty("persist.sys.com.google.clientid", "client", build);

        // Sent as a number rather than a string. A value that is not numeric omits the key.
        putSystemPropertyLong("ro.build.date.utc", "timestamp", build);

        if (cursorEvents != null) {
            JSONArray recs = new JSONArray();
            int approxSizeOfEvents = 0;
            int tagColumn = cursorEvents.getColumnIndexOrThrow("tag");
            int valueColumn = cursorEvents.getColumnIndexOrThrow("value");
            int eventDateColumn = cursorEvents.getColumnIndexOrThrow("date");
            String checkinSuccessTag =
                Checkin.Events.Tag.CHECKIN_SUCCESS.toString();

            // The limits are checked before each row is read, so the last event added can push the
            // size past maxEventData. For example, with maxEventData 100, rows of 60 characters
            // give two events (120). Events beyond the limits stay unread in the cursor.
            while (recs.length() < maxEvents && approxSizeOfEvents < maxEventData
                   && cursorEvents.moveToNext()) {
                String tag = cursorEvents.getString(tagColumn);
                // Every CHECKIN_SUCCESS row overwrites this key, so it holds the date of the last
                // such row the cursor returned among those sent.
                if (tag.equals(checkinSuccessTag)) {
                    checkin.put("last_checkin_msec", cursorEvents.getLong(eventDateColumn));
                }
                JSONObject rec = new JSONObject();
                rec.put("tag", tag);
                rec.put("value", cursorEvents.getString(valueColumn));
                rec.put("time_msec", cursorEvents.getLong(eventDateColumn));
                recs.put(rec);
                // This is the sum of each record's own JSON length. It leaves out the array
                // brackets and commas, so it never exceeds the length of the serialized array.
                approxSizeOfEvents += rec.toString().length();
            }
            // The "event" key is omitted when no rows were sent. sentEventOverflow and
            // sentEventDate treat that as no events.
            if (recs.length() > 0) checkin.put("event", recs);
        }

        if (cursorStats != null) {
            JSONArray recs = new JSONArray();
            int tagColumn = cursorStats.getColumnIndexOrThrow("tag");
            int countColumn = cursorStats.getColumnIndexOrThrow("count");
            int sumColumn = cursorStats.getColumnIndexOrThrow("sum");

            // Unlike events, stats have no count or size limit: every row in the cursor is sent.
            while (cursorStats.moveToNext()) {
                JSONObject rec = new JSONObject();
                rec.put("tag", cursorStats.getString(tagColumn));
                rec.put("count", cursorStats.getInt(countColumn));
                rec.put("sum", cursorStats.getDouble(sumColumn));
                recs.put(rec);
            }
            if (recs.length() > 0) checkin.put("stat", recs);
        }

        if (cursorProperties != null) {
            int tagColumn = cursorProperties.getColumnIndexOrThrow("tag");
            int valueColumn = cursorProperties.getColumnIndexOrThrow("value");

            while (cursorProperties.moveToNext()) {
                String tag = cursorProperties.getString(tagColumn);
                String value = cursorProperties.getString(valueColumn);

                // Enum valueOf throws for a tag that names no Properties.Tag constant, which
                // aborts the whole request. Known tags other than the two cases are ignored.
                switch (Checkin.Properties.Tag.valueOf(tag)) {
                    case DESIRED_BUILD:
                        request.put("desired_build", value);
                        break;
                    case MARKET_CHECKIN:
                        request.put("market_checkin", value);
                        break;
                }
            }
        }

        return request;
    }

    /**
     * Empty or missing properties add no key, so the server sees absence rather than "".
     */
    private static void putSystemProperty(String propertyName, String jsonKey, JSONObject json)
            throws JSONException {
        String value = SystemProperties.get(propertyName);
        if (value != null && value.length() > 0) {
            json.put(jsonKey, value);
        }
    }
    /**
     * A NumberFormatException from a malformed value is swallowed, and the key is omitted.
     */
    private static void putSystemPropertyLong(String propertyName, String jsonKey, JSONObject json)
            throws JSONException {
        String value = SystemProperties.get(propertyName);
        if (value != null && value.length() > 0) {
            try {
                json.put(jsonKey, Long.parseLong(value));
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Returns true if the events in the request reached the given
     * count or data size limit.
     *
     * @param request request to check.
     * @param maxEvents maximum number of events.
     * @param maxEventData maximum amount of event data.
     * @return true if there are more events.
     */
    public static boolean sentEventOverflow(JSONObject request, int maxEvents, int maxEventData) {
        try {
            JSONArray array = request.getJSONObject("checkin").optJSONArray("event");
            if (array != null) {
                // The array's string length includes brackets and commas, so it is at least the
                // size counted in formatRequest. Any request whose loop stopped on a limit
                // therefore reports overflow. One that ends exactly at a limit also reports
                // overflow even if the cursor had no more rows.
                return array.length() >= maxEvents || array.toString().length() >= maxEventData;
            } else {
                return false;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the max event date (time_msec field) from the events of
     * a checkin request.
     *
     * @param request the checkin request to inspect.
     * @return the max event date (or 0, if no events).
     */
    public static long sentEventDate(JSONObject request) {
        try {
            JSONArray array = request.getJSONObject("checkin").optJSONArray("event");
            int length = array != null ? array.length() : 0;
            // Starting at 0 means the result is 0 when there are no events, and any negative
            // time_msec is ignored.
            long maxTime = 0;
            for (int i = 0; i < length; i++) {
                long time = array.getJSONObject(i).getLong("time_msec");
                if (time > maxTime) maxTime = time;
            }
            return maxTime;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns array of content values containing information about sent stats.
     *
     * @param request the checkin request to get sent stats from.
     * @return updates containing the tag and the negated count and sum
     *     of each sent stat.
     */
    public static ContentValues[] sentStats(JSONObject request) {
        try {
            JSONArray array = request.getJSONObject("checkin").optJSONArray("stat");
            int length = array != null ? array.length() : 0;
            ContentValues[] out = new ContentValues[length];
            for (int i = 0; i < length; i++) {
                JSONObject stat = array.getJSONObject(i);
                ContentValues value = new ContentValues();
                value.put("tag", stat.getString("tag"));
                // Count and sum are negated; for example, a sent stat with count 3 and sum 4.5
                // yields -3 and -4.5. Adding these to the stored totals cancels exactly what this
                // request carried.
                value.put("count", -stat.getInt("count"));
                value.put("sum", -stat.getDouble("sum"));
                out[i] = value;
            }
            return out;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns true if checkin reply indicates successful checkin.
     *
     * @param reply the JSONObject from the checkin reply.
     * @return true if reply indicates successful checkin.
     * @throws JSONException if error occurs parsing reply.
     */
    public static boolean isReplyOk(JSONObject reply) throws JSONException {
        // A missing key means failure rather than an exception.
        return reply.has("stats_ok") && reply.getBoolean("stats_ok");
    }

    /**
     * Returns true if checkin reply indicates successful market checkin.
     *
     * @param reply the JSONObject from the checkin reply.
     * @return true if reply indicates successful market checkin.
     * @throws JSONException if error occurs parsing reply.
     */
    public static boolean isMarketReplyOk(JSONObject reply) throws JSONException {
        return reply.has("market_ok") && reply.getBoolean("market_ok");
    }

    /**
     * Returns the date indicated by the checkin.
     *
     * @param reply reply to extract time from.
     * @return time in milliseconds since the epoch, or 0 if no time in reply.
     * @throws JSONException on error parsing JSON.
     */
    public static long getReplyTime(JSONObject reply) throws JSONException {
        // A missing key gives 0 instead of throwing.
        return !reply.has("time_msec") ? 0 : reply.getLong("time_msec");
    }

    /**
     * Returns the intents specified in the checkin.
     *
     * @param reply reply to extract intents from.
     * @return array of intents.
     * @throws JSONException on error parsing JSON.
     */
    public static Intent[] getReplyIntents(JSONObject reply) throws JSONException {
        // Never returns null: a reply without "intent" yields an empty array.
        if (!reply.has("intent")) return new Intent[0];
        JSONArray intentArray = reply.getJSONArray("intent");
        int length = intentArray.length();
        Intent[] out = new Intent[length];
        for (int i = 0; i < length; i++) {
            JSONObject io = intentArray.getJSONObject(i);
            // "action" is required for every entry. A missing one throws JSONException and no
            // intents are returned.
            Intent intent = new Intent(io.getString("action"));
            if (io.has("data_uri")) intent.setData(Uri.parse(io.getString("data_uri")));
            // setType alone would clear the data set above.
            if (io.has("mime_type")) {
                intent.setDataAndType(intent.getData(), io.getString("mime_type"));
            }
            if (io.has("extra")) {
                JSONArray extraArray = io.getJSONArray("extra");
                int extraLen = extraArray.length();
                for (int n = 0; n < extraLen; ++n) {
                    JSONObject extra = extraArray.getJSONObject(n);
                    // Extras are always added as strings, whatever type the JSON holds.
                    intent.putExtra(
                            extra.getString("name"),
                            extra.getString("value"));
                }
            }
            out[i] = intent;
        }
        return out;
    }

    /**
     * Returns the settings specified in the checkin.
     *
     * @param reply reply to extract settings from.
     * @return map of settings, or null if the reply has no digest.
     * @throws JSONException on error parsing JSON.
     */
    public static Map<String, String> getReplySettings(JSONObject reply) throws JSONException {
        // Null, not an empty map, signals that the reply carried no settings at all.
        if (!reply.has("digest")) return null;
        String digest = reply.getString("digest");
        // Once a digest is present, a "setting" array is required, or JSONException is thrown.
        JSONArray settings = reply.getJSONArray("setting");
        int count = settings.length();
        // One extra slot for the digest entry added alongside the settings.
        Map<String, String> out = new HashMap<String, String>(count + 1);
        // A setting named "digest" would overwrite this entry, since settings are put afterwards.
        out.put("digest", digest);
        for (int i = 0; i < count; i++) {
            JSONObject setting = settings.getJSONObject(i);
            String name = setting.getString("name");
            String value = setting.getString("value");
            out.put(name, value);
        }
        return out;
    }
}
