/*
 * Shows a live one-to-one conversation and sends new messages into it. onCreateView reads the
 * signed-in user from shared preferences and the partner from the arguments, builds the shared
 * node name and fills the header, either at once or after a single profile read. onStart attaches
 * a child listener that appends each message to chat_arraylist, which Chat_Adapter draws by
 * position, and onStop removes that same listener, so the two must pair. The send button passes
 * non-empty text to SendMessage, and the new message then arrives back through the listener rather
 * than being added locally.
 */
package com.ixririx.groupy.Chat.User_To_User_Chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixririx.groupy.Chat.Group_Chat.Group_Chat_GetSet;
import com.ixririx.groupy.JavaClasses.Variables;
import com.ixririx.groupy.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * One-to-one chat with the user in argument "user_id". Both users read and write the same node,
 * Userchat/<smaller id>-<larger id>, and each message also refreshes both users' inbox entries.
 * Despite its name this is a Fragment; callers may place it over another fragment's container, so
 * its root layout has a background and is clickable.
 */
public class Chat_Activity extends Fragment {

    View view;
    Context context;
    DatabaseReference rootref, chat_ref;
    ChildEventListener eventListener;
    /**
     * user_* describe the signed-in side; other_* describe the partner, and other_name and
     * other_pic stay null until the arguments or the profile read provide them.
     */
    String user_id, user_name, user_pic, other_id, other_name, other_pic;
    /**
     * Only onStart and the child listener change this list, and each change is followed by
     * notifyDataSetChanged.
     */
    ArrayList<Group_Chat_GetSet> chat_arraylist = new ArrayList<>();
    Chat_Adapter adapter;
    RecyclerView chat_list;
    EditText message;
    TextView other_name_txt;
    ImageView other_image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chat, container, false);
        context = getContext();
        rootref = FirebaseDatabase.getInstance().getReference();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(Variables.shared_pref_name, Context.MODE_PRIVATE);
        user_id = sharedPreferences.getString(Variables.user_id, "");
        // With no names stored this is a single space, which is what the partner's inbox entry
        // will show.
        user_name = sharedPreferences.getString(Variables.firstname, "") + " " + sharedPreferences.getString(Variables.lastname, "");
        user_pic = sharedPreferences.getString(Variables.profilepic, "");

        Bundle args = getArguments();
        // getArguments must be non-null and carry user_id, because other_id becomes a path segment
        // below.
        other_id = args.getString("user_id");
        other_name = args.getString("user_name");
        other_pic = args.getString("user_pic");

        // Ids are compared as strings, so both users arrive at the same node name.
        String chat_key = user_id.compareTo(other_id) <= 0 ? user_id + "-" + other_id : other_id + "-" + user_id;
        // Example: ids "b7" and "a9" give "a9-b7" on both phones; the comparison is lexical, so
        // "10" and "9" give "10-9".
        chat_ref = rootref.child("Userchat").child(chat_key);

        other_name_txt = view.findViewById(R.id.other_name);
        other_image = view.findViewById(R.id.other_image);
        // A name from the caller is enough for the header; a null picture still works because
        // Show_header loads null, which shows only the placeholder.
        if (other_name != null) {
            Show_header();
        } else {
            // Opened with the id only: the name and picture come from the user's profile.
            rootref.child("Users").child(other_id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing profile leaves the header blank; a profile without a name shows
                    // the id instead.
                    if (dataSnapshot.exists()) {
                        Object name = dataSnapshot.child("user_name").getValue();
                        Object pic = dataSnapshot.child("user_pic").getValue();
                        other_name = name != null ? name.toString() : other_id;
                        other_pic = pic != null ? pic.toString() : "";
                        Show_header();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        view.findViewById(R.id.Goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        message = view.findViewById(R.id.message_field);
        view.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored.
                if (!TextUtils.isEmpty(message.getText().toString())) {
                    SendMessage(message.getText().toString());
                    message.setText(null);
                }
            }
        });

        chat_list = view.findViewById(R.id.chat_list);
        chat_list.setLayoutManager(new LinearLayoutManager(context));
        // The adapter must exist before onStart, which notifies it.
        adapter = new Chat_Adapter();
        chat_list.setAdapter(adapter);
        return view;
    }

    /**
     * Runs from onCreateView or later from the profile callback, so it only touches views found
     * before either call.
     */
    public void Show_header() {
        other_name_txt.setText(other_name);
        Picasso.with(context).load(TextUtils.isEmpty(other_pic) ? null : other_pic)
                .placeholder(R.drawable.image_placeholder)
                .resize(100, 100)
                .into(other_image);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener replays every existing message on attach, so the list starts empty.
        chat_arraylist.clear();
        adapter.notifyDataSetChanged();
        // A new listener is made for each start, and onStop removes this exact instance.
        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // A child with no data maps to null and is skipped.
                Group_Chat_GetSet model = dataSnapshot.getValue(Group_Chat_GetSet.class);
                if (model != null) {
                    chat_arraylist.add(model);
                    adapter.notifyDataSetChanged();
                    // Scrolls after each addition, including every message replayed on attach, so
                    // the view ends on the newest.
                    chat_list.scrollToPosition(chat_arraylist.size() - 1);
                }
            }

            // Edits and deletions of existing messages don't reach the list.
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
        chat_ref.addChildEventListener(eventListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // No updates reach chat_arraylist while stopped; onStart rebuilds it from scratch.
        chat_ref.removeEventListener(eventListener);
    }

    /**
     * Writes the message under the shared node, then the inbox entry of each side: mine names
     * them, theirs names me.
     */
    public void SendMessage(String text) {
        // Device-local time as text; Inbox_F parses this same pattern to sort, and rows show only
        // its first 16 characters.
        String formattedDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
        // push() makes a unique key locally; it is both the child name and the stored chat_id.
        String pushid = chat_ref.push().getKey();

        HashMap<String, Object> message_map = new HashMap<>();
        message_map.put("user_id", user_id);
        message_map.put("chat_id", pushid);
        message_map.put("type", "message");
        message_map.put("message", text);
        message_map.put("timestamp", formattedDate);
        // This and the two inbox writes are separate and not awaited, so one can fail while the
        // others stand.
        chat_ref.child(pushid).setValue(message_map);

        // Falls back to the id and an empty picture while the profile read hasn't filled the
        // partner's name yet.
        rootref.child("inbox").child(user_id).child(other_id).setValue(inbox(other_id,
                other_name != null ? other_name : other_id, other_pic != null ? other_pic : "", text, formattedDate));
        rootref.child("inbox").child(other_id).child(user_id).setValue(inbox(user_id, user_name, user_pic, text, formattedDate));
    }

    /** An inbox entry for the chat with id, named and pictured as that side, with the last message. */
    private static HashMap<String, Object> inbox(String id, String name, String pic, String text, String timestamp) {
        // Type "user" makes Inbox_F open the entry as a one-to-one chat rather than a group.
        HashMap<String, Object> inbox = new HashMap<>();
        inbox.put("id", id);
        inbox.put("name", name);
        inbox.put("pic", pic);
        inbox.put("message", text);
        inbox.put("type", "user");
        inbox.put("timestamp", timestamp);
        return inbox;
    }

    /**
     * Text rows; mine on light_ferozi, theirs on white, as in the group chat.
     */
    class Chat_Adapter extends RecyclerView.Adapter<Chat_Adapter.Chatviewholder> {

        @Override
        public Chatviewholder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Chatviewholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false));
        }

        @Override
        public void onBindViewHolder(Chatviewholder holder, int position) {
            Group_Chat_GetSet chat = chat_arraylist.get(position);
            holder.message.setText(chat.getMessage());
            String time = chat.getTimestamp();
            // Example: "dd-MM-yyyy HH:mm:ss" is cut to "dd-MM-yyyy HH:mm"; shorter or null text is
            // shown as is.
            holder.datetxt.setText(time != null && time.length() >= 16 ? time.substring(0, 16) : time);
            // Own messages are told apart by comparing the sender with the signed-in id.
            holder.upperlayout.setBackgroundColor(context.getResources().getColor(
                    user_id.equals(chat.getUser_id()) ? R.color.light_ferozi : R.color.white));
        }

        @Override
        public int getItemCount() {
            return chat_arraylist.size();
        }

        class Chatviewholder extends RecyclerView.ViewHolder {
            TextView message, datetxt;
            View upperlayout;

            Chatviewholder(View view) {
                super(view);
                message = view.findViewById(R.id.message);
                datetxt = view.findViewById(R.id.datetxt);
                upperlayout = view.findViewById(R.id.upperlayout);
            }
        }
    }
}
