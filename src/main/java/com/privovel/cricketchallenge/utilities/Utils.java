/*
 * Static helpers used across the app: short sound effects and vibration, toasts that can be raised
 * from any thread, ordinal and date text, leaderboard names for weeks and months, Wi-Fi and
 * display checks, a cache file writer and an ad request builder. Apart from the file that
 * saveStreamToFile writes, the methods keep no state between calls. getGameDescription builds on
 * the week and month name methods and matches a stored name against the names for the current and
 * previous period.
 */
package com.privovel.cricketchallenge.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.privovel.cricketchallenge.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Utils {
    public enum Sound {SLIDE, CORRECT, WRONG, NOTIFY, POP}

    @SuppressWarnings("unused")
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Maps each Sound to a raw resource and plays it once on a new MediaPlayer.
     */
    public static void playSound(Context context, Sound sound) {
        int resId = 0;
        switch (sound) {
            case SLIDE:
                resId = R.raw.card_whoosh;
                break;
            case CORRECT:
                resId = R.raw.sound_correct;
                break;
            case WRONG:
                resId = R.raw.sound_wrong;
                break;
            case NOTIFY:
                resId = R.raw.simple_notify;
                break;
            case POP:
                resId = R.raw.pop;
                break;
        }
        // MediaPlayer.create returns null if the resource can't be prepared, and then nothing
        // plays.
        MediaPlayer mp = MediaPlayer.create(context, resId);
        if (mp != null) {
            // Each call owns its player, so the player is released when playback ends; without
            // this, every sound played would keep a player alive.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                    mp.release();
                }
            });
            mp.start();
        }
    }

    public static void vibrate(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 50 milliseconds.
        v.vibrate(50);
    }

    public static void showToast(Activity context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Activity context, String message, int gravity) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public static void showToastLong(Activity context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        // Long toasts are centred vertically, while the short ones keep the default position
        // unless a gravity is given.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * runOnUiThread lets a caller on a background thread show a toast; on the UI thread it runs at
     * once.
     */
    public static void showToastOnUi(final Activity context, final String message) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.showToast(context, message);
            }
        });
    }

    public static void showToastOnUi(final Activity context, final String message, final int gravity) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.showToast(context, message, gravity);
            }
        });
    }

    public static void showToastLongOnUi(final Activity context, final String message) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.showToastLong(context, message);
            }
        });
    }

    /**
     * Picks the English suffix from the last two digits: 11 gives 11th, 112 gives 112th, 21 gives
     * 21st and 102 gives 102nd.
     */
    public static String ordinalFor(int value) {

        final int hundredRemainder = value % 100;

        // The teens all take "th", so they are checked before the last digit; 10 and 20 would get
        // "th" anyway.
        if (hundredRemainder >= 10 && hundredRemainder <= 20) {
            return String.valueOf(value) + "th";
        }

        switch (value % 10) {
            case 1:
                return String.valueOf(value) + "st";
            case 2:
                return String.valueOf(value) + "nd";
            case 3:
                return String.valueOf(value) + "rd";
            default:
                return String.valueOf(value) + "th";
        }
    }

    /**
     * Builds a name such as "W" plus the week-year plus a two-digit week, so week 5 ends in "05".
     */
    public static String getWeekGameName(int weeksAgo) {
        // Uses Joda's week-year, not the calendar year, so a day early in January can belong to
        // the previous year's last week.
        DateTime weekDate = new DateTime().minusWeeks(weeksAgo);

        int weekyear = weekDate.getWeekyear();
        // Counted back on the calendar, so a year's week 53 is kept: weeksAgo 1 in week 1 of 2021
        // gives "W202053", the board that week's scores were sent to.
        int week = weekDate.getWeekOfWeekyear();
        return String.format("W%d%02d", weekyear, week);
    }

    /**
     * Builds "M" plus the year plus a two-digit month; monthsAgo 1 in January gives month 0, which
     * rolls back to 12 of the previous year.
     */
    public static String getMonthGameName(int monthsAgo) {
        DateTime now = new DateTime();

        int year = now.getYear();
        int month = now.getMonthOfYear() - monthsAgo;

        if (month == 0) {
            month = 12;
            year--;
        }
        return String.format("M%d%02d", year, month);
    }

    /**
     * The names are worked out from the current time, so a stored name reads "this week" now and
     * "last week" a week later; a name matching none of them gives an empty string.
     */
    public static String getGameDescription(String gameName) {
        String description = "";
        if (gameName.equals(Utils.getWeekGameName(0))) {
            description = "this week";
        } else if (gameName.equals(Utils.getWeekGameName(1))) {
            description = "last week";
        } else if (gameName.equals(Utils.getMonthGameName(0))) {
            description = "this month";
        } else if (gameName.equals(Utils.getMonthGameName(1))) {
            description = "last month";
        } else if (gameName.equals("all_time")) {
            description = "all time";
        }
        return description;
    }

    public static boolean isWifi(Context c) {
        if (c != null) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return (ni != null && ni.isConnected());
        } else {
            return true;
        }
    }

    public static int getRankResource(int rank) {
        if (rank == 1) {
            return R.drawable.medal_gold;
        } else if (rank == 2) {
            return R.drawable.medal_silver;
        } else if (rank == 3) {
            return R.drawable.medal_bronze;
        } else {
            return 0;
        }
    }

    public static File saveStreamToFile(Context context, byte[] data) {
        // The file name is fixed, so each call overwrites the avatar written by the one before.
        File file = new File(context.getCacheDir(), "avatar.jpg");
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(data);
            output.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            file.delete();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        }
        // A failed write deletes the file, so an upload of it fails rather than sending a partial
        // or stale picture.
        return file;
    }

    /**
     * A time on today's date with dateAlways false prints only "HH:mm"; otherwise it prints
     * "HH:mm, MMM d". Today is judged in the default time zone.
     */
    public static String unixToFormatDateTime(long timeMillis, boolean dateAlways) {
        DateTime date = new DateTime(timeMillis);
        DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm, MMM d");
        if (!dateAlways) {
            DateTime now = new DateTime();
            LocalDate dateLocal = new LocalDate(date);
            LocalDate nowLocal = new LocalDate(now);
            if (dateLocal.isEqual(nowLocal)) {
                fmt = DateTimeFormat.forPattern("HH:mm");
            }
        }
        return fmt.print(date);
    }

    public static int convertToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel instead of truncating: 3dp at density 1.5 gives
        // 4.5 + 0.5 = 5, not 4.
        return (int) (dp * scale + 0.5f);
    }

    public static String getAppVersion(Context context) {
        PackageInfo pInfo;
        // "x.x" is returned if the package manager can't find this app's own package.
        String appVersion = "x.x";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersion;
    }

    /**
     * Registers the listed device ids as test devices, so ad requests from those devices are
     * marked as tests.
     */
    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("D040E2ED57E9CFA4C5CFF7A940DA1532")
                .addTestDevice("15AA04778F21A69076D58FE558D2C0F0")
                .build();
    }
}
