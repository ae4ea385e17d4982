/*
 * Adapts the HMS agent to the shared push-client interface. isSupport requires a non-empty app id
 * from the manifest meta-data and a device whose model or manufacturer is exactly "huawei". init,
 * connect and destroy pass straight through to HMSAgent. connect also requests a token, and only a
 * failed token request is reported, to RegisterMgr.
 */
package push;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.zalrevio.library_push_base.base.IPushClient;
import com.zalrevio.library_push_base.bean.PushChannel;
import com.zalrevio.library_push_base.utils.RegisterMgr;

public class HuaweiPushClient implements IPushClient {
    private static final String TAG = HuaweiPushClient.class.getSimpleName();
    @Override
    public boolean isSupport(Application application) {
        // appId starts empty, so a failed lookup, missing meta-data or a missing key all make the
        // method return false.
        String appId = "";
        try {
            ApplicationInfo appInfo = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                Bundle metaData = appInfo.metaData;
                if (metaData != null) {
                    appId = metaData.getString("com.huawei.hms.client.appid");
                    if (!TextUtils.isEmpty(appId)){
                        // Strips an "appid=" prefix, so "appid=12345" becomes "12345".
                        appId = appId.replace("appid=","");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is only printed, which leaves appId empty so the final check fails
            // instead of throwing.
            e.printStackTrace();
        }
        // Both device fields are trimmed and lower-cased before an exact match, so "HUAWEI "
        // passes but "HUAWEI P30" does not.
        return !TextUtils.isEmpty(appId) && ("huawei".equals(Build.MODEL.trim().toLowerCase()) || "huawei".equals(Build.MANUFACTURER.trim().toLowerCase()));
    }


    @Override
    public void init(Application app) {
        HMSAgent.init(app);
    }

    @Override
    public void connect(Activity activity) {
        HMSAgent.connect(activity, new ConnectHandler() {
            @Override
            public void onConnect(int rst) {
                Log.d(TAG, "connect: "+rst);
            }
        });
        // The token request is issued right after connect, without waiting for onConnect. A
        // non-success code is posted as a failure, with the code as text and a null message.
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int retCode) {
                Log.d(TAG, "getToken: "+retCode);
                if (retCode!= HMSAgent.AgentResultCode.HMSAGENT_SUCCESS){
                    RegisterMgr.postFail(activity,PushChannel.huawei,String.valueOf(retCode),null);
                }
            }
        });
    }

    @Override
    public void destroy() {
        HMSAgent.destroy();
    }
}
