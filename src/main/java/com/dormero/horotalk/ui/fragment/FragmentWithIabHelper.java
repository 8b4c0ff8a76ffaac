package com.dormero.horotalk.ui.fragment;

import android.content.Intent;

/**
 * Lets an activity pass activity results to a fragment that uses in-app billing.
 */
public interface FragmentWithIabHelper {
    /**
     * Receives an activity result forwarded by the hosting activity.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data);
}
