// Stand-in for com.roughike:bottom-bar's BottomBar (not served by any registry): a horizontal
// LinearLayout whose child views (declared in the layout XML) are the tabs. Exactly one tab is
// selected; a click on a tab selects it and tells the OnTabSelectListener.
package com.roughike.bottombar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    private static final String STATE_SUPER = "bottomBarSuperState";
    private static final String STATE_TAB = "bottomBarCurrentTabId";
    private static final float UNSELECTED_ALPHA = 0.6f;

    private int currentTabId = View.NO_ID;
    private OnTabSelectListener onTabSelectListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    /** Each child added (from XML or in code) becomes a tab; the first one starts selected. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setClickable(true);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View tab) {
                selectTabWithId(tab.getId());
            }
        });
        if (currentTabId == View.NO_ID && child.getId() != View.NO_ID) {
            currentTabId = child.getId();
        }
        refreshTabStates();
    }

    /** Like the library, tells the new listener about the tab already selected. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && currentTabId != View.NO_ID) {
            listener.onTabSelected(currentTabId);
        }
    }

    /** Selects the given tab as this screen's tab. */
    public void setDefaultTab(@IdRes int defaultTabId) {
        selectTabWithId(defaultTabId);
    }

    /** Selects the tab with this view id; the listener hears of it only when the tab changes. */
    public void selectTabWithId(@IdRes int tabId) {
        if (tabId == View.NO_ID || findTab(tabId) == null) {
            throw new IllegalArgumentException("No tab with id " + tabId + " in this BottomBar");
        }
        if (tabId == currentTabId) {
            return;
        }
        currentTabId = tabId;
        refreshTabStates();
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(tabId);
        }
    }

    @IdRes
    public int getCurrentTabId() {
        return currentTabId;
    }

    /** Keeps the selected tab (and the view's own state) so it comes back after a restore. */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        state.putInt(STATE_TAB, currentTabId);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
        int tabId = bundle.getInt(STATE_TAB, View.NO_ID);
        if (tabId != View.NO_ID && findTab(tabId) != null) {
            selectTabWithId(tabId);
        }
    }

    private View findTab(int tabId) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == tabId) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /** The selected tab is marked selected (state lists) and drawn fully opaque; others dimmed. */
    private void refreshTabStates() {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            boolean selected = tab.getId() == currentTabId;
            tab.setSelected(selected);
            tab.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
        }
    }
}
