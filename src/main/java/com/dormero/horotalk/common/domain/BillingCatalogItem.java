package com.dormero.horotalk.common.domain;

/**
 * An item of the app's catalog that is sold through Google Play in-app billing.
 */
public interface BillingCatalogItem {

    /**
     * The Play product id (sku) of the item.
     */
    String getSku();
}
