/*
 * Drives the service's parental-control query through its binder and checks the state handed back
 * to the callback. Each test sets Gservices values and the checkin server's response, then calls
 * query, which waits for the service to finish before reading the result. setUp turns the check on
 * and sets a very long timeout. With that timeout the tests expect a status to be reused across
 * queries until a test makes it expire.
 */
package com.google.android.server.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.android.net.ParentalControlState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest extends ServiceHost {
    private final List<ParentalControlState> mResults = new ArrayList<ParentalControlState>();

    @Before
    public void setUp() {
        Settings.Gservices.putString(resolver, "parental_control_check_enabled", "true");
        Settings.Gservices.putString(resolver, "parental_control_timeout_in_ms", "100000000");
    }

    /**
     * The callback appends every result, including null, and the last entry is returned, so each
     * query must produce exactly one callback before settle returns. On a first query with no
     * callback the list is empty and get(-1) throws, so the null cases below come from the service
     * calling back with null.
     */
    private ParentalControlState query(String app) throws Exception {
        binder.getParentalControlState(mResults::add, app);
        settle();
        return mResults.get(mResults.size() - 1);
    }

    @Test
    public void redirectToTheBlockPageMeansEnabled() throws Exception {
        // A 302 whose Location matches this regex is what the test treats as filtering. The URL
        // comes back as redirectUrl, and the enabled flag is also written to the secure setting
        // checked below.
        Settings.Gservices.putString(resolver, "parental_control_redirect_regex", ".*/blocked");
        server.contentStatus = 302;
        server.contentLocation = "http://filter.example/blocked";

        ParentalControlState state = query(null);
        assertTrue(state.isEnabled);
        assertEquals("http://filter.example/blocked", state.redirectUrl);
        assertEquals("true", Settings.Secure.getString(resolver, "parental_control_enabled"));
    }

    @Test
    public void disabledCheckOrAnAppNotListedGetsNull() throws Exception {
        // "c" is not in the list "a,b" and gets null, while the listed "b" gets a real state.
        // Switching the check off then gives null even for a listed app.
        Settings.Gservices.putString(resolver, "parental_control_apps_list", "a,b");
        assertNull(query("c"));
        assertFalse(query("b").isEnabled);
        Settings.Gservices.putString(resolver, "parental_control_check_enabled", "false");
        assertNull(query("b"));
    }

    @Test
    public void litmusBodyIsComparedAndTheStatusKeptUntilItTimesOut() throws Exception {
        Settings.Gservices.putString(resolver, "parental_control_expected_response", "ok");
        // The trailing newline must not stop "ok\n" from matching the expected "ok". A matching
        // body means no filtering.
        server.contentBody = "ok\n";
        assertFalse(query(null).isEnabled);

        server.contentBody = "filtered";
        // Under setUp's long timeout the changed body is not acted on and the earlier false
        // stands. A timeout of -1 makes the stored status stale at once, so the next query sees
        // "filtered" and reports enabled.
        assertFalse(query(null).isEnabled);
        Settings.Gservices.putString(resolver, "parental_control_timeout_in_ms", "-1");
        assertTrue(query(null).isEnabled);

        // A redirect that does not match keeps the last status.
        Settings.Gservices.putString(resolver, "parental_control_redirect_regex", "nothing");
        server.contentStatus = 302;
        server.contentLocation = "http://elsewhere/";
        assertTrue(query(null).isEnabled);
        // The redirect URL is reported only when it matches the regex, so this non-matching one
        // gives null.
        assertNull(query(null).redirectUrl);
    }
}
