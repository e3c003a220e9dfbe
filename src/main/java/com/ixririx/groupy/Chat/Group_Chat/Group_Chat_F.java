/*
 * Runs one group's chat screen on the Firebase Realtime Database. It reads the group header from
 * Groups/<group_id> and streams the newest messages from Groupchat/<group_id> into chat_arraylist.
 * It also pages older messages in when the user drags to the top. Sending text or a picked image
 * writes a new push-keyed entry and then refreshes the sender's inbox entry. Liking adds the user
 * under the entry's likes and may queue a notification, and deleting rewrites the entry as type
 * delete. chat_arraylist and userdata_map are handed to Group_Chat_Adapter, so each change to them
 * is followed by notifyDataSetChanged. Message listeners live from onStart to onStop, and the
 * per-user listeners added in onCreateView stay until onDetach.
 */
package com.ixririx.groupy.Chat.Group_Chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.ixririx.groupy.Chat.User_To_User_Chat.Chat_Activity;
import com.ixririx.groupy.Group_Members.Group_member_F;
import com.ixririx.groupy.JavaClasses.Image_Picker;
import com.ixririx.groupy.JavaClasses.Variables;
import com.ixririx.groupy.R;
import com.ixririx.groupy.See_image_F;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Group_Chat_F extends Fragment {

    View view;
    Context context;
    EditText message;
    ProgressBar progressBar;
    String user_role = "user";
    DatabaseReference rootref;
    SharedPreferences sharedPreferences;
    IOSDialog lodding_view;
    ImageButton add_btn, smily_btn, attach_image;
    Group_Chat_Adapter adapter;
    RecyclerView chat_list;
    /**
     * Messages in display order, oldest first; the same list object is given to the adapter, so it
     * must be mutated in place, never replaced.
     */
    ArrayList<Group_Chat_GetSet> chat_arraylist;
    Query group_chat_query;
    ValueEventListener valueEventListener;
    /**
     * Attached in onStart to the last 25 entries and removed in onStop; group_chat_query holds the
     * reference it was added on, so removal uses the same object.
     */
    ChildEventListener eventListener;
    public String group_id, group_name, group_pic, user_id, user_pic, user_name;
    RelativeLayout group_detail_layout;
    /**
     * Parallel to usersids: index i holds the listener attached to Users/<usersids[i]>, which is
     * how onDetach pairs them up for removal.
     */
    ArrayList<ValueEventListener> alllistener = new ArrayList<>();
    ArrayList<String> usersids = new ArrayList<>();
    /**
     * Keyed by user id, each value holding name, user_pic and online; filled by SetEventlistener
     * and read by the adapter and user_Dialog.
     */
    HashMap<String, Map> userdata_map = new HashMap<>();
    /**
     * Kept as a field so onDetach can detach it from Groups/<group_id>/members.
     */
    ChildEventListener group_member_listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_group_chat, container, false);
        context = getContext();

        // Every read and write below is a path under this root reference.
        rootref = FirebaseDatabase.getInstance().getReference();

        sharedPreferences = getActivity().getSharedPreferences(Variables.shared_pref_name, Context.MODE_PRIVATE);
        // The signed-in user's id, name and picture are taken from shared preferences rather than
        // from the database; they are stamped on outgoing messages, likes and notifications.
        user_id = sharedPreferences.getString(Variables.user_id, "");
        user_name = sharedPreferences.getString(Variables.firstname, "") + " " + sharedPreferences.getString(Variables.lastname, "");
        user_pic = sharedPreferences.getString(Variables.profilepic, "");

        // Without arguments group_id stays null and the header is not loaded, yet onStart and
        // getuser_online_status still build paths from group_id.
        Bundle bundle = getArguments();
        if (bundle != null) {
            group_id = bundle.getString("group_id");
            final TextView groupname = view.findViewById(R.id.group_name);
            final TextView members = view.findViewById(R.id.members);
            final ImageView picture = view.findViewById(R.id.group_image);

            // A one-time read: later changes to the group's name or picture are not picked up
            // while this screen is open.
            rootref.child("Groups").child(group_id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        group_name = dataSnapshot.child("Name").getValue().toString();
                        groupname.setText(group_name);
                        // The shown count is one less than the number of children under members;
                        // for 6 children it reads "5 Members".
                        members.setText(dataSnapshot.child("members").getChildrenCount() - 1 + " Members");
                        group_pic = dataSnapshot.child("picture").getValue().toString();
                        // The group picture is requested at 100 by 100 pixels with a placeholder
                        // shown until it loads.
                        Picasso.with(context)
                                .load(group_pic)
                                .placeholder(R.drawable.image_placeholder)
                                .resize(100, 100)
                                .into(picture);
                        // The listener is set only once the group data has arrived, so tapping the
                        // picture before then does nothing.
                        picture.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Open_group_members();
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            group_detail_layout = view.findViewById(R.id.group_detail_layout);
            group_detail_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Open_group_members();
                }
            });
        }

        message = view.findViewById(R.id.message_field);
        progressBar = view.findViewById(R.id.progress_loader);

        lodding_view = new IOSDialog.Builder(context)
                .setCancelable(false)
                .setSpinnerClockwise(false)
                .setMessageContentGravity(Gravity.END)
                .build();

        add_btn = view.findViewById(R.id.add_btn);
        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input is ignored; the field is cleared right after sending, and the send
                // runs on its own asynchronously.
                if (!TextUtils.isEmpty(message.getText().toString())) {
                    SendMessage(message.getText().toString());
                    message.setText(null);
                }
            }
        });

        smily_btn = view.findViewById(R.id.smily_btn);
        // The popup is anchored on the root chat layout and types into the message field, which
        // must therefore be an EmojiEditText in the layout.
        final EmojiPopup emojiPopup = EmojiPopup.Builder
                .fromRootView(view.findViewById(R.id.group_chat_layout))
                .build((EmojiEditText) message);

        smily_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                } else {
                    emojiPopup.toggle();
                }
            }
        });

        attach_image = view.findViewById(R.id.attach_image);
        attach_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        view.findViewById(R.id.Goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        chat_arraylist = new ArrayList<>();
        chat_list = view.findViewById(R.id.chat_list);
        final LinearLayoutManager layout = new LinearLayoutManager(context);
        // Items are laid out from the top; onChildAdded scrolls to the last position itself
        // instead.
        layout.setStackFromEnd(false);
        chat_list.setLayoutManager(layout);
        adapter = new Group_Chat_Adapter(context, user_id, chat_arraylist, userdata_map, new Group_Chat_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(final Group_Chat_GetSet item, View view) {
                switch (view.getId()) {
                    // The clicked view's id picks the action for the message that owns it.
                    case R.id.image:
                        OpenfullsizeImage(item);
                        break;
                    case R.id.like_btn:
                        Like_Chat(item);
                        break;
                    case R.id.upperlayout:
                        // Delete is offered only for the user's own messages, and only when
                        // istodaymessage accepts their timestamp.
                        if (item.getUser_id().equals(user_id)) {
                            if (istodaymessage(item.getTimestamp())) {
                                delete_Message(item);
                            }
                        }
                        break;
                    case R.id.userimage:
                        // Tapping one's own avatar does nothing; other authors get the profile
                        // dialog.
                        if (!item.getUser_id().equals(user_id)) {
                            user_Dialog(item);
                        }
                        break;
                }
            }
        });

        chat_list.setAdapter(adapter);

        // Loads older messages when the user drags until the very first item is fully visible.
        chat_list.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int scrollOutitems;
            boolean userScrolled;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The flag is raised only on a finger drag, so programmatic scrolls such as
                // scrollToPosition cannot trigger a page load.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolled = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOutitems = layout.findFirstCompletelyVisibleItemPosition();
                // Fewer than 10 loaded messages means the live window already holds everything
                // there is, so no page is requested; the flag is cleared first so one drag fetches
                // one page.
                if (userScrolled && scrollOutitems == 0) {
                    if (chat_arraylist.size() > 9) {
                        userScrolled = false;
                        lodding_view.show();
                        // Orders by chat_id, which holds the push key, so this follows write
                        // order. endAt is inclusive, so the 20 returned end with the entry already
                        // shown first.
                        rootref.child("Groupchat").child(group_id)
                                .orderByChild("chat_id")
                                .endAt(chat_arraylist.get(0).getChat_id())
                                .limitToLast(20).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                ArrayList<Group_Chat_GetSet> arrayList = new ArrayList<>();
                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                                    Group_Chat_GetSet item = snapshot.getValue(Group_Chat_GetSet.class);
                                    // Likes are counted and mapped the same way as in onStart's
                                    // listener, so paged and live items look alike to the adapter.
                                    if (snapshot.child("likes").getChildrenCount() != 0) {
                                        item.setLikes_no(String.valueOf(snapshot.child("likes").getChildrenCount()));
                                    } else {
                                        item.setLikes_no("");
                                    }

                                    DataSnapshot likes = snapshot.child("likes");
                                    HashMap<String, Map> likes_map = new HashMap<>();
                                    for (DataSnapshot ds : likes.getChildren()) {
                                        Map<String, String> map = new HashMap<>();
                                        map.put("userid", ds.getKey());
                                        map.put("pic", ds.child("userpic").getValue().toString());
                                        likes_map.put(ds.getKey(), map);
                                    }
                                    item.setLikesMap(likes_map);
                                    arrayList.add(item);

                                }
                                // Skips the last element, which is the current first message, and
                                // prepends the rest from newest to oldest to keep order. With ids
                                // c1..c20 where c20 is already shown, the inserts go c19, c18 …
                                // c1, leaving c1..c19 before c20.
                                for (int i = arrayList.size() - 2; i >= 0; i--) {
                                    chat_arraylist.add(0, arrayList.get(i));
                                }

                                adapter.notifyDataSetChanged();
                                lodding_view.cancel();
                                // Only a nearly full page repositions the list, so the user stays
                                // near the message they were on instead of jumping to the top.
                                if (arrayList.size() > 8) {
                                    chat_list.scrollToPosition(arrayList.size());
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // The dialog is cancelable only through code, so the failure path
                                // must close it too.
                                lodding_view.cancel();
                            }
                        });
                    }
                }
            }
        });

        getuser_online_status();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Cleared because onChildAdded replays every existing child on attach; without this a
        // stop/start cycle would show each message twice.
        chat_arraylist.clear();

        group_chat_query = rootref.child("Groupchat").child(group_id);
        // Turns each snapshot into a Group_Chat_GetSet. likes_no is the count of children under
        // likes, or an empty string when there are none. likes_map maps each liker's id to their
        // id and userpic.
        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    Group_Chat_GetSet model = dataSnapshot.getValue(Group_Chat_GetSet.class);
                    if (dataSnapshot.child("likes").getChildrenCount() != 0) {
                        model.setLikes_no(String.valueOf(dataSnapshot.child("likes").getChildrenCount()));
                    } else {
                        model.setLikes_no("");
                    }

                    DataSnapshot likes = dataSnapshot.child("likes");
                    HashMap<String, Map> likes_map = new HashMap<>();
                    for (DataSnapshot ds : likes.getChildren()) {
                        Map<String, String> map = new HashMap<>();
                        map.put("userid", ds.getKey());
                        map.put("pic", ds.child("userpic").getValue().toString());
                        likes_map.put(ds.getKey(), map);
                    }
                    model.setLikesMap(likes_map);
                    chat_arraylist.add(model);
                    adapter.notifyDataSetChanged();
                    // Each arriving message, including the initial replay, moves the list to the
                    // newest entry.
                    chat_list.scrollToPosition(chat_arraylist.size() - 1);
                } catch (Exception e) {
                    Log.e("", e.getMessage());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Fires for likes and for deletions, which rewrite the whole entry; the model is
                // rebuilt just like in onChildAdded.
                Group_Chat_GetSet model = dataSnapshot.getValue(Group_Chat_GetSet.class);

                if (dataSnapshot.child("likes").getChildrenCount() != 0) {
                    model.setLikes_no(String.valueOf(dataSnapshot.child("likes").getChildrenCount()));
                } else {
                    model.setLikes_no("");
                }

                DataSnapshot likes = dataSnapshot.child("likes");
                HashMap<String, Map> likes_map = new HashMap<>();
                for (DataSnapshot ds : likes.getChildren()) {
                    Map<String, String> map = new HashMap<>();
                    map.put("userid", ds.getKey());
                    map.put("pic", ds.child("userpic").getValue().toString());
                    likes_map.put(ds.getKey(), map);
                }
                model.setLikesMap(likes_map);

                // Replaces each loaded entry with the same chat_id in place; a changed message not
                // in the list is ignored.
                for (int i = chat_arraylist.size() - 1; i >= 0; i--) {
                    if (TextUtils.equals(chat_arraylist.get(i).getChat_id(), model.getChat_id())) {
                        chat_arraylist.remove(i);
                        chat_arraylist.add(i, model);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Watches the whole chat node only to hide the progress bar and to toggle the empty-chat
        // text; it adds nothing to the list.
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                progressBar.setVisibility(View.GONE);
                if (!dataSnapshot.exists()) {
                    view.findViewById(R.id.no_message_text).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.no_message_text).setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Only the 25 newest messages are loaded live; older ones come from the paging query in
        // the scroll listener.
        group_chat_query.limitToLast(25).addChildEventListener(eventListener);
        rootref.child("Groupchat").child(group_id).addValueEventListener(valueEventListener);
    }

    public void SendMessage(final String message) {

        // The timestamp text begins with the two-digit day of month, which istodaymessage later
        // reads with substring(0, 2).
        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        final String formattedDate = df.format(c);

        final DatabaseReference group_chat_ref = rootref.child("Groupchat").child(group_id);
        // The push key is used both as the node key and as the chat_id field, so paging by chat_id
        // follows write order.
        final String pushid = group_chat_ref.push().getKey();

        HashMap message_map = new HashMap();
        message_map.put("user_id", user_id);
        message_map.put("chat_id", pushid);
        message_map.put("group_id", group_id);
        message_map.put("user_pic", user_pic);
        message_map.put("type", "message");
        message_map.put("message", message);
        message_map.put("timestamp", formattedDate);

        // The sender's inbox entry for this group is overwritten with the latest text once the
        // chat write succeeds.
        group_chat_ref.child(pushid).setValue(message_map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // When the chat write fails, the inbox is left untouched.
                if (!task.isSuccessful()) {
                    return;
                }
                HashMap inbox_map = new HashMap();
                inbox_map.put("id", group_id);
                inbox_map.put("name", group_name);
                inbox_map.put("pic", group_pic);
                inbox_map.put("message", message);
                inbox_map.put("type", "group");
                inbox_map.put("timestamp", formattedDate);
                rootref.child("inbox").child(user_id).child(group_id).setValue(inbox_map);
            }
        });
    }

    /**
     * The storage file is named after the same push id as the chat entry, so an image message and
     * its file share one key. The loading dialog is closed when the upload fails or the chat write
     * ends.
     */
    public void UploadImage(ByteArrayOutputStream byteArrayOutputStream) {

        // Shown before any network work and closed in both completion paths below.
        lodding_view.show();
        byte[] data = byteArrayOutputStream.toByteArray();

        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        final String formattedDate = df.format(c);

        final DatabaseReference group_chat_ref = rootref.child("Groupchat").child(group_id);
        final String pushid = group_chat_ref.push().getKey();
        StorageReference storageReference = FirebaseStorage.getInstance().getReference();
        // Stored under images/<pushid>.jpg.
        StorageReference message_ref = storageReference.child("images").child(pushid + ".jpg");

        message_ref.putBytes(data).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                HashMap message_map = new HashMap();
                message_map.put("user_id", user_id);
                message_map.put("chat_id", pushid);
                message_map.put("group_id", group_id);
                message_map.put("user_pic", user_pic);
                // The stored pic_url is the download URL the upload task reports, so message
                // readers can load it directly.
                message_map.put("pic_url", taskSnapshot.getDownloadUrl().toString());
                message_map.put("type", "picture");
                message_map.put("timestamp", formattedDate);

                group_chat_ref.child(pushid).setValue(message_map).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            HashMap inbox_map = new HashMap();
                            inbox_map.put("id", group_id);
                            inbox_map.put("name", group_name);
                            inbox_map.put("pic", group_pic);
                            // Image messages have no text, so the inbox shows a fixed caption
                            // instead.
                            inbox_map.put("message", "Send an image");
                            inbox_map.put("type", "group");
                            inbox_map.put("timestamp", formattedDate);
                            rootref.child("inbox").child(user_id).child(group_id).setValue(inbox_map);
                        }
                        lodding_view.cancel();
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                lodding_view.cancel();
            }
        });
    }

    /**
     * Image_Picker.request_code is what onActivityResult checks for a picked image.
     */
    private void selectImage() {
        Image_Picker.select(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 786, a granted permission starts camera capture with request code 1 if some
        // app can handle it; a denial shows a toast.
        if (requestCode == 786) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, 1);
                }
            } else {
                Toast.makeText(context, "camera permission denied", Toast.LENGTH_LONG).show();
            }
        }
        // For request 787, a granted permission reruns the image picker; a denial is silently
        // ignored.
        if (requestCode == 787) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectImage();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // Only results for the picker's request code are handled here; other codes pass
            // through untouched.
            if (requestCode == Image_Picker.request_code) {
                Uri selectedImage = data.getData();
                InputStream imageStream = null;
                try {
                    imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A picture that can't be opened is not sent.
                    return;
                }
                // Decodes the full image into memory before recompressing it.
                final Bitmap imagebitmap = BitmapFactory.decodeStream(imageStream);
                try {
                    imageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Nor is one that can't be read as an image.
                if (imagebitmap == null) {
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // JPEG quality 20 trades detail for a smaller upload.
                imagebitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                UploadImage(baos);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both message listeners are removed here and reattached in onStart, so no updates arrive
        // while the screen is stopped.
        group_chat_query.removeEventListener(eventListener);
        rootref.child("Groupchat").child(group_id).removeEventListener(valueEventListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Repeats the onStop removals and also drops every per-user listener and the members
        // listener added from onCreateView.
        group_chat_query.removeEventListener(eventListener);
        rootref.child("Groupchat").child(group_id).removeEventListener(valueEventListener);
        // Walks the two parallel lists by index; a user recorded twice has two listeners, and both
        // are removed.
        for (int i = 0; i < alllistener.size(); i++) {
            rootref.child("Users").child(usersids.get(i)).removeEventListener(alllistener.get(i));
        }
        rootref.child("Groups").child(group_id).child("members").removeEventListener(group_member_listener);
    }

    /**
     * Shows a small profile card for a message author with a button to open a one-to-one chat.
     */
    private void user_Dialog(final Group_Chat_GetSet item) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.item_dialog_user);
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.d_round_white_background));

        ImageView userimage = dialog.findViewById(R.id.userimage);
        TextView username = dialog.findViewById(R.id.username);

        // Name and picture come only from the cached userdata_map; for an uncached user the card
        // keeps its layout defaults.
        if (userdata_map.containsKey(item.getUser_id())) {

            Map map = userdata_map.get(item.getUser_id());
            username.setText((String) map.get("name"));
            Picasso.with(context).load((String) map.get("user_pic")).placeholder(R.drawable.image_placeholder).into(userimage);

        }

        Button message_btn = dialog.findViewById(R.id.message_btn);
        message_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Open_Chat_user_to_user(item);
            }
        });

        ImageButton btnCancel = dialog.findViewById(R.id.close_btn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Width is set after show(): the card spans 90 percent of the display, so a
        // 1080-pixel-wide screen gives 972 pixels.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        int dialogWindowWidth = (int) (displayWidth * 0.9f);
        layoutParams.width = dialogWindowWidth;
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Opens the image viewer over this layout; the message item is passed as a Serializable
     * argument.
     */
    public void OpenfullsizeImage(Group_Chat_GetSet item) {
        See_image_F see_image_f = new See_image_F();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", item);
        see_image_f.setArguments(bundle);
        transaction.addToBackStack(null);
        // Because of addToBackStack, Back returns to this chat.
        transaction.replace(R.id.group_chat_layout, see_image_f).commit();
    }

    /**
     * The other user's id is the only argument passed to the one-to-one chat screen.
     */
    public void Open_Chat_user_to_user(Group_Chat_GetSet group_chat) {
        Chat_Activity chat_activity = new Chat_Activity();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle = new Bundle();
        bundle.putString("user_id", group_chat.getUser_id());
        chat_activity.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.group_chat_layout, chat_activity).commit();
    }

    /**
     * Opens the member list for this group in the same container, with Back returning here.
     */
    public void Open_group_members() {
        Group_member_F group_member_f = new Group_member_F();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle = new Bundle();
        bundle.putString("group_id", group_id);
        group_member_f.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.replace(R.id.group_chat_layout, group_member_f).commit();
    }

    /**
     * Keeps userdata_map filled for group members and for each key under Block/<group_id>. Members
     * are tracked as they are added, and the Block keys are read once.
     */
    public void getuser_online_status() {

        group_member_listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each member child must carry a user_id field; that id gets its own live profile
                // listener.
                SetEventlistener(dataSnapshot.child("user_id").getValue().toString());
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Never removed until onDetach, so new members keep getting listeners for as long as the
        // fragment is attached.
        rootref.child("Groups").child(group_id).child("members").addChildEventListener(group_member_listener);
        rootref.child("Block").child(group_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    SetEventlistener(ds.getKey());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Adds a persistent listener on one user's profile and records it for onDetach.
     */
    public void SetEventlistener(String userid) {

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The entry is keyed by the profile's own user_id field rather than by the
                    // path id; online may be null if that field is absent.
                    String user_id = dataSnapshot.child("user_id").getValue().toString();
                    String name = dataSnapshot.child("user_name").getValue().toString();
                    String picture = dataSnapshot.child("user_pic").getValue().toString();
                    Boolean val = (Boolean) dataSnapshot.child("online").getValue();

                    Map map = new HashMap();
                    map.put("name", name);
                    map.put("user_pic", picture);
                    map.put("online", val);

                    userdata_map.put(user_id, map);
                    // Each profile update redraws the whole list so avatars, names and online dots
                    // stay current.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // There is no check for an existing listener, so calling this twice for one id adds a
        // second listener.
        rootref.child("Users").child(userid).addValueEventListener(valueEventListener);
        usersids.add(userid);
        alllistener.add(valueEventListener);
    }

    /**
     * Adds the current user's like to a message; there is no unlike, and liking twice has no
     * effect.
     */
    private void Like_Chat(final Group_Chat_GetSet item) {
        if (item.getLikesMap() != null) {
            // A user already present in likes_map is skipped, so each user has at most one like
            // per message.
            if (!item.getLikesMap().containsKey(user_id)) {
                Map<String, String> map = new HashMap<>();
                map.put("userpic", user_pic);
                // The like is stored under likes/<user_id> with the liker's picture, which the
                // listeners read back as userpic.
                rootref.child("Groupchat").child(item.getGroup_id()).child(item.getChat_id()).child("likes").child(user_id).setValue(map);

                // Liking one's own message does not notify anyone.
                if (!item.getUser_id().equals(user_id)) {
                    rootref.child("Users").child(item.getUser_id()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                Map<String, String> notimap = new HashMap<>();
                                notimap.put("name", user_name);
                                // Picture messages carry no message field, so a null message
                                // selects the image wording.
                                if (item.getMessage() != null) {
                                    notimap.put("message", "Like your Comment '" + item.getMessage() + "' in " + group_name + " group");
                                } else {
                                    notimap.put("message", "Like your 'image' in " + group_name + " group");
                                }
                                notimap.put("picture", user_pic);
                                notimap.put("group_id", item.getGroup_id());
                                // The author's token is read from their Users entry and sent with
                                // the notification request.
                                notimap.put("token", dataSnapshot.child("token").getValue().toString());
                                notimap.put("receiverid", item.getUser_id());
                                // Queued under notifications/<liker id> with a fresh push key.
                                rootref.child("notifications").child(user_id).push().setValue(notimap);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Asks for confirmation; only the first option triggers the delete.
     */
    private void delete_Message(final Group_Chat_GetSet group_chat_getSet) {
        final CharSequence[] options = {"Delete this message", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(null);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Delete this message")) {
                    update_message(group_chat_getSet);
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    public void update_message(final Group_Chat_GetSet item) {

        // Overwrites the entry instead of removing it. The new value keeps chat_id and timestamp
        // and sets type to delete, while message, pic_url and likes are dropped. onChildChanged
        // then swaps it in place.
        HashMap message_map = new HashMap();
        message_map.put("user_id", user_id);
        message_map.put("chat_id", item.getChat_id());
        message_map.put("group_id", group_id);
        message_map.put("type", "delete");
        message_map.put("timestamp", item.getTimestamp());

        // The path uses the item's own group id and chat id, so the same node is overwritten.
        rootref.child("Groupchat").child(item.getGroup_id()).child(item.getChat_id()).setValue(message_map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            }
        });
    }

    /**
     * Returns true only when the timestamp is under 24 hours old and its day of month equals
     * today's.
     */
    public boolean istodaymessage(String date) {
        boolean isToday = false;
        int today_day = Calendar.getInstance().get(Calendar.DATE);
        long currenttime = System.currentTimeMillis();
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
        Date d = null;
        long databasedate = 0;
        try {
            // If parsing fails, databasedate stays 0, the age check below fails, and the method
            // returns false.
            d = f.parse(date);
            databasedate = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // With a message stamped on day 14 and a check at 00:10 on day 15, the age is under a day
        // but 14 is not 15, so the result is false.
        if (currenttime - databasedate < DateUtils.DAY_IN_MILLIS) {
            int chatday = Integer.parseInt(date.substring(0, 2));
            isToday = today_day == chatday;
        }
        return isToday;
    }
}
