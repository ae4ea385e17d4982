/*
 * Checks OppoPushClient against the manifest meta-data. With oppo_app_key and oppo_app_secret it
 * is supported, and init broadcasts a success carrying a register id. With neither key, isSupport
 * is false and init still broadcasts a single failure with code -2. A not-exported receiver for
 * RegisterMgr's action collects every result.
 */
package com.zalrevio.push_oppo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.zalrevio.library_push_base.utils.RegisterMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OppoPushClientTest {
    private Application app;
    /**
     * Filled by the receiver on the main looper, so each test idles the looper before reading it.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered in setUp so a result posted during init is never missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(RegisterMgr.ACTION_REGISTER_RESULT), Context.RECEIVER_NOT_EXPORTED);
    }

    private void setMetaData(Bundle metaData) {
        // Replaces the whole meta-data Robolectric returns for this package, so each test starts
        // only with the keys it sets.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    @Test
    public void withKeysItIsSupportedAndInitPostsTheRegisterId() {
        Bundle metaData = new Bundle();
        metaData.putString("oppo_app_key", "key1");
        metaData.putString("oppo_app_secret", "secret1");
        setMetaData(metaData);

        OppoPushClient client = new OppoPushClient();
        assertTrue(client.isSupport(app));
        client.init(app);
        // init's result arrives as a broadcast; idling the main looper delivers it into results.
        shadowOf(Looper.getMainLooper()).idle();

        Intent result = results.get(0);
        assertEquals("oppo", result.getStringExtra(RegisterMgr.EXTRA_CHANNEL));
        assertTrue(result.getBooleanExtra(RegisterMgr.EXTRA_SUCCESS, false));
        // The expected register id for app key key1.
        assertEquals("key1@com.zalrevio", result.getStringExtra(RegisterMgr.EXTRA_REG_ID));
    }

    @Test
    public void withoutKeysItIsNotSupportedAndInitPostsFailure() {
        setMetaData(new Bundle());

        OppoPushClient client = new OppoPushClient();
        assertFalse(client.isSupport(app));
        // init is called even though isSupport said no, to show it reports a failure rather than
        // staying silent.
        client.init(app);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast: no success follows the failure.
        assertEquals(1, results.size());
        assertEquals("oppo", results.get(0).getStringExtra(RegisterMgr.EXTRA_CHANNEL));
        assertFalse(results.get(0).getBooleanExtra(RegisterMgr.EXTRA_SUCCESS, true));
        assertEquals("-2", results.get(0).getStringExtra(RegisterMgr.EXTRA_CODE));
    }
}
