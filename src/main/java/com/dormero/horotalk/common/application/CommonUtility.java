package com.dormero.horotalk.common.application;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Small helpers shared by the screens.
 */
public class CommonUtility {

    /**
     * Skips a null context, so a caller may pass one that is already gone; the message stays up
     * for Toast.LENGTH_LONG.
     */
    public static void toast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing once the fragment is detached, since it then has no context to show in.
     */
    public static void toast(Fragment fragment, String message) {
        // A null fragment is skipped here; a detached one gives a null context, which the overload
        // above skips.
        if (fragment != null) {
            toast(fragment.getContext(), message);
        }
    }
}
