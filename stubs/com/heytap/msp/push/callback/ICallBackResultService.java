/*
 * Stand-in for the Heytap push SDK's callback (the SDK is not served): only what this project
 * calls.
 */
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerID);
}
