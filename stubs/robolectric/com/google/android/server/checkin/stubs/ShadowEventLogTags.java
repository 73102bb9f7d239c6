/*
 * Stand-in for the tag map of android.util.EventLogTags, which is hollow in the SDK 35 host: a
 * Robolectric shadow (named in robolectric.properties) that reads stubs/event-log-tags.
 */
package com.google.android.server.checkin.stubs;

import android.util.EventLogTags;
import android.util.EventLogTags.Description;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EventLogTags.class)
public class ShadowEventLogTags {
    /**
     * Read relative to the working directory, unlike the real EventLogTags, which reads
     * /system/etc/event-log-tags; the map below is static, so all instances share one parse.
     */
    private static final String TAGS_FILE = "stubs/event-log-tags";
    private static Map<Object, Description> sTags;

    private static synchronized Map<Object, Description> tags() {
        if (sTags == null) {
            sTags = new HashMap<Object, Description>();
            try (BufferedReader reader = new BufferedReader(new FileReader(TAGS_FILE))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length < 2 || fields[0].startsWith("#")) continue;
                    int tag = Integer.parseInt(fields[0]);
                    Description d = ReflectionHelpers.callConstructor(Description.class,
                            ClassParameter.from(int.class, tag),
                            ClassParameter.from(String.class, fields[1]));
                    sTags.put(tag, d);
                    sTags.put(fields[1], d);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Can't read " + TAGS_FILE, e);
            }
        }
        return sTags;
    }

    @Implementation
    protected Description get(String name) {
        return tags().get(name);
    }

    @Implementation
    protected Description get(int tag) {
        return tags().get(tag);
    }
}
