/*
 * SettingsActivity runs under Robolectric with native graphics, so bitmaps are really encoded and
 * decoded. The first test flips the sound switch and stops the activity. It then resets the
 * in-memory value and reloads Settings to see what was saved, and unblocks a player through the
 * confirmation dialog. The second follows the picture path: the chooser started for a result, the
 * gallery file handed back, the crop screen's result returned to SettingsActivity, the picture
 * reloaded from Settings, and the avatar read back from UserServer.
 */
package com.privovel.cricketchallenge.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.privovel.cricketchallenge.AppTestCase;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.activities.CropAvatarActivity;
import com.privovel.cricketchallenge.activities.SettingsActivity;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.data.QuizUser;
import com.privovel.cricketchallenge.database.UserServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14: the alert switches are saved to Settings, a blocked player can be unblocked, and a
 * chosen picture goes through the crop screen to become the saved and uploaded profile picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTestCase {

    @Test
    public void switchesAndBlockedListSaved() {
        LocalData db = new LocalData(RuntimeEnvironment.getApplication());
        db.insertBlocked("troll");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Activity activity = controller.get();

        ((Switch) activity.findViewById(R.id.switch_sound)).performClick();
        // Pause and stop come before the check. The in-memory value is then forced back to true,
        // so only what loadSettings reads from storage can make it false.
        controller.pause().stop();
        Settings.getInstance().setAlertSounds(true);
        Settings.loadSettings(activity);
        assertFalse(Settings.getInstance().isAlertSounds());

        ListView blocked = (ListView) activity.findViewById(R.id.list_blocked);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_blocked).getVisibility());
        assertEquals("troll", blocked.getAdapter().getItem(0));
        // Clicking a blocked player opens a confirmation dialog. Its positive button does the
        // unblocking, and idle lets the list refresh.
        blocked.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unblock this player?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(db.isBlocked("troll"));
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_blocked)).getAdapter().getCount());
        // Once the blocked list is empty, its heading text is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.text_blocked).getVisibility());
    }

    @Test
    public void croppedPictureSavedAndUploaded() throws Exception {
        Settings.getInstance().setUsername("me");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowActivity settings = shadowOf(activity);

        activity.findViewById(R.id.rounded).performClick();
        // Clicking the rounded picture view starts an activity for a result, standing in for the
        // gallery chooser.
        Intent chooser = settings.getNextStartedActivityForResult().intent;
        File picture = new File(activity.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 600x400 JPEG written to the cache dir serves as the picked gallery picture.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning its file URI as the chooser's result makes SettingsActivity start
        // CropAvatarActivity for a result.
        settings.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ShadowActivity.IntentForResult crop = settings.getNextStartedActivityForResult();
        assertEquals(CropAvatarActivity.class.getName(), crop.intent.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropAvatarActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.ok).performClick();
        assertTrue(cropper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The gallery picture is read at half size, 300x200, and cropped to its centre square.
        byte[] square = shadowOf(cropper).getResultIntent().getByteArrayExtra("bitmap");
        // Only the height of the cropped bytes is checked here; the reloaded picture below must be
        // 200 by 200.
        assertEquals(200, BitmapFactory.decodeByteArray(square, 0, square.length).getHeight());

        // The crop screen's code and intent are handed back to SettingsActivity as the system
        // would deliver them.
        settings.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.instructions).getVisibility());
        // Clearing the in-memory picture means only loadSettings can bring it back, which shows
        // the picture was stored.
        Settings.getInstance().setProfilePicture(null);
        Settings.loadSettings(activity);
        Bitmap saved = Settings.getInstance().getProfilePicture();
        assertNotNull(saved);
        assertEquals(200, saved.getWidth());
        assertEquals(200, saved.getHeight());

        // The one-cell array lets the anonymous listener pass the URL out to the test.
        final String[] uploaded = new String[1];
        UserServer.getAvatarFromServer(activity, "me", new UserServer.GetAvatarListener() {
            public void onSuccess(QuizUser user) {
                uploaded[0] = user.getUrl();
            }

            public void onError(String error) {
            }
        });
        idle();
        // The avatar read back for "me" must have a URL using the file: scheme; onError leaves the
        // cell null, so the check then fails.
        assertTrue(uploaded[0].startsWith("file:"));
    }
}
