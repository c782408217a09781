/*
 * Checks runtime permissions and, on Android 6.0 and later, asks for missing ones, showing a toast
 * that reports the outcome. checkPermission returns true only when the device predates runtime
 * permissions or the permission is already held; otherwise it either explains an earlier denial or
 * sends a request. The owning activity must forward its onRequestPermissionsResult here for the
 * outcome message to appear.
 */
package com.cyrozo.keeper.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.widget.Toast;

import java.util.HashMap;

public class PermissionManager {
    private static final int REQUEST_CODE_LOCATION = 1;
    private static final int REQUEST_CODE_CAMERA = 2;

    private Activity activity;
    private String[][] descs;
    private HashMap<String, Integer> mapping;

    public PermissionManager(@NonNull Activity activity) {
        this.activity = activity;
        // Rows are indexed by request code and row 0 is not read; column 0 is the granted message,
        // column 1 the denied one.
        descs = new String[][] {
                {
                        "",
                        ""
                },{
                    "您已经允许了定位权限, 可以享受到智能推送服务",
                    "您禁止了定位权限, 将不能享受智能推送服务"
                },{
                    "您已经允许了拍照权限, 可以使用拍照功能了",
                    "您禁止了拍照权限, 请到设置中心里打开拍照权限后再使用拍照功能",
                }
        };
        mapping = new HashMap<>();
        mapping.put(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_LOCATION);
        mapping.put(Manifest.permission.CAMERA, REQUEST_CODE_CAMERA);
    }

    public boolean checkPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // After an earlier denial the user is not asked again; the denial text is shown instead,
        // or the raw permission name when it has no mapping.
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            String msg = permission;
            if (mapping.containsKey(permission)) {
                msg = descs[mapping.get(permission)][1];
            }
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            return false;
        }

        // A permission with no mapping is asked with code 0, whose answer shows no message.
        activity.requestPermissions(new String[]{permission}, mapping.containsKey(permission) ? mapping.get(permission) : 0);
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CODE_CAMERA:
            case REQUEST_CODE_LOCATION:
                // grantResults is empty when the request was interrupted, and then no message is
                // shown; for example, code 2 with a denied result shows descs[2][1].
                if (grantResults.length > 0) {
                    String msg = descs[requestCode][grantResults[0] == PackageManager.PERMISSION_GRANTED ? 0 : 1];
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                }
            default:
                break;
        }
    }
}
