/*
 * Turns a channel's registration outcome into one intent for RegisterMgr's action and broadcasts
 * it. A success carries the register id, and a failure carries a code and a message. Receivers
 * tell the two apart by EXTRA_SUCCESS.
 */
package com.zalrevio.library_push_base.utils;

import android.content.Context;
import android.content.Intent;

import com.zalrevio.library_push_base.bean.PushChannel;

/**
 * Hands a channel's registration result to the app as a broadcast kept to the app's own package.
 */
public class RegisterMgr {
    /**
     * Receivers filter on this action and then read the EXTRA_ keys below; the channel arrives as
     * the enum name, e.g. "oppo".
     */
    public static final String ACTION_REGISTER_RESULT = "com.zalrevio.push.REGISTER_RESULT";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_SUCCESS = "success";
    public static final String EXTRA_REG_ID = "regId";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_MSG = "msg";

    public static void postSuccess(Context context, PushChannel channel, String regId) {
        context.sendBroadcast(newResult(context, channel, true).putExtra(EXTRA_REG_ID, regId));
    }

    public static void postFail(Context context, PushChannel channel, String code, String msg) {
        context.sendBroadcast(newResult(context, channel, false)
                .putExtra(EXTRA_CODE, code)
                .putExtra(EXTRA_MSG, msg));
    }

    /**
     * Shared by both outcomes, so every result carries the channel and the success flag before the
     * outcome-specific extras are added.
     */
    private static Intent newResult(Context context, PushChannel channel, boolean success) {
        return new Intent(ACTION_REGISTER_RESULT)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_CHANNEL, channel.name())
                .putExtra(EXTRA_SUCCESS, success);
    }
}
