/*
 * Stand-in for Google Play services' AdvertisingIdClient (an ad service, which cannot be had
 * here): the device's advertising id is one random id, made once.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info DEVICE_INFO = new Info(UUID.randomUUID().toString());

    /**
     * Returns at once with no main-thread check, unlike Play services, which throws when called on
     * the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return DEVICE_INFO;
    }

    public static class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
