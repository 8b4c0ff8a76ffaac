/*
 * Gson mapping of a status and a list of purchasable packages, each with an id, display name and
 * text, credit, minutes, price and Android SKU.
 */
package com.dormero.horotalk.common.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ProductList {

    @SerializedName("statuscode")
    public int statusCode;

    @SerializedName("statusdesc")
    public String statusDesc;

    @SerializedName("product_list")
    public List<ProductDto> products;

    public class ProductDto implements Serializable {

        @SerializedName("package_id")
        public String productId;

        @SerializedName("display_name")
        public String productName;

        @SerializedName("display_desc")
        public String productDesc;

        @SerializedName("credit")
        public Integer credit;

        /**
         * The JSON key minute fills period. Like credit and price, it is an Integer, so it stays
         * null when its key is absent.
         */
        @SerializedName("minute")
        public Integer period;

        @SerializedName("price")
        public Integer price;

        @SerializedName("sku_android")
        public String skuid;

    }

}
