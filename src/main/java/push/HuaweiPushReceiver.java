/*
 * Receives HMS push callbacks. onToken reports the token to RegisterMgr as a success, or as a
 * failure with code -1 when it is empty. onPushMsg decodes pass-through message bytes as UTF-8 and
 * only logs them.
 */
package push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.zalrevio.library_push_base.bean.PushChannel;
import com.zalrevio.library_push_base.utils.RegisterMgr;

import java.nio.charset.Charset;

public class HuaweiPushReceiver extends PushReceiver {

    private static final String TAG = HuaweiPushReceiver.class.getSimpleName();


    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // extras must be non-null, since getString is called on it directly.
        String belongId = extras.getString("belongId");
        // the token itself is not written to the log
        String content = "belongId is:" + belongId + " Token is:" + (TextUtils.isEmpty(token) ? "empty" : "received");
        Log.d(TAG, content);
        // Both a null and an empty token count as a failure.
        if (TextUtils.isEmpty(token)){
            RegisterMgr.postFail(context, PushChannel.huawei, String.valueOf(-1),"获取token失败");
        }else {
            RegisterMgr.postSuccess(context,PushChannel.huawei,token);
        }
    }

    @Override
    public void onPushMsg(Context context, byte[] msg, String extras) {
        String content = new String(msg, Charset.forName("UTF-8"));
        Log.d(TAG, "收到PUSH透传消息,消息内容为:" + content);
    }
}
