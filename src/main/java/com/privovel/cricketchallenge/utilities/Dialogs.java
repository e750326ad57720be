/*
 * Builds the app's alert and progress dialogs. Each static factory returns a configured dialog or
 * builder without showing it, so the caller decides when to show it. User actions come back
 * through the small listener interfaces declared alongside. BuyCoinsAlertBuilder is the one
 * stateful piece: it keeps its three product buttons and progress bar so that setButtonEnabled can
 * fill in prices after the dialog exists. challengeDialog also sends the challenge push message
 * itself before reporting back.
 */
package com.privovel.cricketchallenge.utilities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.billingutils.SkuDetails;
import com.privovel.cricketchallenge.data.Challenge;
import com.privovel.cricketchallenge.data.GameData;
import com.privovel.cricketchallenge.data.QuizGame;
import com.privovel.cricketchallenge.database.Settings;

import java.util.UUID;

public class Dialogs {

    private static final String TAG = Dialogs.class.getSimpleName();


    /**
     * Receives the picture choice as 0 for never, 1 for Wi-Fi only or 2 for always, as mapped in
     * leaderboardPictures.
     */
    public interface PicturesDialogListener {
        public void onOkClicked(int choice);
    }


    /**
     * Shared by several dialogs. It is called on OK, or on the View button in endOfGameDialog.
     */
    public interface DialogListener {
        public void onOkClicked();
    }


