/*
 * Shows the display name of the player's current achievement from GameData and closes when OK is
 * tapped.
 */
package com.privovel.cricketchallenge.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.data.GameData;

/**
 * Congratulates the player on the level just reached and closes on OK.
 */
public class LevelUpActivity extends BaseActivity {
    private static final String TAG = LevelUpActivity.class.getSimpleName();

    /**
     * The name is read once at creation, so GameData must already hold the new level when this
     * screen starts; later changes are not shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_levelup);

        ((TextView) findViewById(R.id.level)).setText(GameData.getInstance().getAchievement().getDisplayName());

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
