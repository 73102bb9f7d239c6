/*
 * Stand-in for com.google.android.net.GoogleHttpClient, which the SDK 35 host does not have. It
 * hands on to Apache httpclient 4.0.1: one thread-safe client that sends the user agent, follows
 * no redirects and hands each response back whole, so that no connection stays held.
 * URL rules come from Gservices settings named "url:...", ordered by name; the first whose prefix
 * matches applies. A rule's value is "<prefix> rewrite <new prefix>" or "<prefix> block".
 */
package com.google.android.net;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.Settings;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class GoogleHttpClient {
    /** Thrown when a URL rule blocks the request. */
    public static class BlockedRequestException extends IOException {
        public BlockedRequestException(String url) {
            super("Blocked by a URL rule: " + url);
        }
    }

    private final ContentResolver mResolver;
    private final DefaultHttpClient mClient;

    /** gzipCapable is accepted for its callers; responses are taken as the server sends them. */
    public GoogleHttpClient(ContentResolver resolver, String userAgent, boolean gzipCapable) {
        mResolver = resolver;
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpClientParams.setRedirecting(params, false);
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
    }

    public HttpResponse execute(HttpRequestBase request) throws IOException {
        String original = request.getURI().toString();
        String url = applyRules(original);
        if (url == null) throw new BlockedRequestException(original);
        request.setURI(URI.create(url));
        HttpResponse response = mClient.execute(request);
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            response.setEntity(new BufferedHttpEntity(entity));
            entity.consumeContent();
        }
        return response;
    }

    /** Returns the URL as the first matching rule leaves it, or null if that rule blocks it. */
    private String applyRules(String url) {
        Cursor c = mResolver.query(Settings.Gservices.CONTENT_URI,
                new String[] { Settings.Gservices.VALUE }, Settings.Gservices.NAME + " LIKE ?",
                new String[] { "url:%" }, Settings.Gservices.NAME);
        try {
            while (c != null && c.moveToNext()) {
                String value = c.getString(0);
                String[] rule = value == null ? new String[0] : value.trim().split("\\s+");
                if (rule.length < 2 || !url.startsWith(rule[0])) continue;
                if (rule[1].equals("block")) return null;
                if (rule[1].equals("rewrite") && rule.length == 3) {
                    return rule[2] + url.substring(rule[0].length());
                }
            }
        } finally {
            if (c != null) c.close();
        }
        return url;
    }
}
