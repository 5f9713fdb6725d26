package com.torritix.android.fota.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Addresses of the web service and of the support desk. Each address ends with "/" and is read
 * from a system property at every call, with a placeholder as default, so a setting points the
 * app at another server: fota.ws.prod, fota.ws.test, fota.zendesk.
 */
public class Constants {
    private static final String PREFS_FILE = "com.torritix.android.fota";
    private static final String PREFS_WS_PROD = "com.torritix.android.fota.keys.wsProd";

    private static final String WS_ADDRESS_PROD = "https://api.example.invalid/v1/";
    private static final String WS_ADDRESS_TEST = "https://api-test.example.invalid/v1/";
    private static final String ZENDESK_ADDRESS = "https://support.example.invalid/api/v2/";

    /**
     * The address that hasWsAddressChanged last saw; null before its first call.
     */
    private static String lastWsAddress;

    /**
     * The production address unless the stored flag selects the test environment.
     */
    public static String getWsAddress(Context context) {
        return isWsAddressProd(context) ? System.getProperty("fota.ws.prod", WS_ADDRESS_PROD)
                : System.getProperty("fota.ws.test", WS_ADDRESS_TEST);
    }

    /**
     * True once for each change of getWsAddress since the previous call; the first call gives
     * false.
     */
    public static synchronized boolean hasWsAddressChanged(Context context) {
        String address = getWsAddress(context);
        boolean changed = lastWsAddress != null && !lastWsAddress.equals(address);
        lastWsAddress = address;
        return changed;
    }

    /**
     * Where the web service takes (POST) and serves (GET) the user's image, by token.
     */
    public static String getUserImageAddress(Context context) {
        return getWsAddress(context) + "users/me/image";
    }

    public static boolean isWsAddressProd(Context context) {
        return getPreferences(context).getBoolean(PREFS_WS_PROD, true);
    }

    public static void setWsAddressProd(boolean prod, Context context) {
        getPreferences(context).edit().putBoolean(PREFS_WS_PROD, prod).apply();
    }

    public static String getZendeskAddress(Context context) {
        return System.getProperty("fota.zendesk", ZENDESK_ADDRESS);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
