/*
 * Asks the user for one runtime permission only if the activity does not hold it yet; the answer
 * arrives in the activity's onRequestPermissionsResult with the same requestCode.
 */
package com.tallador.bluelightfilter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionManager {
    public static void check(Activity activity, String permission, int requestCode) {
        if (ActivityCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[] {permission},
                    requestCode
            );
        }
    }
}
