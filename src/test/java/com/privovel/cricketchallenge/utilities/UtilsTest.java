/*
 * Checks Utils' ordinal suffixes and its week and month leaderboard names. Joda's clock is pinned
 * to fixed instants so the names can be predicted. The After hook puts the system clock back so a
 * fixed time cannot leak into other tests.
 */
package com.privovel.cricketchallenge.utilities;

import com.privovel.cricketchallenge.AppTestCase;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Leaderboard ordinals and the week and month board names, on a fixed Joda clock.
 */
public class UtilsTest extends AppTestCase {

    @After
    public void systemClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void ordinalsTakeTheEnglishSuffixes() {
        StringBuilder ordinals = new StringBuilder();
        for (int value : new int[] {0, 1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 101, 111, 112, 113, 122}) {
            ordinals.append(Utils.ordinalFor(value)).append(' ');
        }
        // 11 to 13 and 111 to 113 take "th" though they end in 1 to 3; 101, 112 and 122 show that
        // only the last two digits decide.
        assertEquals("0th 1st 2nd 3rd 4th 11th 12th 13th 21st 22nd 23rd 101st 111th 112th 113th 122nd ", ordinals.toString());
    }

    /**
     * Pins the clock at noon of the given day and joins the week names for offsets 0 and 1 and the
     * month names for 0 and 1; offset 1 gives the previous period.
     */
    private static String boards(int year, int month, int day) {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(year, month, day, 12, 0).getMillis());
        return Utils.getWeekGameName(0) + " " + Utils.getWeekGameName(1) + " "
                + Utils.getMonthGameName(0) + " " + Utils.getMonthGameName(1);
    }

    @Test
    public void boardNamesFollowTheCalendar() {
        assertEquals("W202406 W202405 M202402 M202401", boards(2024, 2, 5));
        // 3 January 2024 is in ISO week 1, so one week back is week 52 of 2023 and one month back
        // is December 2023.
        assertEquals("W202401 W202352 M202401 M202312", boards(2024, 1, 3));
        // 2020 has 53 ISO weeks, and 1 January 2021 still falls in its last one
        assertEquals("W202053 W202052 M202101 M202012", boards(2021, 1, 1));
        assertEquals("W202101 W202053 M202101 M202012", boards(2021, 1, 6));
    }
}
