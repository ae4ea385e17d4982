/*
 * Reads the Xiaomi app id and key from the app's manifest meta-data. It calls
 * MiPushClient.registerPush only when both are present, so a bad setup skips registration without
 * failing.
 */
package com.zalrevio.push_xiaomi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushClient;

public class XiaomiPushClient {

    /**
     * Registers Xiaomi push again with the app id and key from the manifest meta-data, once the
     * permissions it needs are granted.
     */
    public static void reInit(Context context) {
        String appId = null;
        String appKey = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // An app with no meta-data at all leaves both values null, and the isEmpty check below
            // then skips registration.
            if (metaData != null) {
                appId = metaData.getString("xiaomi_app_id");
                appKey = metaData.getString("xiaomi_app_key");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // TextUtils.isEmpty is true for both null and "", so a missing key and a blank one are
        // treated alike.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
            MiPushClient.registerPush(context, appId, appKey);
        }
    }
}