    /**
     * listener is called without a null check, so it must be non-null. Cancel and back-press only
     * dismiss.
     */
    public static AlertDialog okCancelDialog(final Context context, String title, String message,
            final DialogListener listener) {

        return new AlertDialog.Builder(context)

                .setTitle(title)
                .setMessage(message)

                .setCancelable(true)

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onOkClicked();
                    }
                })

                .setNegativeButton(android.R.string.cancel, null)

                .create();
    }


    public static AlertDialog endOfGameDialog(Context context, QuizGame game,
            final DialogListener listener) {

        String message;
        // The outcome comes from comparing the scores with getOtherScore(false): 5 to 3 picks the
        // win text and 4 to 4 the draw text.
        if (game.getMyScore() > game.getOtherScore(false)) {
            message = context.getString(R.string.game_finished_win);
        } else if (game.getMyScore() == game.getOtherScore(false)) {
            message = context.getString(R.string.game_finished_draw);
        } else {
            message = context.getString(R.string.game_finished_lose);
        }

        // The chosen string is formatted with the opponent's name, the points earned and the coins
        // earned, in that order.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)

                .setTitle(context.getString(R.string.game_finished))

                .setMessage(String.format(message, game.getOtherUsername(),
                        game.getPointsEarned(), game.getCoinsEarned()))

                .setCancelable(true)

                .setPositiveButton(android.R.string.ok, null);

        // The View button only appears when a listener is given. It uses the negative slot so it
        // shows next to OK.
        if (listener != null) {
            builder.setNegativeButton(context.getString(R.string.view),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onOkClicked();
                }
            });
        }

        return builder.create();
    }


    /**
     * The message depends on whose turn it was. A null opponent name falls back to the
     * R.string.random text, as in the game reminder notification.
     */
    public static AlertDialog gameExpiredDialog(Context context, QuizGame game) {

        String message;
        if (game.isMyTurn()) {
            message = context.getString(R.string.game_expired_my_turn);
        } else {
            message = context.getString(R.string.game_expired_their_turn);
        }

        String user = game.getOtherUsername();
        if (user == null) {
            user = context.getString(R.string.random);
        }

        return new AlertDialog.Builder(context)

                .setTitle(context.getString(R.string.game_finished))

                .setMessage(String.format(message, user, game.getPointsEarned()))

                .setCancelable(true)

                .setPositiveButton(android.R.string.ok, null)

                .create();
    }


    /**
     * Not cancelable and with only an OK button, so pressing OK is the user's only way out, and
     * listener, which must be non-null, runs then.
     */
    public static AlertDialog playExistingGameDialog(final Context context,
            final DialogListener listener) {

        return new AlertDialog.Builder(context)

                .setTitle(context.getString(R.string.play_existing_title))

                .setMessage(context.getString(R.string.play_existing_message))

                .setCancelable(false)

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onOkClicked();
                    }
                })

                .create();
    }


    public interface ChallengeListener {
        public void onChallengeSent(Challenge challenge);
    }


    public static AlertDialog challengeDialog(final Context context, final String username,
            final ChallengeListener listener) {

        return new AlertDialog.Builder(context)

                .setTitle(context.getString(R.string.challenge_dialog_title))

                .setMessage(String.format(context.getString(R.string.challenge_dialog_message),
                        username))

                .setCancelable(false)

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new challenge gets a random UUID and CHALLENGER status and exists
                        // only in memory until the caller handles it.
                        final Challenge challenge = new Challenge(UUID.randomUUID().toString(),
                                username, Challenge.ChallengeStatus.CHALLENGER);
                        PushMessageUtils.sendChallenge(context,
                                Settings.getInstance().getUsername(), username,
                                        challenge.getChallengeGuid(),
                                        new PushMessageUtils.OnMessageSentListener() {
                            @Override
                            public void onMessageSent(boolean success) {
                                // The listener gets the challenge on a successful send and null on
                                // failure, so callers must handle null.
                                listener.onChallengeSent(success ? challenge : null);
                            }
                        });
                    }
                })

                .setNegativeButton(android.R.string.cancel, null)

                .create();
    }


    /**
     * An ACCEPTED challenge shows the accepted text; every other status shows the generic item
     * text. Both are formatted with the opponent's name.
     */
    public static AlertDialog challengeAcceptedDialog(final Context context,
            final Challenge challenge) {

        return new AlertDialog.Builder(context)

                .setTitle(context.getString(R.string.challenge_dialog_title))

                .setMessage(String.format(context.getString(
                        challenge.getStatus() == Challenge.ChallengeStatus.ACCEPTED ?
                                R.string.challenge_accepted_dialog_item :
                                    R.string.challenge_dialog_item),
                        challenge.getUsername()))

                .setCancelable(true)

                .setPositiveButton(android.R.string.ok, null)

                .create();
    }


    public interface AddPowerPlaysListener {
        public void onOkClicked(int powerPlayIndex, int quantity);
    }


    /**
     * index selects the power play whose name and cost fill the text, and it is passed back
     * unchanged with the chosen quantity.
     */
    public static AlertDialog addPowerPlaysDialog(final Context context,
            final int index, final AddPowerPlaysListener listener) {

        // get layout
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View alertContent = inflater.inflate(R.layout.alert_add_powerplays, null);

        // set text
        TextView dlgText = (TextView)alertContent.findViewById(R.id.text);
        dlgText.setText(String.format(context.getString(R.string.alert_add_pp_text),
                GameData.getInstance().getPowerPlayName(context, index),
                GameData.getInstance().getPowerPlayCost(index)));

        // set spinner numbers
        final Spinner dlgSpinner = (Spinner)alertContent.findViewById(R.id.spinner);
        // The spinner offers quantities 1 to 9.
        String[] numbers = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item,
                numbers);
        dlgSpinner.setAdapter(arrayAdapter);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        // add buttons
        return alertBuilder
                .setView(alertContent)
                .setTitle(context.getString(R.string.alert_add_pp_title))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDlg, int which) {
                        // Positions start at 0, so picking "5" (position 4) gives quantity 5.
                        int quantity = dlgSpinner.getSelectedItemPosition() + 1;
                        listener.onOkClicked(index, quantity);
                    }
                })
                .create();
    }


    /**
     * Cuts the title at its first opening bracket and also drops the character just before it: "10
     * Coins (App)" becomes "10 Coins". A title without a bracket is returned unchanged.
     */
    private static String stripAppName(String title) {

        // trim the bracketed part at the end of the title
        int index = title.indexOf("(");
        if (index > -1) {
            return title.substring(0, index - 1);
        }
        return title;
    }


    public interface BuyCoinsListener {
        public void onCoinsClicked(String sku);
    }


    /**
     * Returns the builder rather than a dialog so the caller can keep it and call setButtonEnabled
     * as product details arrive.
     */
    public static BuyCoinsAlertBuilder buyCoinsDialog(Context context,
            BuyCoinsListener listener) {

        BuyCoinsAlertBuilder buyDialog = new BuyCoinsAlertBuilder(context, listener);
        return buyDialog;
    }


    /**
     * Indeterminate and not cancelable, so the caller must dismiss it when the work ends.
     */
    public static ProgressDialog progressDialog(Context context, String message) {

        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);

        return progressDialog;
    }


    /**
     * Keeps references to the buttons and progress bar so product details can be applied after
     * creation. Each button's tag is the SKU of the product it buys.
     */
    public static class BuyCoinsAlertBuilder extends AlertDialog.Builder {

        Button coins10, coins20, coins50;
        ProgressBar progressBar;


        public BuyCoinsAlertBuilder(Context context, BuyCoinsListener listener) {

            super(context);

            // create our event triggered by alert dialog
            final BuyCoinsListener buyListener = listener;

            // One click listener serves all three buttons and passes the clicked button's tag on
            // as the SKU.
            final View.OnClickListener onCoinsClicked = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyListener.onCoinsClicked(view.getTag().toString());
                }
            };

            // get layout
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View alertContent = inflater.inflate(R.layout.alert_buy_coins, null);

            // configure our three buttons
            coins10 = (Button)alertContent.findViewById(R.id.coins_10);
            coins10.setTag("com.privovel.cricketchallenge.tencoins");
            coins10.setOnClickListener(onCoinsClicked);

            coins20 = (Button)alertContent.findViewById(R.id.coins_20);
            coins20.setTag("com.privovel.cricketchallenge.twentycoins");
            coins20.setOnClickListener(onCoinsClicked);

            coins50 = (Button)alertContent.findViewById(R.id.coins_50);
            coins50.setTag("com.privovel.cricketchallenge.fiftycoins");
            coins50.setOnClickListener(onCoinsClicked);

            // progress indicator, hidden once product details arrive
            progressBar = (ProgressBar)alertContent.findViewById(R.id.progress);

            this.setView(alertContent);
            this.setTitle(context.getString(R.string.buy_coins));
            this.setNegativeButton(android.R.string.cancel, null);
        }


        /**
         * Compares the SKU with the three button tags, then labels the matching button with the
         * stripped title and price and enables it. Null details change nothing. Non-null details
         * hide the progress bar even when no button matches.
         */
        public void setButtonEnabled(SkuDetails skuDetails) {

            if (skuDetails != null) {

                if (skuDetails.getSku().equals(coins10.getTag().toString())) {
                    coins10.setText(stripAppName(skuDetails.getTitle()) + " " + skuDetails.getPrice());
                    coins10.setEnabled(true);
                }

                else if (skuDetails.getSku().equals(coins20.getTag().toString())) {
                    coins20.setText(stripAppName(skuDetails.getTitle()) + " " + skuDetails.getPrice());
                    coins20.setEnabled(true);
                }

                else if (skuDetails.getSku().equals(coins50.getTag().toString())) {
                    coins50.setText(stripAppName(skuDetails.getTitle()) + " " + skuDetails.getPrice());
                    coins50.setEnabled(true);
                }

                progressBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * current is the stored setting in the same 0/1/2 codes. Any value other than 0 or 1 checks
     * always, so 5 shows always.
     */
    public static AlertDialog leaderboardPictures(Context context, int current,
            final PicturesDialogListener listener) {

        // These local codes are shared by the setup and the OK handler, so both directions use the
        // same mapping.
        final int never = 0;
        final int wifiOnly = 1;
        final int always = 2;

        // get layout
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View alertContent = inflater.inflate(R.layout.alert_leaderboard_pictures, null);

        // set radio buttons
        final RadioGroup radioGroup = (RadioGroup)alertContent.findViewById(
                R.id.radio_group);
        radioGroup.check(
                current == never ? R.id.never :
                    current == wifiOnly ? R.id.wifi_only : R.id.always);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        // add buttons
        return alertBuilder
                .setView(alertContent)
                .setTitle(context.getString(R.string.leaderboard_pictures_dialog_title))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDlg, int which) {

                        int id = radioGroup.getCheckedRadioButtonId();
                        // Unmatched or missing selection falls back to always, mirroring the
                        // setup mapping.
                        int choice = id == R.id.never ? never :
                            id == R.id.wifi_only ? wifiOnly : always;

                        listener.onOkClicked(choice);
                    }
                })
                .create();
    }
}
