/*
 * Turns a list of group chat entries into RecyclerView rows of three layouts: text messages,
 * pictures, and one shared layout for block alerts and deleted-message notices. getItemViewType
 * maps each entry's type string to a layout, onCreateViewHolder inflates it, and onBindViewHolder
 * casts the holder by the same type string and fills it. Sender name, picture and online flag come
 * from a map keyed by user id, and rows from the viewing user get a different background and no
 * online dot. A time header appears on the first row and wherever the hour digits change from the
 * previous row, with its text from ChangeDate. Taps on a row's parts all go to one listener, which
 * tells them apart by the view passed in.
 */
package com.ixririx.groupy.Chat.Group_Chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixririx.groupy.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

class Group_Chat_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; they must
     * stay in step with the type checks in onBindViewHolder, whose casts depend on them.
     */
    private static final int text_message = 1;
    private static final int picture_message = 2;
    private static final int alert_message = 3;
    /**
     * The caller's list itself, not a copy; rows are read from it by position on every bind, and
     * row i's header also reads entry i-1.
     */
    private List<Group_Chat_GetSet> mDataSet;
    int today_day=0;
    /**
     * Keyed by user id; each inner map is read for "name", "user_pic" (a URL handed to Picasso)
     * and "online" (cast to Boolean).
     */
    private Map<String, Map> userdata_map;
    Context context;
    private OnItemClickListener listener;
    /**
     * Id of the viewing user, compared with each entry's user id to style own rows and with likes
     * map keys to colour the heart.
     */
    String userid;

    /**
     * Keeps the caller's objects as given; the listener is later handed to every holder's bind.
     */
    Group_Chat_Adapter(Context context, String userid, List<Group_Chat_GetSet> list, Map<String, Map> userdata_map, OnItemClickListener listener) {
        this.mDataSet = list;
        this.context = context;
        this.listener = listener;
        this.userid = userid;
        this.userdata_map = userdata_map;
        // Day of month. ChangeDate reads it from the clock again each time, so a screen kept open
        // past midnight still labels its days right.
        today_day=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a viewType outside the three codes, which getItemViewType never
        // returns.
        RecyclerView.ViewHolder recyclerViewHolder = null;
        View view;

        switch (viewType) {

            case text_message:

                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_group_chat_text, parent, false);

                recyclerViewHolder = new Chatviewholder(view);

                break;

            case picture_message:

                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_group_chat_image, parent, false);


                recyclerViewHolder = new Chatimageviewholder(view);

                break;

            case alert_message:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_group_chat_alert, parent, false);
                recyclerViewHolder = new Alertviewholder(view);
                break;

        }
        return recyclerViewHolder;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Each branch below casts the holder by this type string; the casts hold because
        // getItemViewType derives the layout from the same string.
        final Group_Chat_GetSet chat = mDataSet.get(position);
        if (chat.getType().equals("message")) {

            final Chatviewholder chatviewholder = (Chatviewholder) holder;

            // Both arms set both the dot's visibility and the background, because a recycled
            // holder keeps whatever its previous row set.
            if (chat.getUser_id().equals(userid)) {
                chatviewholder.online_image.setVisibility(View.GONE);
                chatviewholder.upperlayout.setBackgroundColor(context.getResources().getColor(R.color.light_ferozi));
            } else {
                chatviewholder.online_image.setVisibility(View.VISIBLE);
                chatviewholder.upperlayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            }

            // Name, picture, online colour and, for text rows, the heart are only set when the
            // sender is in the map; otherwise the holder keeps its previous row's values.
            if (userdata_map.containsKey(chat.getUser_id())) {
                Map map = userdata_map.get(chat.getUser_id());

                chatviewholder.user_name.setText((String) map.get("name"));

                // The sender picture is scaled to 50 by 50 pixels before going into the avatar
                // view.
                Picasso.with(context).load((String) map.get("user_pic")).resize(50, 50).into(chatviewholder.userimage);

                // A red heart means the viewing user's id is a key in the likes map; gray means it
                // is not.
                if (chat.getLikesMap() != null) {
                    if (chat.getLikesMap().containsKey(userid))
                        chatviewholder.like_btn.
                                setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_red));
                    else
                        chatviewholder.like_btn.
                                setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_gray));
                }

                // The online dot is a solid green or gray ColorDrawable rather than an icon.
                if ((Boolean) map.get("online")) {
                    chatviewholder.online_image.setImageDrawable(new ColorDrawable(context.getResources().getColor(R.color.green)));
                } else {
                    chatviewholder.online_image.setImageDrawable(new ColorDrawable(context.getResources().getColor(R.color.gray)));
                }
            }

            chatviewholder.message.setText(chat.getMessage());
            chatviewholder.like_no.setText(chat.getLikes_no());
            // Header rule: the first row always shows it; later rows show it only when characters
            // 11 to 13, the HH part of "dd-MM-yyyy HH:mm:ss", differ from the previous entry's.
            // For example 14:05 after 14:50 hides it, while 15:02 after 14:58 shows it.
            if (position != 0) {
                Group_Chat_GetSet previouschat = mDataSet.get(position - 1);
                if (previouschat.getTimestamp().substring(11, 13).equals(chat.getTimestamp().substring(11, 13))) {
                    chatviewholder.datetxt.setVisibility(View.GONE);
                } else {
                    chatviewholder.datetxt.setVisibility(View.VISIBLE);
                    chatviewholder.datetxt.setText(ChangeDate(chat.getTimestamp()));
                }
            } else {
                chatviewholder.datetxt.setVisibility(View.VISIBLE);
                chatviewholder.datetxt.setText(ChangeDate(chat.getTimestamp()));
            }

            // Wires the click handlers to this entry; rebinding replaces the handlers left from
            // the holder's previous row.
            chatviewholder.bind(mDataSet.get(position), listener);

        } else if (chat.getType().equals("picture")) {

            final Chatimageviewholder chatimageholder = (Chatimageviewholder) holder;

            if (chat.getUser_id().equals(userid)) {
                chatimageholder.online_image.setVisibility(View.GONE);
                chatimageholder.upperlayout.setBackgroundColor(context.getResources().getColor(R.color.light_ferozi));
            } else {
                chatimageholder.online_image.setVisibility(View.VISIBLE);
                chatimageholder.upperlayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            }

            // Same sender lookup as text rows, minus the heart, which picture rows set outside
            // this check.
            if (userdata_map.containsKey(chat.getUser_id())) {
                Map map = userdata_map.get(chat.getUser_id());

                chatimageholder.user_name.setText((String) map.get("name"));

                Picasso.with(context).load((String) map.get("user_pic")).resize(50, 50).into(chatimageholder.userimage);

                if ((Boolean) map.get("online")) {
                    chatimageholder.online_image.setImageDrawable(new ColorDrawable(context.getResources().getColor(R.color.green)));
                } else {
                    chatimageholder.online_image.setImageDrawable(new ColorDrawable(context.getResources().getColor(R.color.gray)));
                }
            }

            // The sent picture is scaled to 200 by 200, with a placeholder shown until it loads.
            Picasso.with(context).load(chat.getPic_url()).
                    placeholder(R.drawable.image_placeholder).resize(200, 200).into(chatimageholder.sendimage);

            chatimageholder.like_no.setText(chat.getLikes_no());

            if (chat.getLikesMap() != null) {
                if (chat.getLikesMap().containsKey(userid))
                    chatimageholder.like_btn.
                            setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_red));
                else
                    chatimageholder.like_btn.
                            setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_gray));
            }

            if (position != 0) {
                Group_Chat_GetSet previouschat = mDataSet.get(position - 1);
                // Picture rows compare characters 11 to 13, the hour digits, against the
                // previous item.
                if (previouschat.getTimestamp().substring(11, 13).equals(chat.getTimestamp().substring(11, 13))) {
                    chatimageholder.datetxt.setVisibility(View.GONE);
                } else {
                    chatimageholder.datetxt.setVisibility(View.VISIBLE);
                    chatimageholder.datetxt.setText(ChangeDate(chat.getTimestamp()));
                }
            } else {
                chatimageholder.datetxt.setVisibility(View.VISIBLE);
                chatimageholder.datetxt.setText(ChangeDate(chat.getTimestamp()));
            }

            chatimageholder.bind(mDataSet.get(position), listener);

        } else if(chat.getType().equals("alert")) {

            // Block alerts and delete notices share one layout, so each bind sets its own text
            // colour and background, since the holder may have shown the other kind before.
            Alertviewholder alertviewholder=(Alertviewholder)holder;
            alertviewholder.message.setTextColor(Color.WHITE);
            alertviewholder.message.setBackground(context.getResources().getDrawable(R.drawable.d_round_blue_background));

            // Here user id is the one who blocked and blocked id the one blocked. If the viewer
            // blocked, only the blocked user's name is needed; otherwise both names must be in the
            // map before any text is set.
            if(userid.equals(chat.getUser_id())){
                if (userdata_map.containsKey(chat.getBlocked_id())) {
                    Map map=userdata_map.get(chat.getBlocked_id());
                    alertviewholder.message.setText("You have block the "+map.get("name"));
                }
            }else{
                if (userdata_map.containsKey(chat.getUser_id())&&userdata_map.containsKey(chat.getBlocked_id())) {
                    Map admin_id_map = userdata_map.get(chat.getUser_id());
                    Map blocked_id_map=userdata_map.get(chat.getBlocked_id());
                    alertviewholder.message.setText(admin_id_map.get("name")+
                            " have block the "+blocked_id_map.get("name"));
                }
            }


            // Same hour-based header rule as message and picture rows.
            if (position != 0) {
                Group_Chat_GetSet previouschat = mDataSet.get(position - 1);
                if (previouschat.getTimestamp().substring(11, 13).equals(chat.getTimestamp().substring(11, 13))) {
                    alertviewholder.datetxt.setVisibility(View.GONE);
                } else {
                    alertviewholder.datetxt.setVisibility(View.VISIBLE);
                    alertviewholder.datetxt.setText(ChangeDate(chat.getTimestamp()));
                }
            } else {
                alertviewholder.datetxt.setVisibility(View.VISIBLE);
                alertviewholder.datetxt.setText(ChangeDate(chat.getTimestamp()));
            }
        }else if(chat.getType().equals("delete")){
            Alertviewholder alertviewholder=(Alertviewholder)holder;

            alertviewholder.message.setTextColor(context.getResources().getColor(R.color.delete_message_text));
            alertviewholder.message.setBackground(context.getResources().getDrawable(R.drawable.d_round_gray_background_2));

            // The viewer's own deletions need no lookup; anyone else's need the deleter's name in
            // the map.
            if(userid.equals(chat.getUser_id())){
                alertviewholder.message.setText("You  have delete this message");
            }else{
                if (userdata_map.containsKey(chat.getUser_id())) {
                    Map admin_id_map = userdata_map.get(chat.getUser_id());
                    alertviewholder.message.setText(admin_id_map.get("name")+
                            " have delete this message");
                }
            }

            if (position != 0) {
                Group_Chat_GetSet previouschat = mDataSet.get(position - 1);
                if (previouschat.getTimestamp().substring(11, 13).equals(chat.getTimestamp().substring(11, 13))) {
                    alertviewholder.datetxt.setVisibility(View.GONE);
                } else {
                    alertviewholder.datetxt.setVisibility(View.VISIBLE);
                    alertviewholder.datetxt.setText(ChangeDate(chat.getTimestamp()));
                }
            } else {
                alertviewholder.datetxt.setVisibility(View.VISIBLE);
                alertviewholder.datetxt.setText(ChangeDate(chat.getTimestamp()));
            }
        }
    }


    @Override
    public int getItemViewType(int position) {

        // "picture" gives the picture layout, "alert" and "delete" the alert layout, and any other
        // type string, "message" included, the text layout.
        return mDataSet.get(position).getType().equals("picture") ? picture_message : (mDataSet.get(position).getType().equals("alert") || mDataSet.get(position).getType().equals("delete")) ? alert_message : text_message;

    }

    /**
     * Holder for text rows; finds its views once so each bind only sets values.
     */
    class Chatviewholder extends RecyclerView.ViewHolder {

        View view;
        TextView user_name, message, datetxt;
        TextView like_no;
        ImageView userimage, online_image;
        ImageButton like_btn;
        RelativeLayout upperlayout;

        public Chatviewholder(View view) {

            super(view);
            this.view = view;
            user_name = view.findViewById(R.id.username);
            userimage = view.findViewById(R.id.userimage);
            message = view.findViewById(R.id.message);
            like_btn = view.findViewById(R.id.like_btn);
            datetxt = view.findViewById(R.id.datetxt);
            like_no = view.findViewById(R.id.like_no);
            upperlayout = view.findViewById(R.id.upperlayout);
            online_image = view.findViewById(R.id.online_image);
        }

        /**
         * All three handlers send the same entry to one listener, which tells a long press on the
         * bubble, an avatar tap and a heart tap apart by the view it receives.
         */
        public void bind(final Group_Chat_GetSet item, final OnItemClickListener listener) {

            upperlayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemClick(item, v);
                    // Reports the long press as not consumed.
                    return false;
                }
            });

            userimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item, view);
                }
            });

            like_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item, view);
                }
            });
        }
    }

    /**
     * Picture-row holder: the text holder's views, with the sent image in place of the message
     * text.
     */
    class Chatimageviewholder extends RecyclerView.ViewHolder {

        View view;
        TextView user_name, datetxt;
        TextView like_no;
        ImageView userimage, sendimage, online_image;
        ImageButton like_btn;
        RelativeLayout upperlayout;

        public Chatimageviewholder(View view) {

            super(view);
            this.view = view;
            user_name = view.findViewById(R.id.username);
            userimage = view.findViewById(R.id.userimage);
            sendimage = view.findViewById(R.id.image);
            like_btn = view.findViewById(R.id.like_btn);
            datetxt = view.findViewById(R.id.datetxt);
            like_no = view.findViewById(R.id.like_no);
            upperlayout = view.findViewById(R.id.upperlayout);
            online_image = view.findViewById(R.id.online_image);
        }


        public void bind(final Group_Chat_GetSet item, final OnItemClickListener listener) {

            upperlayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemClick(item, v);
                    return false;
                }
            });

            userimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item, view);
                }
            });

            like_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item, view);
                }
            });

            // A tap on the sent image reaches the listener too, with the image view as the view
            // argument.
            sendimage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, v);
                }
            });
        }

    }

    /**
     * Holder for alert and delete rows, which show only a message and a time header.
     */
    class Alertviewholder extends RecyclerView.ViewHolder {

        View view;
        TextView message, datetxt;

        public Alertviewholder(View view) {

            super(view);

            this.view=view;
            message=view.findViewById(R.id.message);
            datetxt = view.findViewById(R.id.datetxt);
        }

    }

    /**
     * Single callback for every clickable part of message and picture rows; the view argument
     * tells which part was touched.
     */
    public interface OnItemClickListener {
        void onItemClick(Group_Chat_GetSet item, View view);
    }


    // Formats a "dd-MM-yyyy HH:mm:ss" timestamp as "Today", "Yesterday" or a full date.
    public String ChangeDate(String date) {

        // Re-read on every call rather than kept from the constructor.
        today_day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        long currenttime = System.currentTimeMillis();
        // The input must match this pattern; the day is also read straight from its first two
        // characters below.
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date d = null;
        long databasedate = 0;
        try {
            d = f.parse(date);
            databasedate = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Milliseconds since the message.
        long difference = (currenttime - databasedate);

        // Under 24 hours: "Today" when day numbers match, "Yesterday" when today's day number is
        // one more. For example on day 15, a message 20 hours old stamped day 14 at 14:30 gives
        // "Yesterday 02:30 PM". Any other pair of day numbers falls through to the full date.
        if (difference < DateUtils.DAY_IN_MILLIS) {
            int chatday = Integer.parseInt(date.substring(0, 2));
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            if (today_day == chatday) {
                return "Today " + sdf.format(d);
            } else if ((today_day - chatday) == 1) {
                return "Yesterday " + sdf.format(d);
            }
        } else if (difference < 2 * DateUtils.DAY_IN_MILLIS) {
            int chatday = Integer.parseInt(date.substring(0, 2));
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            if ((today_day - chatday) == 1) {
                return "Yesterday " + sdf.format(d);
            }
        }
            // Used for anything older or not matched above: month abbreviation, day, year, then a
            // 12-hour time with AM or PM.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy hh:mm a");
            return sdf.format(d);
    }
}
