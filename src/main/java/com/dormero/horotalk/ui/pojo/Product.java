package com.dormero.horotalk.ui.pojo;

import com.dormero.horotalk.common.domain.BillingCatalogItem;

import java.io.Serializable;

/**
 * A package offered in the shop, built from a ProductList.ProductDto. sku is the store product
 * id; jsonData keeps the raw reply it was built from (or the store's SKU details). A new product
 * is not available (its buy button is disabled) until setAvailable(true).
 */
public class Product implements BillingCatalogItem, Serializable {

    /**
     * The fields are public and also have getters, so a write through either is seen by both.
     */
    public String sku;
    public String title;
    public String desc;
    public String packageId;
    public String priceTxt;
    /**
     * These are boxed and stay null until set, so unboxing an unset one throws
     * NullPointerException.
     */
    public Double priceValue;
    public Integer period;
    public Integer credit;
    public boolean available;
    /**
     * Starts as an empty string rather than null, so a product built without raw data still holds
     * a value.
     */
    private String jsonData = "";

    public Product(String sku, String title, String desc) {
        this.sku = sku;
        this.title = title;
        this.desc = desc;
        // The store must confirm the SKU before the buy button is enabled.
        this.available = false;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPriceTxt() {
        return priceTxt;
    }

    public void setPriceTxt(String priceTxt) {
        this.priceTxt = priceTxt;
    }

    public Double getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(Double priceValue) {
        this.priceValue = priceValue;
    }

    public Integer getPeriod() {
        return period;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }

    public Integer getCredit() {
        return credit;
    }

    public void setCredit(Integer credit) {
        this.credit = credit;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
