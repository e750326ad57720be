/*
 * Exercises GameData, the shared singleton that holds points, coins, power plays and the
 * achievement rank. Power plays are used through a helper that takes one of each kind in turn. The
 * level checks raise points and use power plays, then call incAchievement repeatedly and count how
 * many ranks each step allows. The credit checks use saveEndOfGameData and then reload the
 * singleton with initialise, so they read back what was stored.
 */
package com.privovel.cricketchallenge.game;

import android.content.Context;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.data.GameData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * GameData's rules: levels need both the points and the power plays used, one rank per call;
 * power plays, their costs, and the saved end-of-game credit.
 */
public class GameDataTest extends AppTestCase {

    @Test
    public void levelsRiseOneRankAtATimeWhenPointsAndPowerPlaysUsedAreMet() {
        GameData data = GameData.getInstance();
        // 250 points and 9 power plays used are enough for three ranks, but each incAchievement
        // call climbs only one, and the fourth call returns false.
        data.incPoints(250);
        use(data, 9);
        assertTrue(data.incAchievement());
        assertEquals(GameData.Achievement.NUMBER_11, data.getAchievement());
        assertTrue(data.incAchievement());
        assertTrue(data.incAchievement());
        assertEquals(GameData.Achievement.WK_BATSMAN, data.getAchievement());
        assertFalse(data.incAchievement());

        // More points alone are not enough: the next rank also needs more power plays used.
        data.incPoints(5000);
        assertFalse(data.incAchievement());
        // 9 + 41 = 50 power plays used in total, which unlocks five further ranks up to OPENER.
        use(data, 41);
        int ranks = 0;
        while (data.incAchievement()) ranks++;
        assertEquals(5, ranks);
        assertEquals(GameData.Achievement.OPENER, data.getAchievement());
    }

    @Test
    public void powerPlaysAndTheEndOfGameCredit() {
        Context context = RuntimeEnvironment.getApplication();
        GameData data = GameData.getInstance();
        // The cost in coins of each of the three kinds, indexed 0 to 2.
        assertEquals(5, data.getPowerPlayCost(0));
        assertEquals(20, data.getPowerPlayCost(1));
        assertEquals(10, data.getPowerPlayCost(2));

        // A positive change adds to kind 1 (1 held plus 2 gives 3), and adding does not count as
        // use.
        data.adjustPowerPlay(1, 2);
        assertEquals(3, data.getPowerPlayCount(1));
        assertEquals(0, data.getPowerPlaysUsed());
        // Uses one of each kind: kind 1 falls from 3 to 2, kind 2 from 1 to 0, and each use counts
        // toward the total used.
        use(data, 3);
        assertEquals(2, data.getPowerPlayCount(1));
        assertEquals(0, data.getPowerPlayCount(2));
        assertEquals(3, data.getPowerPlaysUsed());

        // Points are clamped at zero: taking 50 from 0 leaves 0.
        data.incPoints(-50);
        assertEquals(0, data.getPoints());
        // The two calls together save 4 coins and 19 + 1 = 20 points. Only the second, which
        // brings the total to 20, returns true, and the rank read back is NUMBER_11.
        assertFalse(data.saveEndOfGameData(context, 4, 19));
        assertTrue(data.saveEndOfGameData(context, 0, 1));

        // Reloads the singleton from storage, so the values below are the saved ones.
        GameData.getInstance().initialise(context);
        GameData saved = GameData.getInstance();
        assertEquals(20, saved.getPoints());
        assertEquals(4, saved.getCoins());
        assertEquals(3, saved.getPowerPlaysUsed());
        assertEquals(GameData.Achievement.NUMBER_11, saved.getAchievement());
    }

    /** Uses power plays one by one, as PlayActivity does, round the three kinds. */
    private static void use(GameData data, int count) {
        for (int i = 0; i < count; i++) {
            // i % 3 cycles through kinds 0, 1 and 2, taking one at a time.
            data.adjustPowerPlay(i % 3, -1);
        }
    }
}
