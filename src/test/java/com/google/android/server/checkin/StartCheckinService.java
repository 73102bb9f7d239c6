/*
 * Brings up CheckinService with the providers registered but without the checkin server or URL
 * rules, then prints each event the service logged while starting. It asserts nothing.
 */
package com.google.android.server.checkin;

import android.database.Cursor;
import android.provider.Checkin;
import android.provider.CheckinProvider;
import android.provider.GservicesProvider;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts CheckinService in its host as the system does, with the stand-in providers registered,
 * and prints the boot events it logged. Run it by name (see README); surefire leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCheckinService {
    @Test
    public void start() {
        Robolectric.setupContentProvider(CheckinProvider.class, Checkin.AUTHORITY);
        Robolectric.setupContentProvider(GservicesProvider.class, Settings.Gservices.AUTHORITY);
        CheckinService service = Robolectric.setupService(CheckinService.class);
        System.out.println("CheckinService started; binder: " + service.onBind(null));
        // Sorted by date only, so events logged in the same millisecond may print in any order,
        // unlike ServiceHost.events, which also sorts by _id.
        Cursor c = service.getContentResolver().query(Checkin.Events.CONTENT_URI, null, null,
                null, "date");
        while (c.moveToNext()) {
            System.out.println("event " + c.getString(c.getColumnIndex("tag")) + " at "
                    + c.getLong(c.getColumnIndex("date")));
        }
        c.close();
    }
}
