/*
 * Holds only a log tag constant; the class has no other members.
 */
package com.zalrevio.push_xiaomi;

public class XiaomiPushReceiver {
    public static final String TAG = "XiaomiPushReceiver";
}
