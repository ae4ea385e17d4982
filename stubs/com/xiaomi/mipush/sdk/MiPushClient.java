/*
 * Stand-in for the Xiaomi push SDK, which stands for the phone's push service (not served): it
 * registers any app and keeps the id in the app's preferences. Only what this project calls.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private static final String PREFS = "mipush";
    private static final String KEY_REG_ID = "regId";

    public static void registerPush(Context context, String appId, String appKey) {
        String regId = appId + "@" + context.getPackageName();
        // The id is stored at once in this stub; the real client gets it from the push service
        // later and hands it to a PushMessageReceiver.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REG_ID, regId).apply();
    }

    public static String getRegId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, null);
    }
}
