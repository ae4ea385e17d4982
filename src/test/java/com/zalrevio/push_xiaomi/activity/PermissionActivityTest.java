/*
 * Checks PermissionActivity, which requests the permissions it was started with and registers
 * Xiaomi push once all are granted. setUp writes the Xiaomi app id and key into the meta-data.
 * start launches the activity through its static start method and builds it from the started
 * intent. answer replays Android's reply to the last request. A registration shows up as
 * MiPushClient.getRegId returning REG_ID, and null means none happened.
 */
package com.zalrevio.push_xiaomi.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * The register id expected after registering with the meta-data set in setUp.
     */
    private static final String REG_ID = "2882303761@com.zalrevio";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("xiaomi_app_id", "2882303761");
        metaData.putString("xiaomi_app_key", "5123");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    private PermissionActivity start(String... permissions) {
        PermissionActivity.start(app, permissions);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Starting an activity from a non-activity context such as the Application needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup runs the creation steps, during which the activity checks its permissions and
        // makes its request.
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    /** Android's answer to the last request, with the grants as they now stand, delivered as Android does. */
    private ShadowActivity.PermissionsRequest answer(PermissionActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Each result is read from the grants in place now, so a test sets grants before
            // calling answer.
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Dispatching through Android's internal request-permissions result path reaches
        // onRequestPermissionsResult the way the platform does, rather than calling it directly.
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        return request;
    }

    @Test
    public void allGrantedRegistersAtOnceAndFinishes() {
        shadowOf(app).grantPermissions(CAMERA);
        PermissionActivity activity = start(CAMERA);
        // Everything was already granted, so no request is made and the activity finishes during
        // setup.
        assertTrue(activity.isFinishing());
        assertEquals(REG_ID, MiPushClient.getRegId(app));
    }

    @Test
    public void requestsOnlyTheDeniedAndRegistersOnceGranted() {
        shadowOf(app).grantPermissions(CAMERA);
        PermissionActivity activity = start(CAMERA, ACCESS_FINE_LOCATION);
        // CAMERA was already granted, so only the missing permission is requested.
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing registers while any permission is still missing.
        assertNull(MiPushClient.getRegId(app));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        answer(activity);
        assertTrue(activity.isFinishing());
        assertEquals(REG_ID, MiPushClient.getRegId(app));
    }

    @Test
    public void deniedForGoodFinishesUnregistered() {
        PermissionActivity activity = start(CAMERA);
        // Nothing granted and no rationale: the denial is taken as final, and the activity
        // finishes without registering.
        answer(activity);
        assertTrue(activity.isFinishing());
        assertNull(MiPushClient.getRegId(app));
    }

    @Test
    public void deniedWithRationaleAsksAgainForThatOneAlone() {
        PermissionActivity activity = start(CAMERA, ACCESS_FINE_LOCATION);
        // CAMERA is granted after the request went out, so the answer reports CAMERA granted and
        // location denied.
        shadowOf(app).grantPermissions(CAMERA);
        PackageManager packageManager = app.getPackageManager();
        // A rationale for location means it may be asked for again instead of being treated as
        // refused for good.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        ShadowActivity.PermissionsRequest first = answer(activity);

        // The activity stays open: the first request held both permissions, and the repeat asks
        // for location alone.
        assertFalse(activity.isFinishing());
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, first.requestedPermissions.length);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, again.requestedPermissions);
        assertNull(MiPushClient.getRegId(app));
    }
}
