/*
 * Reads the pending pick from new_picture, or else the stored name and picture from the prefs, to
 * fill the screen, and it does this on every onCreateView. Save has two paths. With no new pick it
 * goes straight to Save_profile with the stored picture URL. With a new pick it first uploads the
 * bytes and passes the download URL on. Save_profile is the one place that writes the prefs, the
 * Users record and Variables.is_profile_change, so both paths end in the same state.
 */
package com.ixririx.groupy.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.ixririx.groupy.JavaClasses.Image_Picker;
import com.ixririx.groupy.JavaClasses.Variables;
import com.ixririx.groupy.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the current user's name and picture. A picked picture is only shown until Save, which
 * uploads it to profile/<push id>.jpg, a new name each time so that no cache holds the old
 * picture, and then writes the prefs and Users/<user_id>.
 */
public class Settings_F extends Fragment {

    View view;
    Context context;
    SharedPreferences sharedPreferences;
    IOSDialog lodding_view;
    EditText first_name_edit, last_name_edit;
    ImageView profile_image;
    /**
     * JPEG bytes of a picked picture that has not been uploaded yet, and null when the stored
     * picture stays. The field belongs to the fragment and not to its view, so a view made again
     * by onCreateView still shows the unsaved pick.
     */
    byte[] new_picture;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        context = getContext();
        sharedPreferences = getActivity().getSharedPreferences(Variables.shared_pref_name, Context.MODE_PRIVATE);

        lodding_view = new IOSDialog.Builder(context)
                .setCancelable(false)
                .setSpinnerClockwise(false)
                .setMessageContentGravity(Gravity.END)
                .build();

        view.findViewById(R.id.Goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        first_name_edit = view.findViewById(R.id.first_name_edit);
        last_name_edit = view.findViewById(R.id.last_name_edit);
        first_name_edit.setText(sharedPreferences.getString(Variables.firstname, ""));
        last_name_edit.setText(sharedPreferences.getString(Variables.lastname, ""));

        profile_image = view.findViewById(R.id.profile_image_pick);
        // A pending pick wins over the prefs. Otherwise returning to this screen before Save would
        // show the old picture while Save still uploads the new one.
        if (new_picture != null) {
            profile_image.setImageBitmap(BitmapFactory.decodeByteArray(new_picture, 0, new_picture.length));
        } else {
            String pic = sharedPreferences.getString(Variables.profilepic, "");
            // An empty stored path is turned into null. Picasso rejects an empty path string, but
            // for a null one it just shows the placeholder.
            Picasso.with(context).load(TextUtils.isEmpty(pic) ? null : pic)
                    .placeholder(R.drawable.image_placeholder)
                    .into(profile_image);
        }
        // The picker's answer comes back through onActivityResult below, which fills new_picture.
        Image_Picker.select_on(this, profile_image, view.findViewById(R.id.pick_image_btn));

        view.findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Save();
            }
        });
        return view;
    }

    /**
     * The first name is required after trimming, but the last name may be empty. For example "Ann"
     * and "" are saved as user_name "Ann ".
     */
    public void Save() {
        final String first = first_name_edit.getText().toString().trim();
        final String last = last_name_edit.getText().toString().trim();
        if (TextUtils.isEmpty(first)) {
            Toast.makeText(context, "Enter your first name", Toast.LENGTH_SHORT).show();
            return;
        }
        if (new_picture == null) {
            // With nothing picked, the stored picture URL is written back unchanged, so only the
            // names change.
            Save_profile(first, last, sharedPreferences.getString(Variables.profilepic, ""));
            return;
        }
        // The spinner is shown only on the upload path. Both upload listeners cancel it.
        lodding_view.show();
        // push().getKey() only makes a new unique key on the client and writes nothing to the
        // database, so every Save with a picture gets its own file name.
        FirebaseStorage.getInstance().getReference().child("profile")
                .child(FirebaseDatabase.getInstance().getReference().push().getKey() + ".jpg")
                .putBytes(new_picture)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // Cleared before saving, so a later Save with no new pick does not upload
                        // the same bytes again.
                        new_picture = null;
                        lodding_view.cancel();
                        Save_profile(first, last, taskSnapshot.getDownloadUrl().toString());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure nothing is written, not even the names. new_picture is kept,
                        // so the next Save tries the upload again.
                        lodding_view.cancel();
                        Toast.makeText(context, "Picture upload failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Writes the prefs and Users/<user_id> with the same three values. updateChildren only
     * replaces user_name and user_pic and leaves the user's other children as they are.
     */
    public void Save_profile(String first, String last, String pic) {
        sharedPreferences.edit()
                .putString(Variables.firstname, first)
                .putString(Variables.lastname, last)
                .putString(Variables.profilepic, pic)
                .apply();

        Map<String, Object> map = new HashMap<>();
        // The stored name is the two parts joined by one space, so first "Ann" and last "Lee" give
        // "Ann Lee".
        map.put("user_name", first + " " + last);
        map.put("user_pic", pic);
        FirebaseDatabase.getInstance().getReference().child("Users")
                .child(sharedPreferences.getString(Variables.user_id, "")).updateChildren(map);

        // Tells MyRooms_Activity to refresh its drawer header.
        Variables.is_profile_change = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null bitmap leaves the preview and new_picture untouched, so an earlier pending pick
        // survives.
        Bitmap imagebitmap = Image_Picker.read(this, requestCode, resultCode, data);
        if (imagebitmap != null) {
            profile_image.setImageBitmap(imagebitmap);
            // The preview shows the bitmap itself, while only the JPEG bytes are kept for the
            // upload in Save.
            new_picture = Image_Picker.jpeg(imagebitmap);
        }
    }
}
