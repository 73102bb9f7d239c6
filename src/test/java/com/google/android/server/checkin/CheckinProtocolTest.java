/*
 * Tests CheckinProtocol's static helpers directly. formatRequest builds the JSON checkin from
 * cursors, limited by the number of events and their total size. The sent helpers read back from a
 * built request what went out: the last event date, whether events were held back, and the stats
 * as negated rows. The reply helpers turn the server's JSON into intents, a settings map, an ok
 * flag and a time.
 */
package com.google.android.server.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.telephony.TelephonyManager;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckinProtocolTest {
    /**
     * Builds rows tagged "t" whose values are valueLength x's and whose dates run from 1 to count,
     * so the date of the last sent row tells how many rows were sent.
     */
    private static MatrixCursor events(int count, int valueLength) {
        MatrixCursor c = new MatrixCursor(new String[] { "tag", "value", "date" });
        for (int i = 1; i <= count; i++) c.addRow(new Object[] { "t", "x".repeat(valueLength), i });
        return c;
    }

    /**
     * Passes only the events cursor and the two limits; every other input is zero or null.
     */
    private static JSONObject request(MatrixCursor events, int maxEvents, int maxData)
            throws Exception {
        return CheckinProtocol.formatRequest(0, 0, null, null, null, events, null, null,
                maxEvents, maxData);
    }

    @Test
    public void eventLimitsAndOverflow() throws Exception {
        // With 5 rows and a limit of 3, rows 1 to 3 are sent, overflow is reported, and the last
        // sent date is 3.
        JSONObject byCount = request(events(5, 1), 3, 50000);
        assertEquals(3, byCount.getJSONObject("checkin").getJSONArray("event").length());
        assertTrue(CheckinProtocol.sentEventOverflow(byCount, 3, 50000));
        assertEquals(3, CheckinProtocol.sentEventDate(byCount));

        // The limit is checked before each row, so the last row may pass it.
        JSONObject bySize = request(events(5, 40), 100, 100);
        // Each row carries a 40-character value, so after the second row the size no longer passes
        // the check, and rows 3 to 5 stay behind.
        assertEquals(2, bySize.getJSONObject("checkin").getJSONArray("event").length());
        assertTrue(CheckinProtocol.sentEventOverflow(bySize, 100, 100));

        JSONObject all = request(events(2, 1), 100, 50000);
        // Two short rows fit both limits, so no overflow is reported.
        assertFalse(CheckinProtocol.sentEventOverflow(all, 100, 50000));
        JSONObject none = request(events(0, 1), 100, 50000);
        // With no rows, the request has no event key at all, and the sent date falls back to 0.
        assertFalse(none.getJSONObject("checkin").has("event"));
        assertEquals(0, CheckinProtocol.sentEventDate(none));
    }

    @Test
    public void sentStatsAreNegated() throws Exception {
        MatrixCursor stats = new MatrixCursor(new String[] { "tag", "count", "sum" });
        stats.addRow(new Object[] { "s", 3, 4.5 });
        JSONObject request = CheckinProtocol.formatRequest(0, 0, null, null, null, null, stats,
                null, 0, 0);
        // Stats are read back from the request with count and sum negated: 3 becomes -3 and 4.5
        // becomes -4.5.
        ContentValues[] sent = CheckinProtocol.sentStats(request);
        assertEquals(1, sent.length);
        assertEquals("s", sent[0].getAsString("tag"));
        assertEquals(-3, (int) sent[0].getAsInteger("count"));
        assertEquals(-4.5, sent[0].getAsDouble("sum"), 0);
        // A request built without a stats cursor gives an empty array.
        assertEquals(0, CheckinProtocol.sentStats(request(null, 0, 0)).length);
    }

    @Test
    public void deviceIdKeyFollowsThePhoneType() throws Exception {
        shadowOf(TelephonyManager.getDefault()).setDeviceId("12345");
        shadowOf(TelephonyManager.getDefault()).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The same device id goes under imei for GSM, under meid for CDMA and under device_id when
        // there is no phone type.
        assertEquals("12345", request(null, 0, 0).getString("imei"));
        shadowOf(TelephonyManager.getDefault()).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("12345", request(null, 0, 0).getString("meid"));
        shadowOf(TelephonyManager.getDefault()).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("12345", request(null, 0, 0).getString("device_id"));
    }

    @Test
    public void replyIntentsCarryDataTypeAndExtras() throws Exception {
        JSONObject reply = new JSONObject("{intent:[{action:'a', data_uri:'content://x/1',"
                + " mime_type:'text/plain', extra:[{name:'n', value:5}]}, {action:'b'}]}");
        Intent[] intents = CheckinProtocol.getReplyIntents(reply);
        assertEquals(2, intents.length);
        assertEquals("content://x/1", intents[0].getDataString());
        assertEquals("text/plain", intents[0].getType());
        // The numeric extra 5 arrives as the string "5"; the second intent sets only its action.
        assertEquals("5", intents[0].getStringExtra("n"));
        assertEquals("b", intents[1].getAction());
        assertEquals(0, CheckinProtocol.getReplyIntents(new JSONObject()).length);
    }

    @Test
    public void replySettingsNeedADigest() throws Exception {
        // Without a digest, the whole reply's settings are dropped and null is returned, even
        // though a setting list is present.
        assertNull(CheckinProtocol.getReplySettings(new JSONObject("{setting:[]}")));
        Map<String, String> settings = CheckinProtocol.getReplySettings(new JSONObject(
                "{digest:'d', setting:[{name:'a', value:'1'}]}"));
        // The digest itself is put into the map next to the named settings.
        assertEquals(Map.of("digest", "d", "a", "1"), settings);
        // An empty reply is not ok and has a time of 0.
        assertFalse(CheckinProtocol.isReplyOk(new JSONObject()));
        assertEquals(0, CheckinProtocol.getReplyTime(new JSONObject()));
    }
}
