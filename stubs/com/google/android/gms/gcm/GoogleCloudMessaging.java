/*
 * Stand-in for Google Cloud Messaging's client (Google's server, which cannot be had here):
 * register hands back a new token made for this app and its senders, unregister drops it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static String token;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0].isEmpty())
            throw new IOException("INVALID_SENDER");
        token = context.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
        return token;
    }

    public void unregister() throws IOException {
        token = null;
    }
}
