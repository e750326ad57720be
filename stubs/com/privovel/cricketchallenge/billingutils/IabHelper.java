/* Stand-in for the in-app billing client's IabHelper: a store that answers unpaid, in this process. Not the real billing code. */
package com.privovel.cricketchallenge.billingutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Setup succeeds, queries give the details of the asked products in the store's catalogue, and a
 * purchase flow fails. Only
 * {@link #recordOwnedPurchaseForTest(String)} makes a product owned; an owned product is then
 * reported by queries and can be consumed once. Listeners are called on the caller's thread
 * before the call returns.
 */
public class IabHelper {

    private static final Set<String> ownedSkus = new LinkedHashSet<String>();

    /** The store's catalogue, as the app's products are set up there: id, title, price. */
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<String, SkuDetails>();

    static {
        addToCatalogue("com.privovel.cricketchallenge.tencoins", "10 coins (Cricket Challenge)", "$0.99");
        addToCatalogue("com.privovel.cricketchallenge.twentycoins", "20 coins (Cricket Challenge)", "$1.99");
        addToCatalogue("com.privovel.cricketchallenge.fiftycoins", "50 coins (Cricket Challenge)", "$3.99");
    }

    private static void addToCatalogue(String sku, String title, String price) {
        catalogue.put(sku, new SkuDetails(sku, title, price));
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook, not called by the app: records the product as bought and not yet consumed. */
    public static void recordOwnedPurchaseForTest(String sku) {
        ownedSkus.add(sku);
    }

    /**
     * No call here needs setup first; the real helper throws IllegalStateException when used
     * before setup.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.RESPONSE_OK, "Setup successful."));
    }

    public void dispose() {
    }

    /** No purchase screen is ever started, so no result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result = ownedSkus.contains(sku)
                ? new IabResult(IabResult.RESPONSE_ITEM_ALREADY_OWNED, "Item already owned.")
                : new IabResult(IabResult.RESPONSE_ERROR, "In-app billing is not available.");
        listener.onIabPurchaseFinished(result, null);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : ownedSkus) {
            inventory.addPurchase(new Purchase(sku));
        }
        // Details come only for moreSkus; the real helper also fetches them for every owned
        // product.
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (catalogue.containsKey(sku)) {
                    inventory.addSkuDetails(catalogue.get(sku));
                }
            }
        }
        listener.onQueryInventoryFinished(new IabResult(IabResult.RESPONSE_OK, "Inventory refresh successful."), inventory);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean removed = ownedSkus.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, removed
                ? new IabResult(IabResult.RESPONSE_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(IabResult.RESPONSE_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
    }
}
