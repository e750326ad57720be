/* Stand-in for the in-app billing client's Purchase: an owned product id. Not the real billing code. */
package com.privovel.cricketchallenge.billingutils;

/**
 * A purchase of one product.
 */
public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
