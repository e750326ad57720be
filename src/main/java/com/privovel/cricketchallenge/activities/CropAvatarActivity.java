/*
 * Decodes the JPEG bytes passed in and shows them. On OK it cuts the largest centred square from
 * the bitmap, re-encodes it as JPEG at quality 90 and returns the bytes to the caller.
 */
package com.privovel.cricketchallenge.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.privovel.cricketchallenge.R;

import java.io.ByteArrayOutputStream;

/**
 * Shows the chosen picture (extra "bitmap", JPEG bytes). OK returns its centre square as JPEG
 * bytes in extra "bitmap" with RESULT_OK; cancel returns RESULT_CANCELED.
 */
public class CropAvatarActivity extends BaseActivity {
    private static final String TAG = CropAvatarActivity.class.getSimpleName();

    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropavatar);

        byte[] bytes = getIntent().getByteArrayExtra("bitmap");
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        ((ImageView) findViewById(R.id.picture)).setImageBitmap(bitmap);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnCropped();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void returnCropped() {
        // The square's side is the shorter edge, and the offsets split the leftover evenly. For
        // 800 by 600 the side is 600, x starts at 100 and y at 0, so 100 pixels are cut from each
        // side.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.JPEG, 90, stream);

        Intent data = new Intent();
        // The result uses the same extra name as the input.
        data.putExtra("bitmap", stream.toByteArray());
        setResult(RESULT_OK, data);
        finish();
    }
}
