/*
 * Shows the device's phone contacts matched against the Firebase Users node, in one of two modes
 * chosen by the isforaddmember argument. In contact mode it lists every phone number, then marks
 * the numbers that are keys under Users as registered. A tap on a registered contact opens a
 * one-to-one chat, and a tap on any other offers an SMS or share-sheet invite. In add-member mode
 * it lists only registered numbers and checks them one at a time against the group's members node,
 * so a tap can add non-members to the group. Loading starts from askForContactPermission and reads
 * contacts only once READ_CONTACTS is granted, either directly or through
 * onRequestPermissionsResult.
 */
package com.ixririx.groupy.Contacts;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.ixririx.groupy.Chat.Group_Chat.Group_Chat_F;
import com.ixririx.groupy.Chat.User_To_User_Chat.Chat_Activity;
import com.ixririx.groupy.JavaClasses.Variables;
import com.ixririx.groupy.R;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Contacts_F extends Fragment
{
    View view;
    IndexFastScrollRecyclerView userRecylerview;
    Contacts_Adapter contactsAdapter;
    Context context;
    ArrayList<Contacts_GetSet> userlist;
    /**
     * Holds normalized, de-duplicated numbers read from the phone. In contact mode it runs
     * parallel to userlist, index for index.
     */
    ArrayList<String> numberlist = new ArrayList<>();
    int Contact_permission_code = 111;
    /**
     * Holds the open contacts cursor only during a load; getContactList treats null as the cue to
     * run a fresh query.
     */
    Cursor phones = null;
    /**
     * Index of the next userlist entry whose group membership is_user_are_member_in_group checks;
     * it starts at 0.
     */
    int position = 0;
    boolean isforaddmember, isfrom_CreateGroup;
    ImageButton Goback;
    TextView contact_title;
    ProgressBar progressBar;
    DatabaseReference rootref;
    IOSDialog lodding_view;
    String Groupid;
    ImageButton next_btn;
    /**
     * Palette from R.array.androidcolors; each contact gets a random entry as its placeholder
     * color.
     */
    int[] androidColors;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_contacts, container, false);
        context = getContext();
        Bundle args = getArguments();
        // Without arguments both flags stay false and Groupid stays null, so the fragment runs in
        // contact mode.
        if (args != null)
        {
            isforaddmember = args.getBoolean("isforaddmember");
            isfrom_CreateGroup = args.getBoolean("isfrom_CreateGroup");
            Groupid = args.getString("groupid");
        }
        rootref = FirebaseDatabase.getInstance().getReference();
        progressBar = view.findViewById(R.id.pbar);
        progressBar.setVisibility(View.VISIBLE);

        Goback = view.findViewById(R.id.Goback);
        Goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });

        lodding_view = new IOSDialog.Builder(context)
                .setCancelable(false)
                .setSpinnerClockwise(false)
                .setMessageContentGravity(Gravity.END)
                .build();
        userRecylerview = view.findViewById(R.id.usersrecylerview);
        LinearLayoutManager layout = new LinearLayoutManager(context);
        userRecylerview.setLayoutManager(layout);
        userRecylerview.setHasFixedSize(false);

        userlist = new ArrayList<>();
        // The meaning of getIsexits depends on the mode. In add-member mode it marks an existing
        // group member, so a tap gives a toast or the add dialog. In contact mode it marks a
        // number found under Users, so a tap opens a chat or the invite dialog.
        contactsAdapter = new Contacts_Adapter(context, isforaddmember, userlist, new Contacts_Adapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(Contacts_GetSet item, int positon) {
                if (isforaddmember)
                {
                    if (item.getIsexits())
                    {
                        Toast.makeText(context, "Already a Member", Toast.LENGTH_SHORT).show();
                    } else {
                        add_member_Dialog(item, positon);
                    }
                } else {
                    if (!item.getIsexits()) {
                        share_Dialog(item);
                    } else {
                        Open_Chat_user_to_user(item.getNumber(), item.getUsername(), item.getPicture());

                    }
                }
            }
        });
        userRecylerview.setAdapter(contactsAdapter);
        // Loaded before askForContactPermission runs, because the loaders it may call at once pick
        // random colors from this array.
        androidColors = context.getResources().getIntArray(R.array.androidcolors);
        userRecylerview.setIndexBarTextColor(R.color.dark_gray);
        userRecylerview.setIndexbarHighLateTextColor(R.color.light_blue);
        userRecylerview.setIndexBarHighLateTextVisibility(true);
        // The title and next button change only in add-member mode; next_btn appears only when the
        // fragment opens from group creation, and it leads to the group chat.
        if (isforaddmember)
        {
            contact_title = view.findViewById(R.id.contact_title);
            contact_title.setText("Add Members");
            if (isfrom_CreateGroup) {
                next_btn = view.findViewById(R.id.next_btn);
                next_btn.setVisibility(View.VISIBLE);
                next_btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Open_Group_Chat();
                    }
                });
            }
        }
        // Called last so the adapter, palette and views all exist before any loader fills the
        // list.
        askForContactPermission();
        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation animation;
        // While clearBackStack holds the flag set, popped fragments get an empty animation of zero
        // duration, so they disappear without a transition.
        if (Variables.sDisableFragmentAnimations)
        {
            animation = new Animation() {};
            animation.setDuration(0);
        }
        else
        {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    public void askForContactPermission()
    {
        // Below Android M, permissions are granted at install time, so the list loads straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED)
            {

                // When the user has denied before, a dialog explains the need first. Its
                // dismissal, by OK or otherwise, triggers the actual request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_CONTACTS)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Contacts access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("please confirm Contacts access");
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            requestPermissions(
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    Contact_permission_code);
                        }
                    });
                    builder.show();
                } else
                {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                            Contact_permission_code);
                }

            } else
            {
                if (isforaddmember)
                {
                    getContactList_foradd_members();
                } else
                {
                    getContactList();
                }
            }
        } else {
            if (isforaddmember)
            {
                getContactList_foradd_members();
            } else
            {
                getContactList();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Contact_permission_code)
        {
            // grantResults can be empty if the request was interrupted, so the length is checked
            // before the first result is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isforaddmember) {
                    getContactList_foradd_members();
                } else {
                    getContactList();
                }

            } else {
                Toast.makeText(context, "Contact permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void getContactList()
    {
        // On the first call it clears both lists, opens a cursor sorted by display name and calls
        // itself once. That second call finds the cursor set and takes the else branch.
        if (phones == null)
        {
            numberlist.clear();
            userlist.clear();
            phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            getContactList();
        } else {
            // Each pass moves the cursor one row; rows whose number is too short or already listed
            // are skipped.
            for (int i = 0; i < phones.getCount(); i++)
            {
                phones.moveToNext();
                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Strips whitespace, '*', '#' and '.' so the same number is written one way. For
                // example, +1 555.123 4567 becomes +15551234567, 12 characters, and is kept. 555
                // 12 becomes 55512, 5 characters, and is dropped by the length check below.
                number = number.replaceAll("[\\s*#.]", "");
                if (number.length() > 7 && !numberlist.contains(number))
                {
                    numberlist.add(number);
                    String username = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String picture = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                    Contacts_GetSet contact = new Contacts_GetSet();
                    contact.setUsername(username);
                    contact.setNumber(number);
                    contact.setPicture(picture);
                    contact.setUid("");
                    // Every phone entry starts unregistered; parse_user_list sets the flag for
                    // numbers found under Users.
                    contact.setIsexits(false);
                    Random rnd = new Random();
                    int ran = rnd.nextInt(androidColors.length);
                    contact.setImagecolor(androidColors[ran]);
                    userlist.add(contact);
                }
            }
            // The phone list shows at once and is refreshed when the database answer arrives.
            contactsAdapter.notifyDataSetChanged();
            get_users_list_form_database();
            // Closing the cursor and setting it to null lets the next call of getContactList query
            // again.
            phones.close();
            phones = null;

        }
    }

    private void get_users_list_form_database()
    {
        // Reads the whole Users node once rather than keeping a live listener.
        rootref.child("Users")
                .addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        Object object = dataSnapshot.getValue(Object.class);
                        Gson gson = new Gson();
                        // Gson turns the snapshot value into a JSON string so JSONObject can read
                        // it, keyed by phone number.
                        String dsobj = gson.toJson(object);
                        Log.d("resp", dsobj);
                        parse_user_list(dsobj);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        // On a read error only the spinner is hidden; the phone list already shown
                        // stays unregistered.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    public void parse_user_list(String data)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(data);
            // Relies on numberlist and userlist being parallel, as getContactList builds them, so
            // entry i of each is the same contact.
            for (int i = 0; i < numberlist.size(); i++)
            {
                String number = numberlist.get(i);
                JSONObject user_data = jsonObject.optJSONObject(number);
                if (user_data != null) {
                    Contacts_GetSet contact = userlist.get(i);
                    contact.setUsername(user_data.optString("user_name"));
                    contact.setPicture(user_data.optString("user_pic"));
                    contact.setUid("");
                    contact.setIsexits(true);
                    // The same object is removed and put back at index i, so the list order does
                    // not change.
                    userlist.remove(i);
                    userlist.add(i, contact);
                }
            }
            contactsAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getContactList, this collects numbers only; contacts enter userlist later, and only
     * if they are registered.
     */
    public void getContactList_foradd_members()
    {
        numberlist.clear();
        userlist.clear();
        phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        for (int i = 0; i < phones.getCount(); i++)
        {
            phones.moveToNext();
            String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            number = number.replaceAll("[\\s*#.]", "");
            if (number.length() > 7 && !numberlist.contains(number))
            {
                numberlist.add(number);
            }
        }
        get_users_list_form_database_for_add_member();
        // The database read is asynchronous and works from numberlist, so closing the cursor here
        // does not affect the parse that follows.
        phones.close();

    }

    private void get_users_list_form_database_for_add_member()
    {
        rootref.child("Users")
                .addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        Object object = dataSnapshot.getValue(Object.class);
                        Gson gson = new Gson();
                        String dsobj = gson.toJson(object);
                        Log.d("resp", dsobj);
                        parse_user_list_for_add_member(dsobj);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        // On a read error the spinner is hidden and the list stays empty, because
                        // userlist was cleared when the load began.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    public void parse_user_list_for_add_member(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            for (int i = 0; i < numberlist.size(); i++)
            {
                String number = numberlist.get(i);
                JSONObject user_data = jsonObject.optJSONObject(number);
                if (user_data != null)
                {
                    // Builds a new entry from the database record and takes the number from
                    // user_id rather than from the phone. In this mode numberlist and userlist are
                    // therefore not parallel.
                    Contacts_GetSet contact = new Contacts_GetSet();
                    contact.setUsername(user_data.optString("user_name"));
                    contact.setPicture(user_data.optString("user_pic"));
                    contact.setNumber(user_data.optString("user_id"));
                    contact.setUid("");
                    Random rnd = new Random();
                    int ran = rnd.nextInt(androidColors.length);
                    contact.setImagecolor(androidColors[ran]);
                    contact.setIsexits(false);
                    userlist.add(contact);
                }
            }
            // With at least one registered contact the membership checks begin; otherwise the
            // no-members message is shown.
            if (userlist.size() > 0)
            {
                is_user_are_member_in_group();
            }
            else
            {
                view.findViewById(R.id.no_member_txt).setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks one contact per call. Each callback advances position and calls again while entries
     * remain, so the queries run one after another. For example, with three entries it checks 0,
     * then 1, then 2, and stops when position reaches 3.
     */
    public void is_user_are_member_in_group()
    {
        final Contacts_GetSet contact = userlist.get(position);
        rootref.child("Groups").child(Groupid).child("members")
                .child(contact.getNumber()).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // A child under members keyed by this number means the contact already belongs to
                // the group.
                if (dataSnapshot.exists())
                {
                    contact.setIsexits(true);
                } else {
                    contact.setIsexits(false);
                }
                userlist.remove(position);
                userlist.add(position, contact);
                contactsAdapter.notifyDataSetChanged();
                position++;
                if (position < userlist.size())
                {
                    is_user_are_member_in_group();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The member stays unmarked, and the rest are still checked.
                position++;
                if (position < userlist.size())
                {
                    is_user_are_member_in_group();
                }
            }
        });

    }

    private void add_member_Dialog(final Contacts_GetSet contacts_getSet, final int positon) {
        // The chosen option is recognized by its text, so this label and the comparison below must
        // stay identical.
        final CharSequence[] options = {"Add " + contacts_getSet.getUsername() + " in this group", "Cancel"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(null);
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                if (options[item].equals("Add " + contacts_getSet.getUsername() + " in this group"))
                {
                    Add_member(contacts_getSet, positon);
                } else if (options[item].equals("Cancel"))
                {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    public void Add_member(final Contacts_GetSet contacts_getSet, final int position)
    {
        lodding_view.show();
        HashMap<String, String> member_map = new HashMap<>();
        member_map.put("role", "user");
        member_map.put("user_id", contacts_getSet.getNumber());
        member_map.put("user_name", contacts_getSet.getUsername());
        member_map.put("user_pic", contacts_getSet.getPicture());
        // Writes the member record first. Only after that succeeds does it mark the group under
        // the user's groups and remove any Block entry for this group and number.
        rootref.child("Groups").child(Groupid).child("members").child(contacts_getSet.getNumber()).setValue(member_map)
                .addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(@NonNull Task<Void> task)
                    {
                        // If the member write fails, the loading dialog closes and no further
                        // write or local change happens.
                        if (!task.isSuccessful())
                        {
                            lodding_view.cancel();
                            return;
                        }
                        rootref.child("Users").child(contacts_getSet.getNumber()).child("groups").child(Groupid).setValue(true)
                                .addOnCompleteListener(new OnCompleteListener<Void>()
                                {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task)
                                    {
                                        rootref.child("Block").child(Groupid).child(contacts_getSet.getNumber()).removeValue();
                                        // Replaces the row at the tapped position so it now shows
                                        // as a member.
                                        userlist.remove(position);
                                        contacts_getSet.setIsexits(true);
                                        userlist.add(position, contacts_getSet);
                                        contactsAdapter.notifyDataSetChanged();
                                        lodding_view.cancel();
                                    }
                                });

                    }
                });
    }

    private void share_Dialog(final Contacts_GetSet contacts_getSet)
    {
        final CharSequence[] options = {"Invite via Message", "Invite via Social App", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle("Invite Contacts");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                if (options[item].equals("Invite via Message"))
                {
                    invite_by_message(contacts_getSet.getNumber());
                } else if (options[item].equals("Invite via Social App"))
                {
                    Share_through_app();
                } else if (options[item].equals("Cancel"))
                {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    public void invite_by_message(String number)
    {
        // An smsto: URI with ACTION_SENDTO opens a messaging app addressed to the number, and
        // sms_body prefills the text.
        Uri sms_uri = Uri.parse("smsto:" + number);
        Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
        sms_intent.putExtra("sms_body", "Ixririx Groupy" + "\n" + "Hello" + "\n" +
                "I am inviting you to join" + "\n" + "Ixririx Groupy" + " to get " +
                "updates about" +
                " the business and other supporting information." + "\n Download Now" + "\n " +
                "https://play.google.com/store/apps/details?id=" +
                "com.ixririx.groupy" + "\n Management Team");
        startActivity(sms_intent);
    }

    public void Share_through_app()
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Ixririx Groupy" + "\n" + "Hello" + "\n" +
                "I am inviting you to join" + "\n" + "Ixririx Groupy" + " to get " +
                "updates about" +
                " the business and other supporting information." + "\n Download Now" + "\n " +
                "https://play.google.com/store/apps/details?id=" +
                "com.ixririx.groupy" + "\n Management Team");
        // The chooser lets the user pick any app that accepts plain text.
        startActivity(Intent.createChooser(shareIntent, ""));
    }


    public void Open_Group_Chat()
    {
        // The back stack is emptied first, so going back from the group chat does not return
        // through the fragments stacked before it.
        clearBackStack();
        Group_Chat_F group_chat_f = new Group_Chat_F();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left,
                R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle_group = new Bundle();
        bundle_group.putString("group_id", Groupid);
        group_chat_f.setArguments(bundle_group);
        ft.addToBackStack(null);
        // Replaces the contents of drawer_layout and records this transaction on the now-empty
        // back stack.
        ft.replace(R.id.drawer_layout, group_chat_f).commit();

    }

    /**
     * The phone number is passed to the chat as its user_id.
     */
    public void Open_Chat_user_to_user(String userid, String username, String userpic) {
        Chat_Activity chat_activity = new Chat_Activity();
        FragmentTransaction transection = getActivity().getSupportFragmentManager().beginTransaction();
        transection.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left,
                R.anim.in_from_left, R.anim.out_to_right);
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userid);
        bundle.putString("user_name", username);
        bundle.putString("user_pic", userpic);
        chat_activity.setArguments(bundle);
        transection.addToBackStack(null);
        transection.replace(R.id.Contacts_F, chat_activity).commit();
    }

    /**
     * Sets the flag that onCreateAnimation reads around an immediate, inclusive pop of every back
     * stack entry, so no exit animations play, and then clears the flag.
     */
    public void clearBackStack() {
        Variables.sDisableFragmentAnimations = true;
        getActivity().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Variables.sDisableFragmentAnimations = false;
    }
}
