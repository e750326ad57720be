/*
 * Shows the player's coin balance, level progress and three power-play counts, lets them spend
 * coins on power plays, and buys coin packs through the in-app billing helper. onCreate starts the
 * helper's asynchronous setup and draws the screen through displayData, which runs again after
 * every balance change. A coin purchase is a chain of callbacks: a pack click in the dialog
 * launches the purchase flow, the result comes back through onActivityResult and triggers an
 * inventory query, the first owned pack found is consumed, and only a successful consume credits
 * coins. Spending and crediting both change the shared GameData singleton and save it before
 * redrawing.
 */
package com.privovel.cricketchallenge.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.billingutils.IabHelper;
import com.privovel.cricketchallenge.billingutils.IabResult;
import com.privovel.cricketchallenge.billingutils.Inventory;
import com.privovel.cricketchallenge.billingutils.Purchase;
import com.privovel.cricketchallenge.billingutils.SkuDetails;
import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.utilities.Dialogs;
import com.privovel.cricketchallenge.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class CoinsActivity extends BaseActivity {

    /**
     * Request code passed to launchPurchaseFlow, so the helper can recognise the matching result
     * when it arrives in onActivityResult.
     */
    private static final int ACTIVITY_PURCHASE = 1;

    private static final String TAG = CoinsActivity.class.getSimpleName();

    /**
     * Created in onCreate and disposed and nulled in onDestroy; every billing call in this class
     * goes through it, so none may run after onDestroy.
     */
    private IabHelper iabHelper;

    /**
     * Kept as a field so consumeFinishedListener can close the buy dialog once a purchase has been
     * processed; replaced each time buyCoins runs.
     */
    private AlertDialog buyCoinsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins);

        // initiate connection to in app billing
        iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Setup runs asynchronously and its result is only logged; nothing else in this class
        // waits for it.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    Log.d(TAG,"in app billing setup success");
                }
                else {
                    Log.e(TAG,"in app billing setup failed");
                }
            }
        });

        // listen to user interaction
        findViewById(R.id.buy_coins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyCoins();
            }
        });

        // Fills in balance, level and power-play rows from GameData; the same method is called
        // again after coins are spent or earned.
        displayData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        iabHelper = null;
    }

    /**
     * The helper gets the first chance at every result, and for the purchase flow it goes on to
     * call purchaseCompleteListener; results it does not claim reach the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Redraws every value from the GameData singleton and re-attaches the same onAddClick listener
     * to the three add buttons, so repeated calls only refresh the screen.
     */
    private void displayData() {

        GameData gd = GameData.getInstance();

        ((TextView) findViewById(R.id.coins_available)).setText("" + gd.getCoins());

        ((TextView) findViewById(R.id.level)).setText(gd.getAchievement().getDisplayName());

        // Level-up hints apply only when a higher Achievement exists, since the last enum constant
        // is the top level. Example: with four levels and the player at ordinal 3, 3 < 3 is false
        // and the block is skipped.
        if (gd.getAchievement().ordinal() < GameData.Achievement.values().length - 1) {
            findViewById(R.id.lay_level_up).setVisibility(View.VISIBLE);
            // Remaining points are the next level's threshold minus current points; a threshold of
            // 500 with 320 points gives 180. A result of zero or less hides its hint line below.
            int pointsReq = GameData.Achievement.values()[gd.getAchievement().ordinal() + 1].getPointsRequired() - gd.getPoints();
            // Same subtraction for power plays used; each hint line is hidden on its own once its
            // requirement is met.
            int playsReq = GameData.Achievement.values()[gd.getAchievement().ordinal() + 1].getPowerPlaysRequired() - gd.getPowerPlaysUsed();

            TextView pointsView = (TextView) findViewById(R.id.level_up_points);
            TextView playsView = (TextView) findViewById(R.id.level_up_powerplays);

            pointsView.setText(String.format(getString(R.string.points_required),
                    pointsReq));
            pointsView.setVisibility(pointsReq > 0 ? View.VISIBLE : View.GONE);

            playsView.setText(String.format(getString(R.string.powerplays_required),
                    playsReq));
            playsView.setVisibility(playsReq > 0 ? View.VISIBLE : View.GONE);
        }

        ((TextView) findViewById(R.id.pp_remove)).setText(gd.getPowerPlayName(CoinsActivity.this, 0));
        ((TextView) findViewById(R.id.pp_remove_cost)).setText(String.format(getString(R.string.pp_cost),
                gd.getPowerPlayCost(0)));
        ((TextView) findViewById(R.id.pp_remove_count)).setText("" + gd.getPowerPlayCount(0));
        // onAddClick reads the power-play index from the clicked view's tag, so each add button's
        // tag must match the index (0, 1 or 2) used for its row here.
        findViewById(R.id.add_remove).setOnClickListener(onAddClick);

        ((TextView) findViewById(R.id.pp_free_hit)).setText(gd.getPowerPlayName(CoinsActivity.this, 1));
        ((TextView) findViewById(R.id.pp_free_hit_cost)).setText(String.format(getString(R.string.pp_cost),
                gd.getPowerPlayCost(1)));
        ((TextView) findViewById(R.id.pp_free_hit_count)).setText("" + gd.getPowerPlayCount(1));
        findViewById(R.id.add_free).setOnClickListener(onAddClick);

        ((TextView) findViewById(R.id.pp_stump)).setText(gd.getPowerPlayName(CoinsActivity.this, 2));
        ((TextView) findViewById(R.id.pp_stump_cost)).setText(String.format(getString(R.string.pp_cost),
                gd.getPowerPlayCost(2)));
        ((TextView) findViewById(R.id.pp_stump_count)).setText("" + gd.getPowerPlayCount(2));
        findViewById(R.id.add_stump).setOnClickListener(onAddClick);
    }



    /**
     * Shared by all three add buttons; the tag must hold an integer string or parseInt throws.
     */
    View.OnClickListener onAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int index = Integer.parseInt(v.getTag().toString());
            Dialogs.addPowerPlaysDialog(CoinsActivity.this, index, new Dialogs.AddPowerPlaysListener() {
                @Override
                public void onOkClicked(int index, int addCount) {

                    // Total price is quantity times unit cost, so 3 power plays at 15 coins cost
                    // 45. If the balance is short the whole request is refused; nothing is bought
                    // in part.
                    int cost = addCount * GameData.getInstance().getPowerPlayCost(index);

                    if (cost > GameData.getInstance().getCoins()) {
                        Utils.showToast(CoinsActivity.this, getString(R.string.not_enough_coins));
                    }
                    else {
                        // Coins are taken off by passing a negative amount, then the count is
                        // raised, and both are saved before the screen is redrawn.
                        GameData.getInstance().incCoins(-cost);
                        GameData.getInstance().adjustPowerPlay(index, addCount);
                        GameData.getInstance().saveGameData(CoinsActivity.this);
                        displayData();
                    }
                }
            }).show();
        }
    };

    /**
     * Shows the coin-pack dialog at once, then asks the helper about the three pack SKUs; each
     * answer is passed to the dialog's setButtonEnabled.
     */
    private void buyCoins() {

        FlurryAgent.logEvent("Buy coins clicked");
        final Dialogs.BuyCoinsAlertBuilder dialog = Dialogs.buyCoinsDialog(this, new Dialogs.BuyCoinsListener() {
            @Override
            public void onCoinsClicked(String sku) {
                // The purchase result comes back through onActivityResult, which hands it to
                // purchaseCompleteListener; "buycoins" is sent as the flow's extra data string.
                iabHelper.launchPurchaseFlow(CoinsActivity.this, sku, ACTIVITY_PURCHASE, purchaseCompleteListener, "buycoins");
            }
        });

        buyCoinsDialog = dialog.create();
        buyCoinsDialog.show();

        List<String> moreSkus = new ArrayList<String>();
        moreSkus.add("com.privovel.cricketchallenge.tencoins");
        moreSkus.add("com.privovel.cricketchallenge.twentycoins");
        moreSkus.add("com.privovel.cricketchallenge.fiftycoins");
        try {
            // The true argument asks for details of the listed SKUs along with the inventory,
            // which the dialog buttons need.
            iabHelper.queryInventoryAsync(true, moreSkus, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                    if (result.isFailure()) {
                        Utils.showToastOnUi(CoinsActivity.this, String.format(getString(R.string.inventory_failed),
                                result.getMessage()));
                    } else {
                        SkuDetails details = inv.getSkuDetails("com.privovel.cricketchallenge.tencoins");
                        // Whatever getSkuDetails returns for a SKU, including for one missing from
                        // the inventory, is passed on unchanged to setButtonEnabled.
                        dialog.setButtonEnabled(details);

                        details = inv.getSkuDetails("com.privovel.cricketchallenge.twentycoins");
                        dialog.setButtonEnabled(details);

                        details = inv.getSkuDetails("com.privovel.cricketchallenge.fiftycoins");
                        dialog.setButtonEnabled(details);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception from starting the query is logged and reported to the user as an
            // inventory failure rather than ending the activity.
            Log.e(TAG, "error getting invent", e);
            Utils.showToastOnUi(this, String.format(getString(R.string.inventory_failed),
                    getString(R.string.inventory_fail_reason)));
        }
    }

    /**
     * Both a success and the already-owned failure lead to an inventory query, so consumption
     * always works from the current inventory rather than from the Purchase passed in.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseCompleteListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {

            if (result.isFailure()) {
                Log.e(TAG,"purchase failed: " + result.getMessage());
                if (result.getResponse() == 7) {
                    // item already owned, so query the inventory to consume it
                    iabHelper.queryInventoryAsync(receivedInventoryListener);
                }
                else {
                    // Any other failure only shows the message; no coins are credited and the
                    // dialog stays open.
                    Utils.showToastOnUi(CoinsActivity.this, String.format(getString(R.string.purchase_failed),
                            result.getMessage()));
                }
            } else {
                iabHelper.queryInventoryAsync(receivedInventoryListener);
            }
        }
    };

    /**
     * Consumes at most one pack per query, checking the ten, twenty and fifty SKUs in that order;
     * if none is owned, nothing happens.
     */
    IabHelper.QueryInventoryFinishedListener receivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    Log.e(TAG,"inventory query failed: " + result.getMessage());
                    Utils.showToastOnUi(CoinsActivity.this, getString(R.string.consume_failed));
                } else {
                    // consume the first owned coin pack
                    if (inventory.hasPurchase("com.privovel.cricketchallenge.tencoins")) {
                        iabHelper.consumeAsync(inventory.getPurchase("com.privovel.cricketchallenge.tencoins"),
                                consumeFinishedListener);
                    }
                    else if (inventory.hasPurchase("com.privovel.cricketchallenge.twentycoins")) {
                        iabHelper.consumeAsync(inventory.getPurchase("com.privovel.cricketchallenge.twentycoins"),
                                consumeFinishedListener);
                    }
                    else if (inventory.hasPurchase("com.privovel.cricketchallenge.fiftycoins")) {
                        iabHelper.consumeAsync(inventory.getPurchase("com.privovel.cricketchallenge.fiftycoins"),
                                consumeFinishedListener);
                    }
                }
            }
        };

    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isSuccess()) {
                    // Coins granted per SKU are fixed here at 20, 50 or 100. An unrecognised SKU
                    // leaves addCoins at 0, so nothing is credited, saved or redrawn.
                    int addCoins = 0;
                    if (purchase.getSku().equals("com.privovel.cricketchallenge.tencoins")) {
                        addCoins = 20;
                    }
                    else if (purchase.getSku().equals("com.privovel.cricketchallenge.twentycoins")) {
                        addCoins = 50;
                    }
                    else if (purchase.getSku().equals("com.privovel.cricketchallenge.fiftycoins")) {
                        addCoins = 100;
                    }
                    if (addCoins > 0) {
                        GameData.getInstance().incCoins(addCoins);
                        // Saved immediately so the credited coins are kept even if the activity
                        // closes straight after.
                        GameData.getInstance().saveGameData(CoinsActivity.this);

                        displayData();
                    }
                }
                else {
                    Utils.showToastOnUi(CoinsActivity.this, getString(R.string.consume_failed));
                }

                // The dialog closes whether consumption succeeded or not; the null and isShowing
                // checks skip it when buyCoins never ran or the user already closed it.
                if (buyCoinsDialog != null && buyCoinsDialog.isShowing()) {
                    buyCoinsDialog.dismiss();
                }
            }
        };
}
