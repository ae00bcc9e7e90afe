package com.teltezo.coinplix.utilities;

/**
 * Values shared across screens for the life of the process.
 */
public class GlobalVariables {
    // 1 when GCash, Maya and load payouts are offered at all (launch extra "isGCashAvailable",
    // then the user's membership record).
    public static int isGCashAvailable = 0;
    // Local clock minus the server clock, in ms, from the last getTime call.
    public static long timeDiff = 0;
    // Address of the getTime function, read by every screen that syncs with the server clock.
    public static String getTimeUrl = "https://functions.app-backend.example/getTime";
}
