package com.dormero.horotalk.common.callback;

/**
 * Told by a list adapter which item the user picked; the receiver casts it to the adapter's type.
 */
public interface CallbackListSelected {

    /**
     * itemSelected has the adapter's own item type; a wrong cast throws ClassCastException.
     */
    void onItemSelected(Object itemSelected);
}
