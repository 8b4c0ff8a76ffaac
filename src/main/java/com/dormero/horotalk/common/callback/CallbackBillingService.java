package com.dormero.horotalk.common.callback;

import com.dormero.horotalk.common.domain.BillingCatalogItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives Google Play's details of the catalog items that BillingServiceConnection asks for.
 */
public interface CallbackBillingService {

    /**
     * Called on the main thread with Play's SKU details, one JSON string per item Play knows
     * (productId, price, title, description); empty when billing is unavailable.
     */
    void onBillingCallback(ArrayList<String> resultData);

    /**
     * The items to ask Play about, keyed by sku.
     */
    HashMap<String, BillingCatalogItem> getBillingCatalog();
}
