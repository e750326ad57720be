/*
 * Drives the coins screen through its two kinds of purchase. One case buys power plays with coins
 * through a dialog with a count spinner, and checks the shown and the stored balances and counts.
 * It then checks that a purchase the player cannot afford is refused with a toast. The other case
 * opens the coin pack dialog, and billing answers that it is not available, so nothing is
 * credited. A pack recorded as already owned is then consumed and credited.
 */
package com.privovel.cricketchallenge.game;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.activities.CoinsActivity;
import com.privovel.cricketchallenge.billingutils.IabHelper;
import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.database.LocalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 9: power plays bought with coins, and coins bought through billing, which answers unpaid.
 */
public class CoinsActivityTest extends AppTestCase {

    @Test
    public void buysPowerPlaysWithCoinsUnlessThereAreTooFew() {
        // Starts the player with 30 coins, the balance the screen must show.
        GameData.getInstance().incCoins(30);
        CoinsActivity activity = Robolectric.buildActivity(CoinsActivity.class).setup().get();
        assertEquals("30", text(activity, R.id.coins_available));

        // Three of this kind at 5 coins each (the kind 0 cost in GameDataTest) take 30 down to 15.
        addPowerPlays(activity, R.id.add_remove, 3);
        assertEquals("15", text(activity, R.id.coins_available));
        // 4 rather than 3, so one of this kind was already held before the purchase.
        assertEquals("4", text(activity, R.id.pp_remove_count));
        // A fresh LocalData reads the stored data, so this checks that the purchase was saved and
        // not only shown.
        assertEquals(15, new LocalData(activity).getGameData().getCoins());
        assertEquals(4, new LocalData(activity).getGameData().getPowerPlayCount(0));

        // A single power play of this kind costs more than the 15 coins left, so it is refused.
        addPowerPlays(activity, R.id.add_free, 1);
        assertEquals(activity.getString(R.string.not_enough_coins), ShadowToast.getTextOfLatestToast());
        // The refused purchase leaves the balance unchanged.
        assertEquals("15", text(activity, R.id.coins_available));
    }

    @Test
    public void buyingCoinsIsAnsweredUnpaid() {
        CoinsActivity activity = Robolectric.buildActivity(CoinsActivity.class).setup().get();
        // idle lets the dialog and the pack prices appear before they are read.
        activity.findViewById(R.id.buy_coins).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button coins10 = (Button) dialog.findViewById(R.id.coins_10);
        assertTrue(coins10.isEnabled());
        assertEquals("10 coins $0.99", coins10.getText().toString());
        assertEquals("20 coins $1.99", ((Button) dialog.findViewById(R.id.coins_20)).getText().toString());
        assertTrue(dialog.findViewById(R.id.coins_50).isEnabled());
        // The progress view is hidden once the prices are loaded.
        assertEquals(View.GONE, dialog.findViewById(R.id.progress).getVisibility());

        // the store's purchase flow fails and nothing is credited
        coins10.performClick();
        idle();
        // The failure reaches the player as a toast, and the balance stays at 0.
        assertEquals("Purchase failed: In-app billing is not available.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, GameData.getInstance().getCoins());

        // a pack already owned from an earlier purchase is consumed and credited instead
        IabHelper.recordOwnedPurchaseForTest("com.privovel.cricketchallenge.twentycoins");
        dialog.findViewById(R.id.coins_20).performClick();
        idle();
        assertEquals("50", text(activity, R.id.coins_available));
        assertEquals(50, new LocalData(activity).getGameData().getCoins());
        // The dialog closes after a successful credit.
        assertFalse(dialog.isShowing());
    }

    private static void addPowerPlays(CoinsActivity activity, int addButton, int count) {
        activity.findViewById(addButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(count - 1);
        // The positive button confirms the purchase.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads a TextView as a plain string for comparing with expected numbers.
     */
    private static String text(CoinsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
