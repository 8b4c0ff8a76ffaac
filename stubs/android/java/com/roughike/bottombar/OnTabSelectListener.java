// Stand-in for com.roughike:bottom-bar (not served by any registry): the tab-selection callback
// of BottomBar.
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabSelectListener {
    /** Called with the view id of the tab that became selected. */
    void onTabSelected(@IdRes int tabId);
}
