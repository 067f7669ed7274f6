/*
 * Runs as a transient activity that checks storage, camera and microphone permissions and then
 * closes itself. onCreate finishes at once when none are missing or the platform predates runtime
 * permissions. Otherwise it shows the system request for the missing ones and finishes when the
 * result arrives. Nothing is sent back to the caller either way.
 */
package com.evvilio.rtc.dcloud.video;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class RTCActivity extends Activity {
    private static final String TAG = "RTCActivity";

    /**
     * Matched in onRequestPermissionsResult, so results of any other request are ignored.
     */
    private static final int REQ_PERMISSION_CODE = 0x1000;

    /**
     * Counts the grants in one result; it is reset after each handled result so the next count
     * starts at zero.
     */
    private int mGrantedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkPermission()) {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private boolean checkPermission() {
        // Before API 23 (M), permissions are granted at install, so no request is made and true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> params = new ArrayList<String>();
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                params.add(permission);
            }
            permission = Manifest.permission.CAMERA;
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                params.add(permission);
            }
            permission = Manifest.permission.RECORD_AUDIO;
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                params.add(permission);
            }
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                params.add(permission);
            }
            // Only missing permissions are requested; e.g. if just CAMERA is denied, the request
            // holds one entry. Returning false keeps the activity open until the result arrives.
            if (params.size() != 0) {
                ActivityCompat.requestPermissions(this, params.toArray(new String[0]), REQ_PERMISSION_CODE);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_PERMISSION_CODE) {
            for (int ret : grantResults) {
                if (PackageManager.PERMISSION_GRANTED == ret) {
                    mGrantedCount++;
                }
            }

            // Both branches call finish, so the activity closes whether or not every permission
            // was granted.
            if (mGrantedCount == permissions.length) {
                finish();
            } else {
                finish();
            }

            mGrantedCount = 0;
        }
    }

}
