/*
 * Connects the app to the OPPO (HeyTap) push service behind the shared IPushClient interface.
 * isSupport reads the app key and secret from the manifest meta-data and only initialises the SDK
 * when both are present. init then registers with those stored values, so isSupport has to run
 * first on the same instance. Registration results are reported through RegisterMgr under the oppo
 * channel.
 */
package com.zalrevio.push_oppo;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.zalrevio.library_push_base.base.IPushClient;
import com.zalrevio.library_push_base.bean.PushChannel;
import com.zalrevio.library_push_base.utils.RegisterMgr;

public class OppoPushClient implements IPushClient {
    private static final String TAG = "OppoPushClient";

    private String appKey = "";
    private String appSecret = "";

    @Override
    public boolean isSupport(Application app) {
        try {
            // A missing meta-data key gives null, which TextUtils.isEmpty below treats like an
            // empty string, so support is then reported as false without touching the SDK.
            ApplicationInfo appInfo = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                Bundle metaData = appInfo.metaData;
                if (metaData != null) {
                    appKey = metaData.getString("oppo_app_key");
                    appSecret = metaData.getString("oppo_app_secret");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret)) {
            HeytapPushManager.init(app, true);
            return HeytapPushManager.isSupportPush();
        }

        return false;
    }

    @Override
    public void init(final Application app) {
        HeytapPushManager.register(app, appKey, appSecret, new PushCallbackImpl() {
            @Override
            public void onRegister(int code, String registerID) {
                super.onRegister(code, registerID);
                // Code 0 counts as success; any other code is posted as a failure, with the code
                // as text and whatever register ID came back.
                if (code == 0) {
                    RegisterMgr.postSuccess(app, PushChannel.oppo, registerID);
                } else {
                    RegisterMgr.postFail(app, PushChannel.oppo, String.valueOf(code), registerID);
                }
            }
        });

        // A register ID the SDK already holds is posted at once instead of waiting for the
        // callback, so success can arrive from both paths.
        final String registerID = HeytapPushManager.getRegisterID();
        if (!TextUtils.isEmpty(registerID)) {
            RegisterMgr.postSuccess(app, PushChannel.oppo, registerID);
        }

        HeytapPushManager.requestNotificationPermission();
    }

    @Override
    public void connect(Activity activity) {
        Log.d(TAG, "not support");
    }

    @Override
    public void destroy() {
        Log.d(TAG, "not support");
    }
}
