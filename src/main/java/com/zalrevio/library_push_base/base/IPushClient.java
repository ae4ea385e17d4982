/*
 * Contract each push channel implements: callers check isSupport, then init with the Application,
 * connect with an Activity, and finally destroy.
 */
package com.zalrevio.library_push_base.base;

import android.app.Activity;
import android.app.Application;

/**
 * One push channel: whether this phone and app can use it, and its life cycle.
 */
public interface IPushClient {
    boolean isSupport(Application application);

    void init(Application application);

    void connect(Activity activity);

    void destroy();
}
