package com.dormero.horotalk.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Holds static helpers only; it is never meant to be instantiated.
 */
public abstract class PermissionUtility {

    /**
     * Request code of the permission request made by checkPermission; the activity's
     * onRequestPermissionsResult receives it.
     */
    public static final int REQUEST_CODE_PERMISSION = 123;

    /**
     * Asked for as one request; grantResults in onRequestPermissionsResult line up with this
     * array.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Returns true when the storage and camera permissions are granted. Otherwise asks the user
     * for them (request code 123) and returns false; the answer arrives in the activity's
     * onRequestPermissionsResult.
     */
    public static boolean checkPermission(Activity activity) {
        // Checks every permission rather than stopping at the first denied one, then asks for the
        // whole set in one request.
        boolean granted = true;
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (!granted) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE_PERMISSION);
        }
        return granted;
    }

    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     *
     * @see android.app.Activity#onRequestPermissionsResult(int, String[], int[])
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            // Android gives an empty result array when the request was interrupted; that counts as
            // not granted.
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            // One denied permission fails the whole set.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
