/*
 * Asks the user for a set of runtime permissions passed in the launch intent and, once all are
 * granted, re-initialises Xiaomi push through XiaomiPushClient.reInit. start launches the
 * activity, and onCreate requests only the permissions not yet granted. onRequestPermissionsResult
 * then finishes after reInit, gives up, or asks again, depending on each permission's state.
 */
package com.zalrevio.push_xiaomi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.zalrevio.push_xiaomi.XiaomiPushClient;
import com.zalrevio.push_xiaomi.XiaomiPushReceiver;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "extra_permissions";
    private static final int PERMISSION_REQUEST = 1;

    public static void start(Context context, String[] permissions) {
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        // NEW_TASK lets start be called from a non-Activity context such as an Application, and
        // the screen is kept out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        List<String> requestPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                requestPermissions.add(permission);
            }
        }
        // With nothing missing there is nothing to ask for, so push is re-initialised at once and
        // the activity closes.
        if (requestPermissions.isEmpty()) {
            Log.d(XiaomiPushReceiver.TAG, "onCreate: all granted");
            XiaomiPushClient.reInit(this);
            finish();
        } else {
            Log.d(XiaomiPushReceiver.TAG, "onCreate: request permissions");
            ActivityCompat.requestPermissions(this, requestPermissions.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            List<String> requestPermissions = new ArrayList<>();
            List<String> deniedPermissions = new ArrayList<>();
            // Each permission is checked again rather than read from grantResults. One still
            // missing whose rationale can be shown is asked for again. One without rationale, as
            // after the user chose not to be asked again, counts as denied.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        requestPermissions.add(permission);
                    } else {
                        deniedPermissions.add(permission);
                    }
                }
            }
            if (requestPermissions.isEmpty() && deniedPermissions.isEmpty()) {
                Log.d(XiaomiPushReceiver.TAG, "onRequestPermissionsResult: all granted");
                XiaomiPushClient.reInit(this);
                finish();
            } else if (!deniedPermissions.isEmpty()){
                Log.d(XiaomiPushReceiver.TAG, "onRequestPermissionsResult: has denied permissions");
                finish();
            } else {
                Log.d(XiaomiPushReceiver.TAG, "onRequestPermissionsResult: has rationale permissions");
                // Only rationale permissions remain, so the request repeats until each one is
                // granted or becomes denied.
                ActivityCompat.requestPermissions(this, requestPermissions.toArray(new String[0]), PERMISSION_REQUEST);
            }
        }
    }
}
