/*
 * Shows the members of one group, read once from Groups/<group_id>/members: the owner goes into a
 * header and the rest into a two-column grid. For each member a second one-time read of Users/<id>
 * puts the current name and picture into userdata_map, which the adapter and the dialogs prefer
 * over the member record. A separate read of the current user's own member node sets user_role,
 * which picks the dialog a tap opens and whether the add button shows. Promoting, blocking and
 * adding members all lead back to getGroup_mebers, either here or on return, which reloads
 * everything.
 */
package com.ixririx.groupy.Group_Members;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixririx.groupy.Chat.User_To_User_Chat.Chat_Activity;
import com.ixririx.groupy.Contacts.Contacts_F;
import com.ixririx.groupy.JavaClasses.Variables;
import com.ixririx.groupy.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Group_member_F extends Fragment{
    View view;
    Context context;
    RecyclerView member_list;
    ArrayList<Group_member_GetSet> members_arrylist;
    Group_member_Adapter adapter;
    DatabaseReference rootref;
    String groupid;
    SharedPreferences sharedPreferences;
    String user_id;
    ImageButton addfab_btn;
    ValueEventListener valueEventListener;
    RelativeLayout owner_layout;
    ImageView owner_image;
    TextView owner_name;
    /**
     * Stays "user" until Check_user_is_Admin_or_not reads the real role, so a tap before that
     * opens the plain user dialog.
     */
    String user_role="user";
    /**
     * Set when the member whose role is "owner" is read, and null until then, which is why the
     * header click checks it.
     */
    Group_member_GetSet owner_item;
    SwipeRefreshLayout swipe_layout;

    /**
     * Maps user id to "name", "user_pic" and "online". It is shared with the adapter by reference,
     * so rows pick up new entries after notifyDataSetChanged.
     */
    HashMap<String,Map> userdata_map=new HashMap<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
           view= inflater.inflate(R.layout.fragment_group_member, container, false);
           context=getContext();
           rootref= FirebaseDatabase.getInstance().getReference();
        sharedPreferences=getActivity().getSharedPreferences(Variables.shared_pref_name, Context.MODE_PRIVATE);
        // Falls back to an empty string when no id is stored. It is compared with member ids to
        // skip taps on yourself.
        user_id=sharedPreferences.getString(Variables.user_id,"");
           addfab_btn=view.findViewById(R.id.addfab_btn);
           addfab_btn.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {

                   Open_contacts();
               }
           });
           // Every database path below is built from groupid, so the fragment relies on a
           // "group_id" argument.
           Bundle bundle=getArguments();
           if(bundle!=null){
               groupid=bundle.getString("group_id");
           }

           owner_layout=view.findViewById(R.id.owner_layout);
           owner_image=view.findViewById(R.id.owner_image);
           owner_name=view.findViewById(R.id.owner_name);
           owner_layout.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // Taps on the owner header by anyone else always open the plain user dialog,
                   // whatever their role.
                   if(owner_item!=null && !user_id.equals(owner_item.getUser_id())){
                       user_Dialog(owner_item);
                   }
               }
           });

        members_arrylist=new ArrayList<>();
           member_list=view.findViewById(R.id.member_list);
        RecyclerView.LayoutManager layoutManagerList = new GridLayoutManager(context,2);
        member_list.setLayoutManager(layoutManagerList);
        member_list.setHasFixedSize(false);


        view.findViewById(R.id.Goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });


           adapter=new Group_member_Adapter(context, members_arrylist, userdata_map, new Group_member_Adapter.OnItemClickListener() {
    @Override
    public void onItemClick(Group_member_GetSet item) {

        // Tapping your own row does nothing. Otherwise the current role picks the dialog: "user"
        // gives message only, "admin" adds remove, and "owner" adds make-owner and make-admin. Any
        // other role value opens nothing.
        if(!user_id.equals(item.getUser_id())) {


            if (user_role.equals("user")) {
                user_Dialog(item);
            } else if (user_role.equals("admin")) {
                Admin_Diloag(item);

            } else if (user_role.equals("owner")) {
                owner_Dialog(item);

            }
        }

    }
});
           member_list.setAdapter(adapter);

           // First load happens here, and a swipe repeats it through the refresh listener below.
           getGroup_mebers();

           swipe_layout=view.findViewById(R.id.swipe_layout);
           swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
               @Override
               public void onRefresh() {

                   getGroup_mebers();
               }
           });
        return  view;
    }

    /**
     * Clears the list and refreshes the grid before the asynchronous read, so rows from the
     * previous load disappear at once. The role check is repeated on each call, so a role change
     * made through a dialog is picked up on reload.
     */
    public void getGroup_mebers(){

           members_arrylist.clear();
        adapter.notifyDataSetChanged();
         valueEventListener=new ValueEventListener() {
       @Override
       public void onDataChange(DataSnapshot dataSnapshot) {


           // Each child of the members node is one member. The member with role "owner" fills the
           // header and all others go to the grid. A profile read is started for every member,
           // including the owner.
           for(final DataSnapshot ds:dataSnapshot.getChildren()){
               Group_member_GetSet item =ds.getValue(Group_member_GetSet.class);


               if(item.getRole().equals("owner")){
                   owner_item=item;
                   owner_name.setText(item.getUser_name());

                   // Both Picasso caches are skipped for the header image, so a picture replaced
                   // at the same URL is fetched again.
                   Picasso.with(context)
                           .load(item.getUser_pic())
                           .placeholder(R.drawable.image_placeholder)
                           .memoryPolicy(MemoryPolicy.NO_CACHE)
                           .networkPolicy(NetworkPolicy.NO_CACHE)
                           .into(owner_image);
               }else{
                   members_arrylist.add(item);
               }
                   adapter.notifyDataSetChanged();
               SetEventlistener(item.getUser_id());

           }
           // Stops the spinner once every child has been handled, and the cancel path below does
           // the same so a failed read does not leave it spinning.
           swipe_layout.setRefreshing(false);

       }

       @Override
       public void onCancelled(DatabaseError databaseError) {
           swipe_layout.setRefreshing(false);
       }
   };

           // A one-time read, so later changes to the members node only appear after a refresh or
           // one of the actions that reload.
           rootref.child("Groups").child(groupid).child("members").addListenerForSingleValueEvent(valueEventListener);

           Check_user_is_Admin_or_not();

    }

    /**
     * Reads only the current user's own member node. If it is missing, user_role keeps its
     * previous value. The add button is only ever made visible here, never hidden again.
     */
    public void Check_user_is_Admin_or_not(){

        rootref.child("Groups").child(groupid).child("members").child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                   if(dataSnapshot.exists()){
                    Group_member_GetSet item=dataSnapshot.getValue(Group_member_GetSet.class);

                    user_role=item.getRole();
                    if(user_role.equals("owner")||user_role.equals("admin")){
                        addfab_btn.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * The owner's dialog, with message, make owner, make admin and remove actions for one member.
     */
    private void owner_Dialog(final Group_member_GetSet item) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.item_dialog_owner);
        dialog.getWindow().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.d_round_white_background));

          ImageView userimage=dialog.findViewById(R.id.userimage);
          TextView username=dialog.findViewById(R.id.username);

        // Uses the fresh profile when it is cached. Otherwise it shows the name from the member
        // record and leaves the image as the layout sets it.
        if(userdata_map.containsKey(item.getUser_id())){
            final Map map=userdata_map.get(item.getUser_id());
            username.setText((String) map.get("name"));
            Picasso.with(context)
                    .load((String) map.get("user_pic"))
                    .placeholder(R.drawable.image_placeholder)
                    .into(userimage);
        }else{
            username.setText(item.getUser_name());
        }



        Button message_btn=dialog.findViewById(R.id.message_btn);
        message_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Open_Chat_user_to_user(item);
            }
        });

        Button makeowner_btn=dialog.findViewById(R.id.makeowner_btn);
        makeowner_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ownership is handed over by demoting the current user to admin and promoting the
                // target. Both writes are issued without waiting for completion, and the reload
                // follows straight away.
                rootref.child("Groups").child(groupid).child("members").child(user_id).child("role").setValue("admin");
                rootref.child("Groups").child(groupid).child("members").child(item.getUser_id()).child("role").setValue("owner");
                getGroup_mebers();
                dialog.dismiss();
            }
        });


        Button makeadmin_btn=dialog.findViewById(R.id.makeadmin_btn);
        makeadmin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootref.child("Groups").child(groupid).child("members").child(item.getUser_id()).child("role").setValue("admin");
                 getGroup_mebers();
                dialog.dismiss();
            }
        });

        Button remove_user_btn=dialog.findViewById(R.id.remove_user_btn);
        remove_user_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blockuser does the database work, and the dialog closes without waiting for it.
                Blockuser(item);
                dialog.dismiss();
            }
        });


        ImageButton btnCancel = dialog.findViewById(R.id.close_btn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Only the close or action buttons dismiss the dialog; touches outside are ignored.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        //for dialog size=========================================================================
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int displayWidth = displayMetrics.widthPixels;


        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // The dialog is 90% of the screen width; for example a 1080-pixel-wide display gives
        // (int)(1080 * 0.9) = 972 pixels.
        int dialogWindowWidth = (int) (displayWidth * 0.9f);
        layoutParams.width = dialogWindowWidth;
        dialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * The admin's dialog offers only message and remove. Unlike the other two dialogs it keeps the
     * default window background.
     */
    private void Admin_Diloag(final Group_member_GetSet item) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.item_dialog_admin);

        ImageView userimage=dialog.findViewById(R.id.userimage);
        TextView username=dialog.findViewById(R.id.username);
        if(userdata_map.containsKey(item.getUser_id())){

            final Map map=userdata_map.get(item.getUser_id());
            username.setText((String) map.get("name"));
            Picasso.with(context)
                    .load((String) map.get("user_pic"))
                    .placeholder(R.drawable.image_placeholder)
                    .into(userimage);
        }else{
            username.setText(item.getUser_name());
        }



        Button message_btn=dialog.findViewById(R.id.message_btn);
        message_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Open_Chat_user_to_user(item);
            }
        });

        Button remove_user_btn=dialog.findViewById(R.id.remove_user_btn);
        remove_user_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Blockuser(item);
                dialog.dismiss();
            }
        });
        ImageButton btnCancel = dialog.findViewById(R.id.close_btn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        //for dialog size=========================================================================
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
     * The dialog for plain users and for the owner header offers only message and close.
     */
    private void user_Dialog(final Group_member_GetSet item) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.item_dialog_user);
        dialog.getWindow().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.d_round_white_background));

        ImageView userimage=dialog.findViewById(R.id.userimage);
        TextView username=dialog.findViewById(R.id.username);

       username.setText(item.getUser_name());

        if(userdata_map.containsKey(item.getUser_id())){

            final Map map=userdata_map.get(item.getUser_id());
            username.setText((String) map.get("name"));
            Picasso.with(context)
                    .load((String) map.get("user_pic"))
                    .placeholder(R.drawable.image_placeholder)
                    .into(userimage);
        }else{
            username.setText(item.getUser_name());
        }

        Button message_btn=dialog.findViewById(R.id.message_btn);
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
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        //for dialog size=========================================================================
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
     * Checks Block/<group>/<user> first. If the entry already exists, a toast appears only when
     * the member's profile is cached. Otherwise three steps run in order, each started after the
     * previous write completes: mark the block, post an alert message to the group chat, then
     * delete the member node and reload.
     */
    public void Blockuser(final Group_member_GetSet item){

        rootref.child("Block").child(groupid).child(item.getUser_id()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists()){
                    if(userdata_map.containsKey(item.getUser_id())){
                        final Map map=userdata_map.get(item.getUser_id());
                        Toast.makeText(context,map.get("name")+" is Already Blocked",Toast.LENGTH_SHORT).show();
                    }
                }else{

                    rootref.child("Block").child(groupid).child(item.getUser_id()).setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            Calendar c = Calendar.getInstance();
                            // Day-month-year with 24-hour time, in the device's default time zone.
                            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                            String formattedDate = df.format(c.getTime());

                            DatabaseReference group_chat_ref = rootref.child("Groupchat").child(groupid);

                            // push() makes a new unique child key locally. The same key is stored
                            // as chat_id inside the message, so the message carries its own key.
                            final String pushid = group_chat_ref.push().getKey();
                            HashMap<String, Object> message_map = new HashMap<>();
                            message_map.put("user_id", user_id);
                            message_map.put("chat_id", pushid);
                            message_map.put("group_id", groupid);
                            message_map.put("blocked_id", item.getUser_id());
                            message_map.put("type", "alert");
                            message_map.put("timestamp", formattedDate);

                            group_chat_ref.child(pushid).setValue(message_map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                    // The member node is deleted without waiting, and the reload
                                    // below runs at once.
                                    rootref.child("Groups").child(groupid).child("members").child(item.getUser_id()).removeValue();

                                    if(userdata_map.containsKey(item.getUser_id())){
                                        final Map map=userdata_map.get(item.getUser_id());
                                        Toast.makeText(context,"You have block "+map.get("name")+" from this group",Toast.LENGTH_SHORT).show();
                                    }
                                    getGroup_mebers();

                                }
                            });
                        }
                    });

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Makes a one-time read of Users/<userid> and copies name, picture and online flag into a new
     * map. The owner's data updates the header directly, and anyone else's triggers a grid
     * refresh. The map is stored under the user_id found in the snapshot, not the id passed in.
     */
    public void SetEventlistener(String userid){

        ValueEventListener valueEventListener=new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    // The three fields are read with toString(), so a profile without any one of
                    // them fails here.
                    String user_id=dataSnapshot.child("user_id").getValue().toString();
                    String name=dataSnapshot.child("user_name").getValue().toString();
                    String picture=dataSnapshot.child("user_pic").getValue().toString();
                    Boolean val=(Boolean)dataSnapshot.child("online").getValue();
                    Map map=new HashMap();
                    map.put("name",name);
                    map.put("user_pic",picture);
                    map.put("online",val);

                    if(owner_item.getUser_id().equals(user_id)){
                        owner_name.setText(name);
                        Picasso.with(context)
                                .load(picture)
                                .placeholder(R.drawable.image_placeholder)
                                .into(owner_image);
                    }else{
                        adapter.notifyDataSetChanged();
                    }

                    userdata_map.put(user_id,map);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        rootref.child("Users").child(userid).addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Opens the one-to-one chat in place of this screen's container and adds it to the back stack,
     * so back returns here. The id, name and picture come from the member record, not from
     * userdata_map.
     */
    public void Open_Chat_user_to_user(final Group_member_GetSet item){
        Chat_Activity chat_activity = new Chat_Activity();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle args = new Bundle();
        args.putString("user_id", item.getUser_id());
        args.putString("user_name", item.getUser_name());
        args.putString("user_pic", item.getUser_pic());

        chat_activity.setArguments(args);
        transaction.addToBackStack(null);
        transaction.replace(R.id.Group_members_layout, chat_activity).commit();
    }

    /**
     * Opens contacts in add-member mode for this group; the flags tell it this is not group
     * creation.
     */
    public void Open_contacts(){

        Contacts_F contacts_f=new Contacts_F();
        FragmentTransaction transaction =getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle  args=new Bundle();
        args.putBoolean("isforaddmember",true);
        args.putBoolean("isfrom_CreateGroup",false);
        args.putString("groupid",groupid);
        contacts_f.setArguments(args);
        transaction.addToBackStack(null);
        transaction.replace(R.id.Group_members_layout, contacts_f).commit();

    }
      /**
       * Detaches valueEventListener from the members node of this group.
       */
      @Override
    public void onDetach() {
        super.onDetach();
        rootref.child("Groups").child(groupid).child("members").removeEventListener(valueEventListener);
    }
}
