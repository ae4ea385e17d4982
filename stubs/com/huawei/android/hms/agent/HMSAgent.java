/*
 * Stand-in for Huawei's HMSAgent and the HMS push service behind it, which stand for the phone's
 * push service (not served): it connects once init has run and hands out a fresh token the way the
 * service does, as a REGISTRATION broadcast to the app's own package. Only what this project calls.
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HMSAgent {
    public static final class AgentResultCode {
        public static final int HMSAGENT_SUCCESS = 0;
        public static final int HMSAGENT_NO_INIT = -1000;
        public static final int APICLIENT_NOT_CONNECTED = -1001;
    }

    private static Application application;
    private static boolean connected;

    public static void init(Application app) {
        application = app;
    }

    /**
     * The activity is not used in this stub; the real agent uses it to show the prompt to install
     * or update HMS when connecting fails.
     */
    public static void connect(Activity activity, ConnectHandler handler) {
        connected = application != null;
        handler.onConnect(connected ? AgentResultCode.HMSAGENT_SUCCESS : AgentResultCode.HMSAGENT_NO_INIT);
    }

    public static void destroy() {
        application = null;
        connected = false;
    }

    public static final class Push {
        public static void getToken(GetTokenHandler handler) {
            if (!connected) {
                handler.onResult(AgentResultCode.APICLIENT_NOT_CONNECTED);
                return;
            }
            handler.onResult(AgentResultCode.HMSAGENT_SUCCESS);
            String token = UUID.randomUUID().toString();
            application.sendBroadcast(new Intent(PushReceiver.ACTION_REGISTRATION)
                    .setPackage(application.getPackageName())
                    .putExtra("device_token", token.getBytes(StandardCharsets.UTF_8))
                    .putExtra("belongId", application.getPackageName()));
        }
    }
}
