/*
 * Runs the checkin service through the service host against its test server. A checkin is started
 * by the binder, by a CHECKIN broadcast or by a trusted remote intent. The tests then read what
 * the server received and what the service left in the events and stats tables and in Gservices
 * settings. Other tests follow how connectivity and time broadcasts schedule or cancel the
 * repeating checkin alarm, and how override broadcasts pin a setting against the server. setUp
 * turns background data on, which checkins need, and grants the permissions the tests' broadcasts
 * and settings writes use.
 */
package com.google.android.server.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Checkin;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.EventLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class CheckinTest extends ServiceHost {
    private static final String CHECKIN = "android.server.checkin.CHECKIN";
    private static final String REMOTE_INTENT = "android.intent.action.REMOTE_INTENT";

    @Before
    public void setUp() {
        ConnectivityManager cm =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setBackgroundDataSetting(true);
        shadowOf(app).grantPermissions("com.google.android.permission.BROADCAST_DATA_MESSAGE",
                android.Manifest.permission.WRITE_GSERVICES);
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<String>();
        // Lists, in order, the actions of every intent the app has broadcast so far.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void binderCheckinSendsRequestAndHandlesReply() throws Exception {
        // "1f" is read as hex, giving the request id 0x1f = 31.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "1f");
        Checkin.updateStats(resolver, Checkin.Stats.Tag.NETWORK_RX_MOBILE, 3, 4.5);
        Settings.Gservices.putString(resolver, "stale", "x");
        server.digest = "d1";
        server.settings.put("foo", "bar");
        server.intents.put(new JSONObject().put("action", "test.FROM_SERVER"));

        assertTrue(binder.checkin());
        settle();

        JSONObject request = server.checkins.get(0);
        assertEquals(0x1f, request.getLong("id"));
        assertEquals(Locale.getDefault().toString(), request.getString("locale"));
        JSONObject checkin = request.getJSONObject("checkin");
        assertEquals(Build.FINGERPRINT, checkin.getJSONObject("build").getString("id"));
        assertEquals("unknown", checkin.getString("roaming"));
        // The first event of the request is SYSTEM_BOOT, which the events table already held; the
        // stat is the row written above, with its sum of 4.5.
        assertEquals("SYSTEM_BOOT", checkin.getJSONArray("event").getJSONObject(0).get("tag"));
        JSONObject stat = checkin.getJSONArray("stat").getJSONObject(0);
        assertEquals("NETWORK_RX_MOBILE", stat.get("tag"));
        assertEquals(4.5, stat.getDouble("sum"), 0);

        // SYSTEM_BOOT was sent and removed, leaving GSERVICES_UPDATE and CHECKIN_SUCCESS, and the
        // sent stats are gone from their table.
        assertEquals(List.of("GSERVICES_UPDATE", "CHECKIN_SUCCESS"), events());
        assertEquals(0, resolver.query(Checkin.Stats.CONTENT_URI, null, null, null, null)
                .getCount());
        // The server's settings replace the old ones: "stale", absent from the reply, is removed,
        // while foo and the digest d1 are stored.
        assertNull(Settings.Gservices.getString(resolver, "stale"));
        assertEquals("bar", Settings.Gservices.getString(resolver, "foo"));
        assertEquals("d1", Settings.Gservices.getString(resolver, "digest"));
        // The reply's intent is broadcast, and so is GSERVICES_CHANGED.
        assertTrue(broadcastActions().contains("test.FROM_SERVER"));
        assertTrue(broadcastActions().contains(
                "com.google.gservices.intent.action.GSERVICES_CHANGED"));

        // The logging id is made once and kept.
        binder.checkin();
        assertEquals(request.getLong("logging_id"), server.checkins.get(1).getLong("logging_id"));
    }

    @Test
    public void refusedOrFailedCheckinLogsFailureAndKeepsData() throws Exception {
        Checkin.updateStats(resolver, Checkin.Stats.Tag.NETWORK_TX_MOBILE, 1, 2);
        // The loop tries a 200 reply with statsOk false and a 500 reply with statsOk true; each
        // must end in IllegalStateException.
        for (int status : new int[] { 200, 500 }) {
            server.statsOk = status != 200;
            server.checkinStatus = status;
            try {
                binder.checkin();
                fail("checkin succeeded with status " + status);
            } catch (IllegalStateException expected) {
            }
        }
        // Each failure logs CHECKIN_FAILURE, SYSTEM_BOOT stays unsent, and the stats row is kept.
        assertEquals(List.of("SYSTEM_BOOT", "CHECKIN_FAILURE", "CHECKIN_FAILURE"), events());
        assertEquals(1, resolver.query(Checkin.Stats.CONTENT_URI, null, null, null, null)
                .getCount());
    }

    @Test
    public void overflowingEventsGoInMoreThanOneRequest() throws Exception {
        // The 150 stored events plus SYSTEM_BOOT make 151, more than the 100 one request takes, so
        // a second request follows within the same checkin.
        for (int i = 0; i < 150; i++) {
            ContentValues values = new ContentValues();
            values.put(Checkin.Events.TAG, "test_event");
            values.put(Checkin.Events.DATE, 1000 + i);
            resolver.insert(Checkin.Events.CONTENT_URI, values);
        }
        binder.checkin();
        assertEquals(2, server.checkins.size());
        assertEquals(100, server.checkins.get(0).getJSONObject("checkin")
                .getJSONArray("event").length());
        // Every test_event was sent and removed from the events table.
        assertFalse(events().contains("test_event"));
    }

    @Test
    public void broadcastAndTrustedRemoteIntentCheckIn() throws Exception {
        send(new Intent(CHECKIN));
        assertEquals(1, server.checkins.size());
        // A remote intent with the CHECKIN category is ignored until it carries
        // from_trusted_server set to true.
        Intent remote = new Intent(REMOTE_INTENT).addCategory(CHECKIN);
        send(remote);
        assertEquals(1, server.checkins.size());
        send(remote.putExtra("android.intent.extra.from_trusted_server", true));
        assertEquals(2, server.checkins.size());
    }

    @Test
    public void disabledPropertyOrBackgroundDataOffStopCheckin() throws Exception {
        // ro.config.nocheckin set to true blocks the first broadcast and background data turned
        // off blocks the second, so the server receives nothing.
        SystemProperties.set("ro.config.nocheckin", "true");
        send(new Intent(CHECKIN));
        SystemProperties.set("ro.config.nocheckin", "false");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setBackgroundDataSetting(false);
        send(new Intent(CHECKIN));
        assertEquals(0, server.checkins.size());
    }

    @Test
    public void marketOnlyCheckinSendsPropertiesAndClearsMarketCheckin() throws Exception {
        ContentValues values = new ContentValues();
        values.put("tag", Checkin.Properties.Tag.MARKET_CHECKIN.toString());
        values.put("value", "apps");
        resolver.insert(Checkin.Properties.CONTENT_URI, values);

        // With market_only, the request carries the MARKET_CHECKIN property but no events, and the
        // properties table is cleared, while SYSTEM_BOOT stays for the next full checkin.
        send(new Intent(CHECKIN).putExtra("market_only", true));

        JSONObject request = server.checkins.get(0);
        assertEquals("apps", request.getString("market_checkin"));
        assertFalse(request.getJSONObject("checkin").has("event"));
        assertEquals(0, resolver.query(Checkin.Properties.CONTENT_URI, null, null, null, null)
                .getCount());
        assertEquals(List.of("SYSTEM_BOOT"), events());
    }

    @Test
    public void kernelEventsAndNetworkAndClockStatsReachTheRequest() throws Exception {
        // Only tags named in checkin_events are copied from the event log; no_such_tag matches
        // nothing, and the 2740 event, not listed, is left out.
        Settings.Gservices.putString(resolver, "checkin_events", "battery_level,no_such_tag");
        EventLog.writeEvent(2722, 90, 4000, "hot");
        EventLog.writeEvent(2740, 1);
        // The starting counters are read before the shadow values are set, because the expected
        // stat is the difference from them.
        long bytes = TrafficStats.getMobileRxBytes();
        long packets = TrafficStats.getMobileRxPackets();
        ShadowTrafficStats.setMobileRxBytes(1000);
        ShadowTrafficStats.setMobileRxPackets(10);
        ShadowSystemClock.advanceBy(5, TimeUnit.SECONDS);

        binder.checkin();

        JSONObject checkin = server.checkins.get(0).getJSONObject("checkin");
        JSONArray events = checkin.getJSONArray("event");
        List<String> kernel = new ArrayList<String>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (!e.getString("tag").startsWith("SYSTEM")) {
                kernel.add(e.get("tag") + e.optString("value"));
            }
        }
        // The 2722 event arrives as battery_level, with its values 90, 4000 and "hot" as a JSON
        // array.
        assertEquals(List.of("battery_level[90,4000,\"hot\"]"), kernel);
        JSONArray stats = checkin.getJSONArray("stat");
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < stats.length(); i++) {
            JSONObject s = stats.getJSONObject(i);
            found.add(s.get("tag") + ":" + s.getInt("count") + ":" + s.getDouble("sum"));
        }
        // Advancing the clock 5 seconds gives both elapsed stats a sum of 5.0 with count 0; the
        // mobile receive stat carries the packet change as count and the byte change as sum.
        assertEquals(List.of("ELAPSED_REALTIME_SEC:0:5.0", "ELAPSED_UPTIME_SEC:0:5.0",
                "NETWORK_RX_MOBILE:" + (10 - packets) + ":" + (1000.0 - bytes)), found);
    }

    private void connectivity(boolean up) throws InterruptedException {
        // Builds a mobile NetworkInfo in the connected or disconnected state and delivers it in a
        // connectivity broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true,
                up ? State.CONNECTED : State.DISCONNECTED);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    /** The interval of the scheduled checkin alarm, 0 if none. */
    private long alarmInterval() {
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        return alarm == null ? 0 : alarm.interval;
    }

    @Test
    public void connectivitySchedulesAndCancelsCheckins() throws Exception {
        shadowOf(TelephonyManager.getDefault()).setIsNetworkRoaming(true);
        connectivity(true);
        // With no checkin_interval set, coming up while roaming schedules an alarm every 2 hours
        // and logs NETWORK_UP after SYSTEM_BOOT.
        assertEquals(2 * AlarmManager.INTERVAL_HOUR, alarmInterval());
        assertEquals("NETWORK_UP", events().get(1));

        // A repeated connect does not reschedule.
        Settings.Gservices.putString(resolver, "checkin_interval", "3600");
        connectivity(true);
        // The new checkin_interval of 3600 seconds does not take effect on a second connect.
        assertEquals(2 * AlarmManager.INTERVAL_HOUR, alarmInterval());

        binder.checkin();
        // The request reports roaming as "mobile-roaming", and the checkin reschedules with the
        // new 3600 seconds, one hour.
        assertEquals("mobile-roaming",
                server.checkins.get(0).getJSONObject("checkin").getString("roaming"));
        assertEquals(AlarmManager.INTERVAL_HOUR, alarmInterval());

        connectivity(false);
        // Going down cancels the alarm and logs NETWORK_DOWN.
        assertEquals(0, alarmInterval());
        assertTrue(events().contains("NETWORK_DOWN"));
    }

    @Test
    public void timeChangeReschedulesWithinTheIntervalBounds() throws Exception {
        connectivity(true);
        // The settings are in seconds: 60 is raised to 600000 ms, ten minutes; 1000000 is lowered
        // to two days; abc gives two hours; 3600 gives one hour; and 0 leaves alarmInterval at 0.
        String[] settings = { "60", "1000000", "abc", "3600", "0" };
        long[] intervals = { 600000L, 2 * AlarmManager.INTERVAL_DAY,
                2 * AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, 0 };
        for (int i = 0; i < settings.length; i++) {
            Settings.Gservices.putString(resolver, "checkin_interval", settings[i]);
            // Each TIME_CHANGED broadcast reads checkin_interval again and reschedules.
            send(new Intent(Intent.ACTION_TIME_CHANGED));
            assertEquals(settings[i], intervals[i], alarmInterval());
        }
    }

    @Test
    public void overrideBroadcastSetsKeepsAndResetsOverrides() throws Exception {
        String override = "com.google.gservices.intent.action.GSERVICES_OVERRIDE";
        // An override extra sets that setting, records its name under "override" and replaces the
        // digest with one starting "override-".
        send(new Intent(override).putExtra("foo", "mine"));
        assertEquals("mine", Settings.Gservices.getString(resolver, "foo"));
        assertEquals("foo", Settings.Gservices.getString(resolver, "override"));
        assertTrue(Settings.Gservices.getString(resolver, "digest").startsWith("override-"));

        server.digest = "d2";
        server.settings.put("foo", "theirs");
        binder.checkin();
        // A later checkin does not overwrite the overridden foo with the server's value.
        assertEquals("mine", Settings.Gservices.getString(resolver, "foo"));
        assertEquals("foo", Settings.Gservices.getString(resolver, "override"));

        // Resetting asks for a checkin, which brings the server's value.
        send(new Intent(override).putExtra("foo", ""));
        // The empty value ends the override and triggers the second request, and foo then takes
        // the server's "theirs".
        assertEquals(2, server.checkins.size());
        assertEquals("theirs", Settings.Gservices.getString(resolver, "foo"));
        assertEquals("", Settings.Gservices.getString(resolver, "override"));
    }
}
