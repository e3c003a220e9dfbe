/*
 * Lists the user's conversations from a single read made when the view is created. Each child of
 * the inbox node becomes an Inbox_Item, with missing children read as empty text and a missing id
 * taken from the child's key. Timestamps are parsed to milliseconds and the list is sorted on
 * them, after which the empty-state text shows only when no entries exist. A tap goes through
 * Open_item to the host activity, which must be MyRooms_Activity.
 */
package com.ixririx.groupy.Inbox;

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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixririx.groupy.JavaClasses.Variables;
import com.ixririx.groupy.MyRooms.MyRooms_Activity;
import com.ixririx.groupy.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The current user's conversations, read once from inbox/<user_id>, newest first. A "group" row
 * opens through MyRooms_Activity.Open_Group_Chat so the block check still applies; any other row
 * opens the one-to-one chat with that id.
 */
public class Inbox_F extends Fragment {

    View view;
    Context context;
    /**
     * Filled only by the read in onCreateView; the adapter reads it by position.
     */
    ArrayList<Inbox_Item> inbox_list = new ArrayList<>();
    Inbox_Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_inbox, container, false);
        context = getContext();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(Variables.shared_pref_name, Context.MODE_PRIVATE);

        view.findViewById(R.id.Goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        RecyclerView inbox_recycler = view.findViewById(R.id.inbox_list);
        inbox_recycler.setLayoutManager(new LinearLayoutManager(context));
        adapter = new Inbox_Adapter();
        inbox_recycler.setAdapter(adapter);

        final ProgressBar progressBar = view.findViewById(R.id.progress_loader);
        // Cleared here as well as in the callback, because the list outlives a re-created view and
        // would otherwise show the previous rows until the read returns.
        inbox_list.clear();
        FirebaseDatabase.getInstance().getReference().child("inbox")
                .child(sharedPreferences.getString(Variables.user_id, ""))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Hidden on any data, an empty inbox included; on cancel the loader stays
                        // visible.
                        progressBar.setVisibility(View.GONE);
                        inbox_list.clear();
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            Inbox_Item item = new Inbox_Item();
                            item.id = Read(ds, "id");
                            // Entries written by Chat_Activity are keyed by the partner's id, so
                            // the key is the same value as "id".
                            if (TextUtils.isEmpty(item.id)) item.id = ds.getKey();
                            item.name = Read(ds, "name");
                            item.pic = Read(ds, "pic");
                            item.message = Read(ds, "message");
                            item.type = Read(ds, "type");
                            item.timestamp = Read(ds, "timestamp");
                            // Empty or unparseable text becomes 0, which sorts to the end.
                            item.time = Parse(item.timestamp);
                            inbox_list.add(item);
                        }
                        Collections.sort(inbox_list, new Comparator<Inbox_Item>() {
                            @Override
                            public int compare(Inbox_Item a, Inbox_Item b) {
                                // b before a gives newest first; Long.compare avoids the overflow
                                // a subtraction of two longs could hit.
                                return Long.compare(b.time, a.time);
                            }
                        });
                        adapter.notifyDataSetChanged();
                        // The empty text depends on the finished list, so it is set after sorting
                        // and notifying.
                        view.findViewById(R.id.no_chat_text).setVisibility(inbox_list.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        return view;
    }

    /**
     * Any value becomes its toString, and a missing child gives "" instead of null, which the
     * binder's length check and Parse rely on.
     */
    static String Read(DataSnapshot ds, String key) {
        Object value = ds.child(key).getValue();
        return value != null ? value.toString() : "";
    }

    /**
     * Same pattern as Chat_Activity writes, parsed in the device's default time zone into epoch
     * milliseconds; "" throws ParseException and returns 0.
     */
    static long Parse(String timestamp) {
        try {
            return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(timestamp).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Casting fails with ClassCastException under any other host activity.
     */
    public void Open_item(Inbox_Item item) {
        MyRooms_Activity activity = (MyRooms_Activity) getActivity();
        // Only the exact type "group" opens a group; "user", an empty type or any other value
        // opens the one-to-one chat.
        if ("group".equals(item.type)) {
            activity.Open_Group_Chat(item.id);
        } else {
            activity.Open_Chat_user_to_user(item.id);
        }
    }

    /** One entry of inbox/<user_id>. */
    static class Inbox_Item {
        String id, name, pic, message, type, timestamp;
        /**
         * Milliseconds parsed from timestamp, or 0; used only for sorting.
         */
        long time;
    }

    class Inbox_Adapter extends RecyclerView.Adapter<Inbox_Adapter.Inboxviewholder> {

        @Override
        public Inboxviewholder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Inboxviewholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inbox, parent, false));
        }

        @Override
        public void onBindViewHolder(Inboxviewholder holder, int position) {
            final Inbox_Item item = inbox_list.get(position);
            holder.name.setText(item.name);
            holder.message.setText(item.message);
            // Keeps "dd-MM-yyyy HH:mm" and drops the seconds; shorter text is shown whole.
            holder.time.setText(item.timestamp.length() >= 16 ? item.timestamp.substring(0, 16) : item.timestamp);
            Picasso.with(context).load(TextUtils.isEmpty(item.pic) ? null : item.pic)
                    .placeholder(R.drawable.image_placeholder)
                    .resize(100, 100)
                    .into(holder.image);
            // The listener captures this position's item, so a recycled row opens the entry it
            // currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Open_item(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return inbox_list.size();
        }

        class Inboxviewholder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView name, message, time;

            Inboxviewholder(View view) {
                super(view);
                image = view.findViewById(R.id.inbox_image);
                name = view.findViewById(R.id.inbox_name);
                message = view.findViewById(R.id.inbox_message);
                time = view.findViewById(R.id.inbox_time);
            }
        }
    }
}
