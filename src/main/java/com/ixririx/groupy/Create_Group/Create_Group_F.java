/*
 * Collects a group name, optional topic and picture, stores the group, then moves on to adding
 * members. Picking an image runs through onActivityResult, which shows it and starts UploadImage;
 * only a finished upload sets picture_url. Create_Group checks the name and picture_url, writes
 * the group with its owner, then records the group under the user, and only after that second
 * write ends does it set group_id and call Open_Add_Members. A spinner dialog covers the upload
 * and both writes.
 */
package com.ixririx.groupy.Create_Group;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.ixririx.groupy.Contacts.Contacts_F;
import com.ixririx.groupy.JavaClasses.Image_Picker;
import com.ixririx.groupy.JavaClasses.Variables;
import com.ixririx.groupy.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Creates a group with the current user as its owner, then hands over to Contacts_F to add
 * members. The picture is uploaded as soon as it is picked; creating needs a name and that
 * uploaded picture.
 */
public class Create_Group_F extends Fragment {

    View view;
    Context context;
    DatabaseReference rootref;
    SharedPreferences sharedPreferences;
    /**
     * Not cancelable, so the user can't tap create or pick again until the dialog is dismissed in
     * a callback.
     */
    IOSDialog lodding_view;
    EditText group_name_edit, group_topic_edit;
    ImageView group_image;
    /**
     * picture_url is null until an upload succeeds; group_id is set only after both creation
     * writes finish.
     */
    String picture_url, group_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_create_group, container, false);
        context = getContext();
        rootref = FirebaseDatabase.getInstance().getReference();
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

        group_name_edit = view.findViewById(R.id.group_name_edit);
        group_topic_edit = view.findViewById(R.id.group_topic_edit);
        group_image = view.findViewById(R.id.group_image_pick);
        // Back from Contacts_F re-creates the view: show the picture already uploaded.
        if (picture_url != null) {
            Picasso.with(context).load(picture_url).placeholder(R.drawable.image_placeholder).into(group_image);
        }
        // Both the image and its button open the gallery; the chosen picture comes back through
        // onActivityResult.
        Image_Picker.select_on(this, group_image, view.findViewById(R.id.pick_image_btn));

        view.findViewById(R.id.create_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Create_Group();
            }
        });
        return view;
    }

    public void Create_Group() {
        // Trimmed, so a name of spaces only counts as empty.
        String name = group_name_edit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(context, "Enter the group name", Toast.LENGTH_SHORT).show();
            return;
        }
        // Still null after a failed upload, so creating needs a completed upload, not just a
        // preview.
        if (picture_url == null) {
            Toast.makeText(context, "Select the group picture", Toast.LENGTH_SHORT).show();
            return;
        }

        final String user_id = sharedPreferences.getString(Variables.user_id, "");
        // push() makes the id locally; nothing is written under Groups until setValue below.
        final String new_group_id = rootref.child("Groups").push().getKey();

        // The creator becomes a member keyed by their own id, with the same four keys
        // Group_member_GetSet reads.
        HashMap<String, Object> owner = new HashMap<>();
        owner.put("role", "owner");
        owner.put("user_id", user_id);
        owner.put("user_name", sharedPreferences.getString(Variables.firstname, "") + " " + sharedPreferences.getString(Variables.lastname, ""));
        owner.put("user_pic", sharedPreferences.getString(Variables.profilepic, ""));
        HashMap<String, Object> members = new HashMap<>();
        members.put(user_id, owner);

        HashMap<String, Object> group = new HashMap<>();
        group.put("id", new_group_id);
        // The key is "Name" with a capital N; readers of Groups must use that exact spelling.
        group.put("Name", name);
        group.put("topic", group_topic_edit.getText().toString().trim());
        group.put("picture", picture_url);
        group.put("members", members);

        lodding_view.show();
        // onComplete runs on success or failure, so the user's groups entry and the hand-over
        // happen either way.
        rootref.child("Groups").child(new_group_id).setValue(group).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                rootref.child("Users").child(user_id).child("groups").child(new_group_id).setValue(true)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                lodding_view.cancel();
                                // Set just before the hand-over so Open_Add_Members passes the new
                                // id.
                                group_id = new_group_id;
                                Open_Add_Members();
                            }
                        });
            }
        });
    }

    /** Contacts_F in add-member mode; its next button opens the new group's chat. */
    public void Open_Add_Members() {
        // replace with addToBackStack keeps this fragment instance, so Back from Contacts_F
        // returns here with picture_url and group_id intact.
        Contacts_F contacts_f = new Contacts_F();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle args = new Bundle();
        args.putBoolean("isforaddmember", true);
        args.putBoolean("isfrom_CreateGroup", true);
        args.putString("groupid", group_id);
        contacts_f.setArguments(args);
        transaction.addToBackStack(null);
        transaction.replace(R.id.drawer_layout, contacts_f).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null for other request codes, a cancelled pick or an unreadable picture, and then
        // nothing changes.
        Bitmap imagebitmap = Image_Picker.read(this, requestCode, resultCode, data);
        if (imagebitmap != null) {
            group_image.setImageBitmap(imagebitmap);
            // The preview shows the local bitmap at once; picture_url changes only when the upload
            // later succeeds.
            UploadImage(Image_Picker.jpeg(imagebitmap));
        }
    }

    /** Uploads to images/<push id>.jpg; the download URL becomes the group's picture. */
    public void UploadImage(byte[] data) {
        lodding_view.show();
        // A Groups push key serves only as a unique file name; nothing is written under Groups
        // here.
        String pushid = rootref.child("Groups").push().getKey();
        FirebaseStorage.getInstance().getReference().child("images").child(pushid + ".jpg")
                .putBytes(data)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // A later pick replaces picture_url with the newer URL; the earlier file
                        // is not removed here.
                        picture_url = taskSnapshot.getDownloadUrl().toString();
                        lodding_view.cancel();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        lodding_view.cancel();
                        // picture_url keeps its earlier value, which is null if no upload has
                        // succeeded yet.
                        Toast.makeText(context, "Picture upload failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
