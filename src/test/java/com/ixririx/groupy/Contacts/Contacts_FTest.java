/*
 * Exercises the contacts screen against the fake contacts provider filled through PHONES, and
 * registered users are written into the database first. The screen is reached from home and from
 * the group screens, so tests find its list with shown() rather than by container. Helpers read
 * row text, tell whether a row shows the green tick, pick items in the latest list dialog, and
 * hand permission answers to the activity. The tests cover permission handling, cleaning and
 * merging of numbers, add-member mode and the new-group flow.
 */
package com.ixririx.groupy.Contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.ixririx.groupy.AppRun;
import com.ixririx.groupy.Chat.Group_Chat.Group_Chat_F;
import com.ixririx.groupy.Chat.User_To_User_Chat.Chat_Activity;
import com.ixririx.groupy.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

public class Contacts_FTest extends AppRun {

    private static void user(String id, String name) {
        put("Users/" + id, "{'user_id':'" + id + "','user_name':'" + name + "','user_pic':'file:///p/" + id + ".png'}");
    }

    private static RecyclerView list(Activity a) {
        return shown(a, Contacts_F.class).getView().findViewById(R.id.usersrecylerview);
    }

    private static String text(Activity a, int i, int id) {
        return text(row(list(a), i), id);
    }

    /** The green tick: a user (or, adding members, a member). */
    private static boolean ticked(Activity a, int i) {
        // Tells the tick apart by the resource the row image was made from.
        return shadowOf(((android.widget.ImageView) row(list(a), i).findViewById(R.id.contactimage)).getDrawable())
                .getCreatedFromResId() == R.drawable.green_tick;
    }

