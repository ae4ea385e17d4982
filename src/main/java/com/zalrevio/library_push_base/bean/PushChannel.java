/*
 * Names the push channels; RegisterMgr broadcasts them by enum name.
 */
package com.zalrevio.library_push_base.bean;

public enum PushChannel {
    oppo, huawei
}
