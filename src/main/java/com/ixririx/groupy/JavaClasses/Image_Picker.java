package com.ixririx.groupy.JavaClasses;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks a picture from the gallery for a fragment and reads it back, compressed the way
 * Group_Chat_F compresses a picture message.
 */
public class Image_Picker {

    public static final int request_code = 2;

    public static void select(Fragment fragment) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), request_code);
    }

    /** Makes each of these views open the picker for the fragment. */
    public static void select_on(final Fragment fragment, View... views) {
        View.OnClickListener pick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(fragment);
            }
        };
        for (View view : views) {
            view.setOnClickListener(pick);
        }
    }

    /** The picked picture, or null when the pick was cancelled or can't be read. */
    public static Bitmap read(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || requestCode != request_code || data == null) {
            return null;
        }
        // Closed after decoding, as Group_Chat_F closes the picture it reads.
        try (InputStream stream = fragment.getActivity().getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        }
    }

    /** Quality 20, as for picture messages: a much smaller upload. */
    public static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
        return baos.toByteArray();
    }
}
