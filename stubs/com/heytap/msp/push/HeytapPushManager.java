/*
 * Stand-in for the Heytap push SDK, which stands for the phone's push service (not served): a
 * phone whose push service is there once init has run, and that registers any app with a key and
 * a secret. Only what this project calls.
 */
package com.heytap.msp.push;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {
    private static final int CODE_MISSING_KEY = -2;

    private static boolean initialized;
    private static String registerID;

    public static void init(Context context, boolean debugMode) {
        initialized = true;
    }

    public static boolean isSupportPush() {
        return initialized;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            registerID = null;
            callback.onRegister(CODE_MISSING_KEY, null);
            return;
        }
        registerID = appKey + "@" + context.getPackageName();
        // The callback runs at once on the caller's thread in this stub, whereas the real SDK
        // answers later, from its push service.
        callback.onRegister(0, registerID);
    }

    public static String getRegisterID() {
        return registerID;
    }

    /**
     * The phone's own prompt; nothing to do here.
     */
    public static void requestNotificationPermission() {
    }
}
