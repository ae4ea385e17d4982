/*
 * Checks HuaweiPushClient and its receivers. isSupport needs the appid meta-data and a HUAWEI
 * manufacturer. init then connect broadcasts a token, while connect without init or after destroy
 * broadcasts APICLIENT_NOT_CONNECTED. Registration and message intents sent to the app become
 * RegisterMgr results and log lines. setUp calls destroy so each test begins with the client not
 * initialised.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.huawei.android.hms.agent.HMSAgent;
import com.zalrevio.library_push_base.utils.RegisterMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HuaweiPushTest {
    private Application app;
    private final List<Intent> results = new ArrayList<>();
    private final HuaweiPushClient client = new HuaweiPushClient();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(RegisterMgr.ACTION_REGISTER_RESULT), Context.RECEIVER_NOT_EXPORTED);
        client.destroy();
    }

    private void setAppId(String appId) {
        Bundle metaData = new Bundle();
        metaData.putString("com.huawei.hms.client.appid", appId);
        // Replaces the meta-data wholesale; setAppId(null) leaves the appid key with no value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    private Intent lastResult() {
        // Idles first so queued result broadcasts reach results; with none received, get(-1)
        // throws.
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    @Test
    public void isSupportNeedsTheAppIdAndAHuaweiPhone() {
        setAppId("appid=123");
        ShadowBuild.setManufacturer("HUAWEI");
        assertTrue(client.isSupport(app));

        // An app id alone is not enough: a non-HUAWEI manufacturer makes isSupport false.
        ShadowBuild.setManufacturer("Xiaomi");
        assertFalse(client.isSupport(app));

        setAppId(null);
        ShadowBuild.setManufacturer("HUAWEI");
        assertFalse(client.isSupport(app));
    }

    @Test
    public void initThenConnectDeliversTheTokenThroughTheManifestReceiver() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        client.init(app);
        client.connect(activity);

        Intent result = lastResult();
        assertEquals("huawei", result.getStringExtra(RegisterMgr.EXTRA_CHANNEL));
        assertTrue(result.getBooleanExtra(RegisterMgr.EXTRA_SUCCESS, false));
        // The token's value is not fixed; the test only checks that it is non-empty.
        assertFalse(result.getStringExtra(RegisterMgr.EXTRA_REG_ID).isEmpty());
    }

    @Test
    public void connectWithoutInitOrAfterDestroyPostsTheFailureCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        client.connect(activity);
        Intent result = lastResult();
        assertFalse(result.getBooleanExtra(RegisterMgr.EXTRA_SUCCESS, true));
        // The failure code is sent as the decimal string of HMSAgent's constant.
        assertEquals(String.valueOf(HMSAgent.AgentResultCode.APICLIENT_NOT_CONNECTED),
                result.getStringExtra(RegisterMgr.EXTRA_CODE));

        client.init(app);
        client.connect(activity);
        assertTrue(lastResult().getBooleanExtra(RegisterMgr.EXTRA_SUCCESS, false));
        client.destroy();
        client.connect(activity);
        assertFalse(lastResult().getBooleanExtra(RegisterMgr.EXTRA_SUCCESS, true));
    }

    @Test
    public void receiverPostsAnEmptyTokenAsFailureAndLogsAMessage() {
        // An empty device_token array counts as a failure with code -1 and the message checked
        // below.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION")
                .setPackage(app.getPackageName())
                .putExtra("device_token", new byte[0]));
        Intent result = lastResult();
        assertFalse(result.getBooleanExtra(RegisterMgr.EXTRA_SUCCESS, true));
        assertEquals("-1", result.getStringExtra(RegisterMgr.EXTRA_CODE));
        assertEquals("获取token失败", result.getStringExtra(RegisterMgr.EXTRA_MSG));

        // The message bytes are UTF-8, and the log line must end with the decoded text.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .putExtra("msg_data", "你好".getBytes(StandardCharsets.UTF_8)));
        // No RegisterMgr result follows here, so the looper is idled directly instead of going
        // through lastResult.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("HuaweiPushReceiver").stream()
                .anyMatch(log -> log.msg.endsWith("消息内容为:你好")));
    }
}
