package com.torvazo.billing.model;

/**
 * A purchase the billing service reports: the item bought, its type ("inapp" or "subs") and the
 * developer payload given when the purchase was started.
 */
public class Purchase {

    private final String itemType;
    private final String sku;
    private final String developerPayload;

    public Purchase(String itemType, String sku, String developerPayload) {
        this.itemType = itemType;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
