/*
 * Base class for the service tests. Before each test it registers the providers, starts the
 * checkin server, points the fixed URLs at it, and creates and binds CheckinService, leaving
 * resolver, server, service and binder for subclasses. The service works on the main looper and on
 * threads it starts, so tests call settle, or send for broadcasts, before asserting. events and
 * eventValue read back what the service logged through the checkin provider.
 */
package com.google.android.server.checkin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.ICheckinService;
import android.os.Looper;
import android.provider.Checkin;
import android.provider.CheckinProvider;
import android.provider.GservicesProvider;
import android.provider.Settings;

import com.android.internal.os.RecoverySystem;
import com.google.android.server.checkin.stubs.CheckinServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host as the system runs the service: the stand-in providers registered, a stand-in checkin
 * server that the code's fixed URLs point at (url: rules in Gservices, also handed out with the
 * server's settings), and the service created and bound.
 */
abstract class ServiceHost {
    static final String[] FIXED_PREFIXES = {
        "http://android.clients.google.com/", "https://android.clients.google.com/"
    };

    Application app;
    ContentResolver resolver;
    CheckinServer server;
    CheckinService service;
    ICheckinService binder;
    /**
     * Threads alive before the service started. settle waits only on threads missing from this
     * set.
     */
    private final Set<Thread> mKnownThreads = new HashSet<Thread>();

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Robolectric.setupContentProvider(CheckinProvider.class, Checkin.AUTHORITY);
        Robolectric.setupContentProvider(GservicesProvider.class, Settings.Gservices.AUTHORITY);
        server = new CheckinServer();
        for (int i = 0; i < FIXED_PREFIXES.length; i++) {
            // Stored under the names url:stub0 and url:stub1, because the client only reads rules
            // whose names start with "url:".
            String rule = FIXED_PREFIXES[i] + " rewrite " + server.url();
            Settings.Gservices.putString(resolver, "url:stub" + i, rule);
            server.settings.put("url:stub" + i, rule);
        }
        // Taken before the service is created, so threads started in its onCreate count as new and
        // are joined by settle.
        mKnownThreads.addAll(Thread.getAllStackTraces().keySet());
        // Removed so that a log left over from an earlier test is not reported as a recovery log
        // when the service boots.
        RecoverySystem.LOG_FILE.delete();
        service = Robolectric.setupService(CheckinService.class);
        // onBind returns the in-process Stub, so asInterface hands back the same object and binder
        // calls run directly on the test thread.
        binder = ICheckinService.Stub.asInterface(service.onBind(new Intent()));
    }

    @After
    public void tearDownHost() {
        server.stop();
    }

    /** Runs the main looper and waits for the threads the service started, until none is left. */
    void settle() throws InterruptedException {
        // Loops until a pass finds no new thread: idling the looper can start threads, and a
        // finished thread can leave looper work behind. Each new thread is recorded before it is
        // joined, for at most 20 seconds, so a thread that never ends costs one 20-second wait and
        // is not waited on again.
        for (boolean more = true; more; ) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (mKnownThreads.add(t)) {
                    t.join(20000);
                    more = true;
                }
            }
        }
    }

    void send(Intent intent) throws InterruptedException {
        // The broadcast is delivered through the main looper, so settle both runs the receiver and
        // waits for any threads the receiver starts.
        app.sendBroadcast(intent);
        settle();
    }

    /** The tags of the stored events, oldest first. */
    List<String> events() {
        List<String> tags = new ArrayList<String>();
        // Sorting by date and then _id keeps insertion order for events logged in the same
        // millisecond.
        Cursor c = resolver.query(Checkin.Events.CONTENT_URI, null, null, null, "date, _id");
        while (c.moveToNext()) tags.add(c.getString(c.getColumnIndexOrThrow("tag")));
        c.close();
        return tags;
    }

    /** The value of the last stored event with this tag, or null. */
    String eventValue(String tag) {
        // _id only grows, so descending order puts the newest row with this tag first.
        Cursor c = resolver.query(Checkin.Events.CONTENT_URI, new String[] { "value" }, "tag=?",
                new String[] { tag }, "_id DESC");
        try {
            return c.moveToNext() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
