/*
 * Shows the signed-in user's groups as a two-column grid and opens the chat, contacts, inbox,
 * settings and group-creation screens as fragments that replace the drawer layout's content.
 * getGroups reads the user's group ids once from Firebase and calls getgroup_data for each id;
 * that method reads the group and appends a row to group_array_list, the same list instance the
 * adapter displays. The search row feeds the adapter's filter as its text changes, and the cancel
 * button resets the filter. Lifecycle callbacks write the user's online flag, and on start the
 * device token, under Users/<user id>. User identity and profile fields come from
 * SharedPreferences, using the keys in Variables.
 */
package com.ixririx.groupy.MyRooms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixririx.groupy.Chat.Group_Chat.Group_Chat_F;
import com.ixririx.groupy.Chat.User_To_User_Chat.Chat_Activity;
import com.ixririx.groupy.Contacts.Contacts_F;
import com.ixririx.groupy.Create_Group.Create_Group_F;
import com.ixririx.groupy.Inbox.Inbox_F;
import com.ixririx.groupy.JavaClasses.Variables;
import com.ixririx.groupy.R;
import com.ixririx.groupy.Settings.Settings_F;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyRooms_Activity extends AppCompatActivity implements View.OnClickListener {

    private DrawerLayout mDrawer;
    NavigationView navigation;
    ImageButton menu_btn;
    LinearLayout contacts_layout, setting_layout ,chat_layout;
    SharedPreferences sharedPreferences;
    TextView username ,group_count;
    ImageView profile_image;
    DatabaseReference rootref;
    /**
     * The adapter holds this same instance as its full list, so rows added here show without
     * passing the list again. In the shown code only getGroups clears it and only getgroup_data
     * adds to it.
     */
    ArrayList<My_Room_GetSet> group_array_list;
    RecyclerView grouplist;
    My_Rooms_Adapter adapter;
    ProgressBar progress_loader;
    FloatingActionMenu materialDesignFAM;
    FloatingActionButton floatingActionButton1, floatingActionButton2;
    SwipeRefreshLayout swipe_layout;
    /**
     * Non-cancelable spinner shown while Open_Group_Chat checks the block list; both callbacks of
     * that read cancel it, so it cannot stay up after the read ends.
     */
    IOSDialog lodding_view;
    ImageButton search_image_btn;
    TextView cancel_txt;
    EditText search_edit;
    RelativeLayout search_layout;
    /**
     * Used to show the keyboard when search opens and to hide it on cancel.
     */
    InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_rooms);

        sharedPreferences = getSharedPreferences(Variables.shared_pref_name,MODE_PRIVATE);
        rootref = FirebaseDatabase.getInstance().getReference();
        progress_loader = findViewById(R.id.progress_loader);

        lodding_view = new IOSDialog.Builder(this)
                .setCancelable(false)
                .setSpinnerClockwise(false)
                .setMessageContentGravity(Gravity.END)
                .build();

        // Sender_Id and Receiver_Id extras together mean a chat should open at once. A group_id
        // holding the text "null" selects the one-to-one chat with the sender, and any other value
        // selects that group's chat. This block must stay after rootref and lodding_view are
        // built, because Open_Group_Chat uses both.
        Intent intent = getIntent();
        if (intent != null) {
            String senderid = intent.getStringExtra("Sender_Id");
            String receiverid = intent.getStringExtra("Receiver_Id");
            String group_id = intent.getStringExtra("group_id");
            if (senderid != null && receiverid != null) {
                if (group_id.equals("null"))
                    Open_Chat_user_to_user(senderid);
                else
                    Open_Group_Chat(group_id);

            }
        }

        mDrawer = findViewById(R.id.drawer_layout);
        // Locked closed so a swipe cannot open the drawer; the menu button's openDrawer call still
        // opens it, because a programmatic open is allowed under this lock.
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navigation = findViewById(R.id.navigation_view);
        profile_image = findViewById(R.id.profileimage);
        username = findViewById(R.id.user_name);
        // Header shows first and last name joined by a space; a missing key gives an empty string
        // for that part.
        username.setText(sharedPreferences.getString(Variables.firstname,"") + " " + sharedPreferences.getString(Variables.lastname, ""));
        // Both cache policies are off here, so the first load fetches the picture fresh instead of
        // using Picasso's cache. onStart and the menu button later reload it with default caching.
        Picasso.with(MyRooms_Activity.this).load(sharedPreferences.getString(Variables.profilepic,""))
                .placeholder(R.drawable.image_placeholder)
                .memoryPolicy(MemoryPolicy.NO_CACHE )
                .networkPolicy(NetworkPolicy.NO_CACHE )
                .into(profile_image);
        group_count = findViewById(R.id.group_count);
        chat_layout = findViewById(R.id.chat_layout);
        chat_layout.setOnClickListener(this);
        contacts_layout = findViewById(R.id.contacts_layout);
        contacts_layout.setOnClickListener(this);
        setting_layout = findViewById(R.id.setting_layout);
        setting_layout.setOnClickListener(this);
        menu_btn = findViewById(R.id.menu_btn);
        menu_btn.setOnClickListener(this);

        materialDesignFAM = findViewById(R.id.action_menu);
        materialDesignFAM.setClosedOnTouchOutside(true);
        floatingActionButton1 = findViewById(R.id.menu_item1);
        floatingActionButton2 = findViewById(R.id.menu_item2);
        floatingActionButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Open_contacts();
            }
        });
        floatingActionButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Open_Create_Group();
            }
        });



        // Must exist before the adapter is built, because the adapter keeps this instance rather
        // than a copy.
        group_array_list = new ArrayList<>();
        grouplist = findViewById(R.id.grouplist);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 2);
        grouplist.setLayoutManager(layoutManager);
        grouplist.setHasFixedSize(false);

        // A tap on a grid cell goes through Open_Group_Chat, so the block check runs before any
        // group chat opens.
        adapter = new My_Rooms_Adapter(this, group_array_list, new My_Rooms_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(My_Room_GetSet item) {
                Open_Group_Chat(item.getId());
            }
        });
        grouplist.setAdapter(adapter);

        // First load; the loader and the refresh spinner are stopped only inside the read's
        // callbacks.
        getGroups();

        swipe_layout = findViewById(R.id.swipe_layout);
        // Pull-to-refresh reruns getGroups, which empties the grid first and then refills it as
        // the reads return.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGroups();
            }
        });

        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        search_layout = findViewById(R.id.search_layout);
        search_edit = findViewById(R.id.search_edit);
        search_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Nothing
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String query = search_edit.getText().toString();
                // Each keystroke refilters the full list with the whole field text. For example,
                // typing "ca" keeps every group whose name contains "ca" in any case.
                if(adapter != null)
                adapter.getFilter().filter(query);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Nothing
            }
        });


        search_image_btn = findViewById(R.id.search_image_btn);
        search_image_btn.setOnClickListener(this);
        cancel_txt = findViewById(R.id.cancel_btn);
        cancel_txt.setOnClickListener(this);
    }

    /**
     * Resets the grid and the count, then does a single read of the user's group-id list. Each key
     * starts its own getgroup_data read, and rows appear one at a time as those reads return.
     */
    public void getGroups() {
            group_array_list.clear();
            adapter.notifyDataSetChanged();
            // The count stays at 0 until the first group read adds a row; getgroup_data updates it
            // after each add.
            group_count.setText("you have 0 Groups");
            // Only the child keys (group ids) are used; the values under each key are ignored.
            rootref.child("Users").child(sharedPreferences.getString(Variables.user_id,"")).child("groups").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // No groups node means the user has no groups: the "no group" view shows and
                    // the grid stays empty.
                    if (dataSnapshot.exists()) {
                        progress_loader.setVisibility(View.GONE);
                        swipe_layout.setRefreshing(false);
                        findViewById(R.id.no_group_layout).setVisibility(View.GONE);
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            getgroup_data(ds.getKey());
                            progress_loader.setVisibility(View.GONE);
                            swipe_layout.setRefreshing(false);
                        }

                    } else {
                        progress_loader.setVisibility(View.GONE);
                        swipe_layout.setRefreshing(false);
                        findViewById(R.id.no_group_layout).setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    progress_loader.setVisibility(View.GONE);
                    swipe_layout.setRefreshing(false);
                }

            });
    }

    /**
     * Reads Groups/<groupid> once and turns it into one grid row. Rows are appended in the order
     * the reads return, not in key order.
     */
    public void getgroup_data(String groupid) {
        rootref.child("Groups").child(groupid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A group that was deleted, or lacks one of these fields, gets no row.
                if (!dataSnapshot.child("id").exists() || !dataSnapshot.child("Name").exists()
                        || !dataSnapshot.child("picture").exists() || !dataSnapshot.child("topic").exists()) {
                    return;
                }
                My_Room_GetSet item = new My_Room_GetSet();
                item.setId(dataSnapshot.child("id").getValue().toString());
                item.setName(dataSnapshot.child("Name").getValue().toString());
                item.setPicture(dataSnapshot.child("picture").getValue().toString());
                item.setTopic(dataSnapshot.child("topic").getValue().toString());
                // The member count shown is the number of children under members minus one. For
                // example, 5 children shows "4". Zero children shows "0" rather than "-1".
                if(dataSnapshot.child("members").getChildrenCount() != 0)
                    item.setMembers(String.valueOf(dataSnapshot.child("members").getChildrenCount()- 1));
                else
                    item.setMembers("0");

                // A refresh while reads are still pending reads a group twice; its row is added once.
                for (My_Room_GetSet row : group_array_list) {
                    if (row.getId().equals(item.getId())) {
                        return;
                    }
                }
                // When a search query is active, the adapter shows its own filtered list, so a row
                // added now appears only after the filter runs again. With three rows the label
                // reads "you have 3 Groups".
                group_array_list.add(item);
                adapter.notifyDataSetChanged();
                group_count.setText("you have " + group_array_list.size() + " Groups");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // On each start the header is refreshed and the user record gets user_id, online=true and
        // the stored device token. updateChildren writes only these keys and leaves the other
        // fields of the record in place.
        super.onStart();
        username.setText(sharedPreferences.getString(Variables.firstname,"") + " " + sharedPreferences.getString(Variables.lastname, ""));
        Picasso.with(MyRooms_Activity.this).load(sharedPreferences.getString(Variables.profilepic,"")).placeholder(R.drawable.image_placeholder).into(profile_image);
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", sharedPreferences.getString(Variables.user_id,""));
        map.put("online",true);
        map.put("token", sharedPreferences.getString(Variables.device_token,""));
        rootref.child("Users").child(sharedPreferences.getString(Variables.user_id,"")).updateChildren(map);
    }

    @Override
    protected void onStop() {
        // Marks the user offline when the screen is no longer visible; the token is not rewritten
        // here.
        super.onStop();
        Map<String ,Object> map = new HashMap<>();
        map.put("user_id",sharedPreferences.getString(Variables.user_id,""));
        map.put("online",false);
        rootref.child("Users").child(sharedPreferences.getString(Variables.user_id,"")).updateChildren(map);
    }

    @Override
    protected void onRestart() {
        // onStart runs right after this, so the online flag is written twice on a restart.
        super.onRestart();
        Map<String ,Object> map = new HashMap<>();
        map.put("user_id",sharedPreferences.getString(Variables.user_id,""));
        map.put("online",true);
        rootref.child("Users").child(sharedPreferences.getString(Variables.user_id,"")).updateChildren(map);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        switch (id)
        {
            case R.id.menu_btn:
                // While Variables.is_profile_change is true, each menu tap reloads the name and
                // picture from preferences before toggling the drawer.
                if(Variables.is_profile_change)
                {
                    username.setText(sharedPreferences.getString(Variables.firstname,"") + " " + sharedPreferences.getString(Variables.lastname, ""));
                    Picasso.with(MyRooms_Activity.this).load(sharedPreferences.getString(Variables.profilepic,"")).placeholder(R.drawable.image_placeholder).into(profile_image);

                }

                if (mDrawer.isDrawerOpen(Gravity.START)) {
                    mDrawer.closeDrawer(Gravity.LEFT, true);
                } else {
                    mDrawer.openDrawer(Gravity.START);
                }
                break;

            case R.id.setting_layout:
                // The drawer closes without animation so it is already shut when the new fragment
                // slides in.
                mDrawer.closeDrawer(Gravity.LEFT, false);
                Open_Setting();
                break;

            case R.id.contacts_layout:
                mDrawer.closeDrawer(Gravity.LEFT, false);
                Open_contacts();
                break;

            case R.id.chat_layout:
                mDrawer.closeDrawer(Gravity.LEFT, false);
                Open_inbox();
                break;

            case R.id.cancel_btn:
                // An empty query points the adapter back at the full list. The search row and the
                // keyboard are hidden, but the field keeps its text.
                if(adapter != null)
                    adapter.getFilter().filter("");
                imm.hideSoftInputFromWindow(search_edit.getWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY);
                search_layout.setVisibility(View.GONE);
                break;

            case R.id.search_image_btn:
                // Shows the search row and focuses the field so the implicit keyboard request has
                // a target.
                search_layout.setVisibility(View.VISIBLE);
                search_edit.requestFocus();
                imm.showSoftInput(search_edit,InputMethodManager.SHOW_IMPLICIT);
                break;

            default:
                break;
        }
    }


    /**
     * Each Open_ method uses the same pattern. It replaces the drawer layout's content and adds
     * the transaction to the back stack, so Back returns to the grid. The four animations are
     * enter, exit, pop-enter and pop-exit.
     */
    public void Open_inbox() {
        Inbox_F inbox_f = new Inbox_F();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        transaction.addToBackStack(null);
        transaction.replace(R.id.drawer_layout, inbox_f).commit();
    }

    public void Open_contacts()
    {
        Contacts_F contacts_f =new Contacts_F();
        FragmentTransaction transaction =getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right,R.anim.out_to_left,R.anim.in_from_left,R.anim.out_to_right);
        // Contacts_F gets isforaddmember set to false when it is opened from this screen.
        Bundle args = new Bundle();
        args.putBoolean("isforaddmember",false);
        contacts_f.setArguments(args);
        transaction.addToBackStack(null);
        transaction.replace(R.id.drawer_layout,contacts_f).commit();
    }

    public void Open_Create_Group()
    {
        Create_Group_F create_group_f = new Create_Group_F();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right,R.anim.out_to_left,R.anim.in_from_left,R.anim.out_to_right);
        transaction.addToBackStack(null);
        transaction.replace(R.id.drawer_layout,create_group_f).commit();
    }

    public void Open_Setting()
    {
        Settings_F settings_f = new Settings_F();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right,R.anim.out_to_left,R.anim.in_from_left,R.anim.out_to_right);
        transaction.addToBackStack(null);
        transaction.replace(R.id.drawer_layout,settings_f).commit();
    }

    /**
     * Checks Block/<groupid>/<user id> before opening the chat. If no entry exists, Group_Chat_F
     * opens with the group id as an argument. If one exists, a toast is shown and nothing opens.
     */
    public void Open_Group_Chat(String groupid)
    {
        lodding_view.show();
        rootref.child("Block").child(groupid).child(sharedPreferences.getString(Variables.user_id,"")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                lodding_view.cancel();
                if (!dataSnapshot.exists()) {
                    Group_Chat_F group_chat_f = new Group_Chat_F();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
                    Bundle args = new Bundle();
                    args.putString("group_id",groupid);
                    group_chat_f.setArguments(args);
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.drawer_layout, group_chat_f).commit();
            }
                else
                {
                    Toast.makeText(MyRooms_Activity.this, "You have Blocked From this Group", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                lodding_view.cancel();
            }
        });
    }

    /**
     * Opens the one-to-one chat fragment with the other user's id under "user_id". Unlike the
     * group path, no block check runs first.
     */
    public void Open_Chat_user_to_user(String userid)
    {
        Chat_Activity chat_activity = new Chat_Activity();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        Bundle args = new Bundle();
        args.putString("user_id",userid);
        chat_activity.setArguments(args);
        transaction.addToBackStack(null);
        transaction.replace(R.id.drawer_layout, chat_activity).commit();
    }







}
