/*
 * Stand-in for Huawei's HMSAgent connect callback (not served).
 */
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
