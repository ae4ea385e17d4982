/*
 * Implements Heytap's ICallBackResultService; onRegister writes only the result code to the debug
 * log under this class's tag.
 */
package com.zalrevio.push_oppo;

import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;

/**
 * Logs what the Heytap push service answers; OppoPushClient hands the result on.
 */
public class PushCallbackImpl implements ICallBackResultService {
    private static final String TAG = "PushCallbackImpl";

    @Override
    public void onRegister(int code, String registerID) {
        Log.d(TAG, "onRegister: " + code);
    }
}