    private static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /** The system's answer to the last permission request. */
    private static void answer(Activity a, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Robolectric does not deliver a permission answer by itself. Calling the activity's
        // dispatchRequestPermissionsResult, with the same extras the platform sends, passes the
        // answer on to the fragment that asked.
        callInstanceMethod(a, "dispatchRequestPermissionsResult", from(int.class, asked.requestCode), from(Intent.class, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result})));
        idle();
    }

    @Test
    public void asksPermissionToastsWhenDeniedListsWhenGranted() throws Exception {
        PHONES.add(new Object[]{"Bob", "12345678", null});
        // Revoked so that opening the screen has to ask for permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        Activity home = start(null);
        click(home, R.id.contacts_layout);
        answer(home, PackageManager.PERMISSION_DENIED);
        assertEquals("Contact permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(home).getAdapter().getItemCount());
        // After going back, opening the screen asks again, and this time the answer is yes.
        home.onBackPressed();
        click(home, R.id.contacts_layout);
        answer(home, PackageManager.PERMISSION_GRANTED);
        assertEquals("12345678", text(home, 0, R.id.number));
    }

    @Test
    public void numbersCleanedDeduplicatedUsersTickedAndIndexed() throws Exception {
        user("9990000002", "Ann Ray");
        // Non-digits are dropped, so "*12#34.56 78" shows as 12345678.
        PHONES.add(new Object[]{"Ada", "*12#34.56 78", null});
        // These two differently written numbers both clean to 9990000002 and make one row. With
        // Cy's seven-digit number not listed, five contacts give three rows.
        PHONES.add(new Object[]{"Ann", " 999 000 0002", null});
        PHONES.add(new Object[]{"Ann B", "999.000.0002", null});
        PHONES.add(new Object[]{"Cy", "1234567", null});
        PHONES.add(new Object[]{"Dee", "1234 5679", null});
        Activity home = start(null);
        click(home, R.id.menu_item1);
        assertEquals(3, list(home).getAdapter().getItemCount());
        assertEquals("12345678", text(home, 0, R.id.number));
        assertEquals("A", text(home, 0, R.id.name_single_letter));
        assertFalse(ticked(home, 0));
        assertEquals("9990000002", text(home, 1, R.id.number));
        // A registered number shows the user's database name, "Ann Ray", not the phone's "Ann".
        assertEquals("Ann Ray", text(home, 1, R.id.username));
        assertTrue(ticked(home, 1));
        assertEquals("12345679", text(home, 2, R.id.number));
        SectionIndexer index = (SectionIndexer) list(home).getAdapter();
        assertEquals(Arrays.asList("A", "D"), Arrays.asList(index.getSections()));
        // The sections are the first letters A and D, and D's rows start at position 2.
        assertEquals(2, index.getPositionForSection(1));

        // The screen's view made again, as on a return through the back stack, lists them again.
        FragmentManager screens = ((FragmentActivity) home).getSupportFragmentManager();
        Fragment contacts = shown(home, Contacts_F.class);
        // Detaching and attaching makes the view again. The list must refill to three rows, not
        // stay empty and not double.
        screens.beginTransaction().detach(contacts).commitNow();
        screens.beginTransaction().attach(contacts).commitNow();
        idle();
        assertEquals(3, list(home).getAdapter().getItemCount());
    }

    @Test
    public void rowReusedForNonUserDropsTheUsersPicture() throws Exception {
        Contacts_GetSet user = new Contacts_GetSet(), other = new Contacts_GetSet();
        user.setUsername("Ann");
        user.setIsexits(true);
        user.setPicture(PICTURE);
        other.setUsername("Bob");
        // The adapter is used directly, and one view holder is bound first to a user with a
        // picture, then to a non-user.
        RecyclerView.Adapter adapter = new Contacts_Adapter(RuntimeEnvironment.getApplication(), false,
                new ArrayList<>(Arrays.asList(user, other)), null);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // Waits for the user's picture load. The row must still show the plain colour, so a late
        // picture never lands on the reused row.
        settle();
        assertTrue(((ImageView) row.itemView.findViewById(R.id.userimage)).getDrawable() instanceof ColorDrawable);
    }

    @Test
    public void tapUserOpensChatNonUserInvites() throws Exception {
        user("9990000002", "Ann Ray");
        PHONES.add(new Object[]{"Ann", "9990000002", null});
        PHONES.add(new Object[]{"Bob", "12345678", null});
        Activity home = start(null);
        click(home, R.id.contacts_layout);
        click(row(list(home), 0));
        Bundle chat = shown(home, Chat_Activity.class).getArguments();
        assertEquals("9990000002", chat.getString("user_id"));
        assertEquals("Ann Ray", chat.getString("user_name"));
        // The chat is opened with the registered user's id, database name and picture.
        assertEquals("file:///p/9990000002.png", chat.getString("user_pic"));
        home.onBackPressed();
        idle();
        click(row(list(home), 1));
        // Option 0 sends an SMS to the number, and option 1 opens a share chooser.
        choose(0);
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:12345678", sms.getAction() + " " + sms.getData());
        click(row(list(home), 1));
        choose(1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
    }

    /** Home, my group g1's chat, its header, the add button (I own g1). */
    private static Activity addMembers(String... members) throws Exception {
        // ME owns g1 and the given ids are plain members. Then home, the g1 tile, the group
        // details and the add button are opened in turn.
        put("Users/" + ME + "/groups/g1", "true");
        put("Groups/g1", "{'id':'g1','Name':'Study','picture':'p','topic':'t'}");
        put("Groups/g1/members/" + ME, "{'role':'owner','user_id':'" + ME + "'}");
        for (String id : members) put("Groups/g1/members/" + id, "{'role':'user','user_id':'" + id + "'}");
        Activity home = start(null);
        click(row((RecyclerView) home.findViewById(R.id.grouplist), 0));
        click(home, R.id.group_detail_layout);
        click(home, R.id.addfab_btn);
        return home;
    }

    @Test
    public void addModeListsUsersMarksMembersAndAddsOthers() throws Exception {
        user("9990000002", "Ann Ray");
        user("9990000003", "Cy Dee");
        user("9990000004", "Eve");
        // Cy is on g1's block list. Adding him must clear that entry.
        put("Block/g1/9990000003", "true");
        PHONES.add(new Object[]{"Ann", "9990000002", null});
        PHONES.add(new Object[]{"Bob", "12345678", null});
        PHONES.add(new Object[]{"Cy", "9990000003", null});
        PHONES.add(new Object[]{"Eve", "9990000004", null});
        Activity home = addMembers("9990000002", "9990000004");
        // Bob has no account and is left out in add mode. Ann and Eve are ticked because they are
        // members, and Cy is not.
        assertEquals(3, list(home).getAdapter().getItemCount());
        assertTrue(ticked(home, 0));
        assertFalse(ticked(home, 1));
        assertTrue(ticked(home, 2));
        // Tapping a row that is already a member only shows a toast.
        click(row(list(home), 2));
        assertEquals("Already a Member", ShadowToast.getTextOfLatestToast());
        click(row(list(home), 1));
        choose(0);
        // Adding Cy writes his member entry with role and name, adds g1 to his groups, removes his
        // block entry and ticks his row.
        assertEquals("user", get("Groups/g1/members/9990000003/role"));
        assertEquals("Cy Dee", get("Groups/g1/members/9990000003/user_name"));
        assertEquals(true, get("Users/9990000003/groups/g1"));
        assertNull(get("Block/g1/9990000003"));
        assertTrue(ticked(home, 1));
    }

    @Test
    public void fromNewGroupNoMemberTextAndNextOpensItsChat() throws Exception {
        PHONES.add(new Object[]{"Bob", "12345678", null});
        Activity home = start(null);
        click(home, R.id.menu_item2);
        click(home, R.id.pick_image_btn);
        Uri picked = Uri.parse("content://pics/1");
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1}));
        // The new group needs a picture. A one-byte stream is enough, and -1 is
        // Activity.RESULT_OK.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), -1, new Intent().setData(picked));
        idle();
        ((EditText) home.findViewById(R.id.group_name_edit)).setText("Chess");
        click(home, R.id.create_btn);
        // A new group has no members to list, so the no-member text is shown.
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.no_member_txt).getVisibility());
        // The new group's id reaches Contacts_F as "groupid" and the chat opened by next as
        // "group_id".
        String group = shown(home, Contacts_F.class).getArguments().getString("groupid");
        click(home, R.id.next_btn);
        assertTrue(top(home) instanceof Group_Chat_F);
        assertEquals(group, top(home).getArguments().getString("group_id"));
        // Going back from that chat leaves the home container empty.
        home.onBackPressed();
        idle();
        assertNull(top(home));
    }
}
