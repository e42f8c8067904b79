package com.telrevo.stub;

/**
 * Holds permission name constants only; nothing here is instantiated.
 */
public final class Manifest {
    public static final class permission {
        // Permission to receive push notifications.
        public static final String C2D_MESSAGE = "com.telrevo.ruletaloca.permission.C2D_MESSAGE";
        // Permission to receive the payment broadcast.
        public static final String PAYMENT_BROADCAST = "com.telrevo.ruletaloca.permissions.PAYMENT_BROADCAST";
    }
}
