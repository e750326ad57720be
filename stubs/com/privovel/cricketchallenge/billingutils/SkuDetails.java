/* Stand-in for the in-app billing client's SkuDetails: a product's title and price. Not the real billing code. */
package com.privovel.cricketchallenge.billingutils;

/**
 * Store details of one product, as the stand-in store's catalogue lists it.
 */
public class SkuDetails {

    private final String sku;
    private final String title;
    private final String price;

    public SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
