/*
 * Settings screen for the profile picture, the blocked-user list, the alert switches and when
 * leaderboard pictures load. A chosen picture goes from the system chooser to
 * getBitmapFromGallery, which decodes it at half size and passes JPEG bytes to CropAvatarActivity.
 * The cropped result returns to onActivityResult, which makes a 200 by 200 thumbnail, stores it as
 * Base64 in Settings and uploads it when a username exists. The switches and the leaderboard
 * choice only change the Settings singleton, which is written out in onStop.
 */
package com.privovel.cricketchallenge.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.privovel.cricketchallenge.R;
import com.privovel.cricketchallenge.database.LocalData;
import com.privovel.cricketchallenge.database.Settings;
import com.privovel.cricketchallenge.database.UserServer;
import com.privovel.cricketchallenge.utilities.Dialogs;
import com.privovel.cricketchallenge.utilities.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class SettingsActivity extends BaseActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Request codes that tell onActivityResult which step of the picture flow is returning.
     */
    private static final int ACTIVITY_CHOOSE_PICTURE = 1;
    private static final int ACTIVITY_CROP_PICTURE = 2;

    private LocalData db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        db = new LocalData(this);

        findViewById(R.id.rounded).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FlurryAgent.logEvent("Choose picture");
                choosePicture();
            }
        });
        // Once a picture exists, the hint asking for one is hidden.
        Bitmap profile = Settings.getInstance().getProfilePicture();
        if (profile != null) {
            ((ImageView) findViewById(R.id.avatar)).setImageBitmap(profile);
            findViewById(R.id.instructions).setVisibility(View.GONE);
        }

        // The dialog opens on the stored choice. On OK the new value is stored and the label is
        // refreshed.
        findViewById(R.id.lay_pictures).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Dialogs.leaderboardPictures(SettingsActivity.this,
                        Settings.getInstance().getLeaderboardPictures(),
                        new Dialogs.PicturesDialogListener() {
                            @Override
                            public void onOkClicked(int when) {
                                Settings.getInstance().setLeaderboardPictures(when);
                                setLeaderboardPictures();
                            }
                        }).show();
            }
        });

        fillBlockedList();
        setAlertSwitches();
        setLeaderboardPictures();
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after the back press finishes the screen, so the screen
        // leaves with a slide to the right.
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override public void onStop() {
        // Saves every setting changed on this screen in one write.
        super.onStop();
        Settings.getInstance().saveSettings(this);
    }

    /**
     * Rebuilds the list from the database each time it is called. The heading is hidden when
     * nobody is blocked.
     */
    private void fillBlockedList() {
        List<String> blocked = db.getBlocked();
        findViewById(R.id.text_blocked).setVisibility(blocked.size() == 0 ? View.GONE : View.VISIBLE);
        ListView listView = (ListView) findViewById(R.id.list_blocked);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, blocked));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String username = (String) (parent.getAdapter().getItem(position));
                Dialogs.okCancelDialog(SettingsActivity.this, getString(R.string.chat_block),
                        getString(R.string.confirm_remove_blocked),
                        new Dialogs.DialogListener() {
                            @Override
                            public void onOkClicked() {
                                // After a removal the whole list is reloaded, which also hides the
                                // heading when the last entry goes.
                                db.removeBlocked(username);
                                fillBlockedList();
                            }
                        }).show();
            }
        });

    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both steps act only on RESULT_OK, so a cancelled chooser or crop leaves the current
        // picture unchanged.
        if (requestCode == ACTIVITY_CHOOSE_PICTURE && resultCode == RESULT_OK) {
            getBitmapFromGallery(data);
        } else if (requestCode == ACTIVITY_CROP_PICTURE && resultCode == RESULT_OK) {
            byte[] bitmapByte = data.getByteArrayExtra("bitmap");
            if (bitmapByte != null && bitmapByte.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length);
                // extractThumbnail scales and centre-crops to exactly 200 by 200, so a 400 by 300
                // crop comes out square.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
                ((ImageView) findViewById(R.id.avatar)).setImageBitmap(bitmap);

                // The JPEG is encoded at quality 100, then to Base64 for Settings, and saved at
                // once rather than waiting for onStop.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                byte[] byteArray = bytes.toByteArray();
                String imageBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                Settings.getInstance().setProfilePicture(imageBase64);
                Settings.getInstance().saveSettings(this);
                findViewById(R.id.instructions).setVisibility(View.GONE);

                // The upload needs a username. The same JPEG bytes are written to a file whose
                // path goes to the server call. Success is only logged for analytics, and failure
                // shows a toast while keeping the local picture.
                if (Settings.getInstance().getUsername() != null) {
                    File file = Utils.saveStreamToFile(this, byteArray);
                    String path = file.getAbsolutePath();
                    Log.d(TAG, "saved to file: " + path);
                    UserServer.createAvatarOnServer(this, path, new UserServer.CreateAvatarListener() {
                        @Override public void onSuccess(String url) {
                            Log.d(TAG, "saved to " + url);
                            HashMap<String, String> passParams = new HashMap<>();
                            passParams.put("url", url);
                            passParams.put("user", Settings.getInstance().getUsername());
                            FlurryAgent.logEvent("Picture saved to server", passParams);
                        }
                        @Override public void onError(String message) {
                            Utils.showToast(SettingsActivity.this, getString(R.string.avatar_save_error));
                        }
                    });
                }
            }
        }
    }

    private void choosePicture() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(
                    Intent.createChooser(i, getString(R.string.select_picture)),
                    ACTIVITY_CHOOSE_PICTURE);
        } catch (Exception ex) {
            Log.e(TAG, "trying to open gallery", ex);
        }
    }

    /**
     * The stream is opened twice because the first decode, which reads only the bounds, consumes
     * it. inSampleSize 2 decodes at half width and height, so 4000 by 3000 becomes 2000 by 1500.
     * Any failure leaves photo null and shows the load-error toast.
     */
    private void getBitmapFromGallery(Intent data) {
        Bitmap photo = null;
        try {
            Uri selectedImage = data.getData();
            InputStream is;
            is = getContentResolver().openInputStream(selectedImage);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, o);
            int scale = 2;
            o.inSampleSize = scale;
            o.inPurgeable = true;
            o.inJustDecodeBounds = false;
            is.close();
            is = getContentResolver().openInputStream(selectedImage);
            photo = BitmapFactory.decodeStream(is, null, o);
            is.close();
        } catch (Exception e) {
            Log.e(TAG, "bitmap for profile", e);
        }
        if (photo == null) {
            Utils.showToast(SettingsActivity.this, getString(R.string.imageload_error));
        } else {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The photo goes to the crop screen as JPEG bytes at quality 75 under the "bitmap"
                // extra, the same key the crop result is read from.
                photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                byte[] byteArray = stream.toByteArray();
                Intent intent = new Intent(this, CropAvatarActivity.class);
                intent.putExtra("bitmap", byteArray);
                startActivityForResult(intent, ACTIVITY_CROP_PICTURE);
            } catch (Exception ex) {
                Log.e(TAG, "error setting image", ex);
            }
        }
    }


    /**
     * Each switch gets its stored state before its listener is attached, so this setup writes
     * nothing back. Later toggles update Settings, which is saved in onStop.
     */
    private void setAlertSwitches() {
        Switch alerts = (Switch) findViewById(R.id.switch_notifications);
        Switch sounds = (Switch) findViewById(R.id.switch_sound);
        Switch vibrate = (Switch) findViewById(R.id.switch_vibrate);

        alerts.setChecked(Settings.getInstance().isAlertNotifications());
        sounds.setChecked(Settings.getInstance().isAlertSounds());
        vibrate.setChecked(Settings.getInstance().isAlertVibrate());

        alerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.getInstance().setAlertNotifications(isChecked);
            }
        });

        sounds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.getInstance().setAlertSounds(isChecked);
            }
        });

        vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.getInstance().setAlertVibrate(isChecked);
            }
        });
    }

    /**
     * Called at start and after each dialog OK, so the label always matches the stored choice.
     */
    private void setLeaderboardPictures() {
        TextView pictures = (TextView) findViewById(R.id.when_pictures);
        int when = Settings.getInstance().getLeaderboardPictures();
        // 0 = never, 1 = on wifi, anything else = always
        pictures.setText(
            when == 0 ? getString(R.string.settings_when_never) :
                    when == 1 ? getString(R.string.settings_when_wifi) :
                    getString(R.string.settings_when_always)
        );
    }


}
