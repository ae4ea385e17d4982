/*
 * Stand-in for Huawei's HMSAgent token callback (not served).
 */
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int retCode);
}
