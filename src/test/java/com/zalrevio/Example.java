/*
 * Runs each library part once under Robolectric and prints what comes back. It exercises an OSS
 * upload, download and head against OSSReplacementServer, an MQueue drained by two threads, the
 * Oppo and Huawei push clients reporting through RegisterMgr broadcasts, PermissionActivity
 * leading to a Xiaomi register id, and an arrow drawn with IMGShapeTrack. run writes the meta-data
 * every part reads first, then calls the parts in order.
 */
package com.zalrevio;

import static android.Manifest.permission.CAMERA;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.sdk.android.oss.OSSClient;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zalrevio.library_push_base.base.IPushClient;
import com.zalrevio.library_push_base.utils.RegisterMgr;
import com.zalrevio.plugin.alioss.OSSHelper;
import com.zalrevio.plugin.alioss.OSSObjectBatchInfo;
import com.zalrevio.plugin.alioss.OSSObjectInfo;
import com.zalrevio.plugin.downloader.MQueue;
import com.zalrevio.push_oppo.OppoPushClient;
import com.zalrevio.push_xiaomi.activity.PermissionActivity;
import com.zalrevio.stubs.oss.OSSReplacementServer;

import me.alnerix.imaging.core.shape.IMGShape;
import me.alnerix.imaging.core.shape.IMGShapeTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import push.HuaweiPushClient;

/**
 * The README's example: each part used as an app uses it, what came back printed.
 * Run with {@code mvn -q test -Dtest=Example}; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the meta-data an app writes into its manifest
        Bundle metaData = new Bundle();
        metaData.putString("oppo_app_key", "example-key");
        metaData.putString("oppo_app_secret", "example-secret");
        metaData.putString("com.huawei.hms.client.appid", "appid=123");
        metaData.putString("xiaomi_app_id", "2882303761");
        metaData.putString("xiaomi_app_key", "5123");
        // Writing into the package info Robolectric keeps makes getApplicationInfo with
        // GET_META_DATA return these keys, so this must happen before any client reads them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        ossHelper(app);
        taskQueue();
        pushClients(app);
        permissionScreen(app);
        shapeTrack(app);
    }

    private void ossHelper(Application app) throws Exception {
        OSSReplacementServer server = new OSSReplacementServer();
        try {
            // Null options mean the client gets its token through the auth URL, as OSSHelperTest
            // shows.
            OSSClient oss = OSSHelper.getOSSClient(app, server.getEndpoint(), server.getAuthUrl(), null);
            File source = new File(app.getCacheDir(), "hello.txt");
            Files.write(source.toPath(), "hello from the OSS helper".getBytes(StandardCharsets.UTF_8));
            OSSHelper.upload(oss, new OSSObjectBatchInfo.OSSObject("example-bucket", "docs/hello.txt", source.getPath()));

            // The downloads folder does not exist yet; OSSHelperTest shows that download creates
            // missing parent folders.
            File copy = new File(app.getCacheDir(), "downloads/hello.txt");
            OSSHelper.download(oss, new OSSObjectBatchInfo.OSSObject("example-bucket", "docs/hello.txt", copy.getPath()));
            System.out.println("OSS downloaded: " + new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
            // Head takes only the bucket and key, hence the null path and zero lengths; the result
            // prints as the object's metadata JSON.
            System.out.println("OSS head: "
                    + OSSHelper.head(oss, new OSSObjectInfo("example-bucket", "docs/hello.txt", null, false, 0, 0)));
        } finally {
            // Stopping in finally keeps a failed OSS call from leaving the server running into the
            // later parts.
            server.stop();
        }
    }

    private void taskQueue() throws InterruptedException {
        // With a limit of 2, at most two polled tasks can be unfinished at once; a third poll
        // waits for next().
        MQueue<String> queue = new MQueue<>(Arrays.asList("task1", "task2", "task3"), 2);
        // Synchronized because both workers append at once; the printed order can interleave
        // between the two threads.
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        List<Thread> workers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Thread worker = new Thread(() -> {
                // Each worker stops when poll returns null, which happens only after the queue
                // quits. The joins below depend on that.
                for (String task = queue.poll(); task != null; task = queue.poll()) {
                    order.add(task);
                    // next() frees the running slot; without it the third task's poll would wait
                    // forever.
                    queue.next();
                }
            });
            worker.start();
            workers.add(worker);
        }
        // quit(false) blocks until every task has been finished with next(), so it returns only
        // after all three tasks have run.
        queue.quit(false);
        for (Thread worker : workers) {
            worker.join();
        }
        System.out.println("MQueue ran: " + order);
    }

    private void pushClients(Application app) {
        List<String> results = new ArrayList<>();
        // Registered before any client runs so no result broadcast is missed; not exported,
        // matching RegisterMgr's package-bound intents.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra(RegisterMgr.EXTRA_CHANNEL)
                        + (intent.getBooleanExtra(RegisterMgr.EXTRA_SUCCESS, false)
                        ? " registered: " + intent.getStringExtra(RegisterMgr.EXTRA_REG_ID)
                        : " failed: " + intent.getStringExtra(RegisterMgr.EXTRA_CODE)));
            }
        }, new IntentFilter(RegisterMgr.ACTION_REGISTER_RESULT), Context.RECEIVER_NOT_EXPORTED);
        // HuaweiPushClient.isSupport also requires a HUAWEI manufacturer, as HuaweiPushTest shows.
        ShadowBuild.setManufacturer("HUAWEI");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        for (IPushClient client : new IPushClient[]{new OppoPushClient(), new HuaweiPushClient()}) {
            System.out.println(client.getClass().getSimpleName() + " isSupport: " + client.isSupport(app));
            client.init(app);
            client.connect(activity);
        }
        // Result broadcasts are delivered on the main looper, so idling it fills results before
        // they are printed.
        shadowOf(Looper.getMainLooper()).idle();
        for (String result : results) {
            System.out.println("RegisterMgr broadcast: " + result);
        }
    }

    private void permissionScreen(Application app) {
        // start launches from the application context; getNextStartedActivity yields that intent
        // so the activity can be built from it.
        PermissionActivity.start(app, new String[]{CAMERA});
        Intent intent = shadowOf(app).getNextStartedActivity();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant is made before the result is passed in, so the activity sees CAMERA granted
        // and goes on to register Xiaomi push.
        shadowOf(app).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("Xiaomi register id: " + MiPushClient.getRegId(app));
    }

    private void shapeTrack(Application app) {
        IMGShapeTrack track = new IMGShapeTrack();
        // Arrow settings come from the context before drawing, as in IMGShapeTrackTest's setUp.
        track.initArrowConfig(app);
        track.setShape(IMGShape.ARROW);
        // Drawn from (10,20) to (110,80), so rectF spans those points and (60,50), the shaft's
        // midpoint, should hit.
        track.onBegin(10, 20);
        track.onMove(110, 80);
        System.out.println("Arrow rect: " + track.rectF.toShortString()
                + ", a touch on its shaft at (60,50) hits: " + track.isRegion(60, 50));
    }
}
