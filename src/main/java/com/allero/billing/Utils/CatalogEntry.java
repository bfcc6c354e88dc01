/*
 * Describes one purchasable product by SKU, string resource id and PurchaseType; its display
 * fields start as empty strings, never null, and Serializable lets it travel as an Intent extra.
 */
package com.allero.billing.Utils;

import java.io.Serializable;

public class CatalogEntry implements Serializable {

    public String sku;
    public int nameResId;
    public PurchaseType skuType;
    public String title;
    public String description;
    public String price;
    public String imageUrl;
    public String currency;

    public CatalogEntry(String sku, int nameResId, PurchaseType type) {
        this.sku = sku;
        this.nameResId = nameResId;
        this.skuType = type;

        title = "";
        description = "";
        price = "";
        imageUrl = "";
        currency = "";
    }

    public enum PurchaseType {
        MANAGED,
        UNMANAGED,
        SUBSCRIPTION
    }
}
