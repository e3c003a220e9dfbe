/*
 * Drives the group members screen from the home activity and checks what it shows and writes. Each
 * test seeds g1 with a chosen role for the signed-in user. It then opens g1 from the home grid and
 * taps its details bar to reach the members fragment. Assertions read the owner header, the list,
 * the member dialog whose buttons follow that role, and the stored paths that actions write.
 */
package com.ixririx.groupy.Group_Members;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.groupy.AppRun;
import com.ixririx.groupy.Chat.User_To_User_Chat.Chat_Activity;
import com.ixririx.groupy.Contacts.Contacts_F;
import com.ixririx.groupy.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Group_member_FTest extends AppRun {

    static final String BOB = "9990000002", CY = "9990000003";

    /** Users ME, Bob, Cy; group g1 where I have myRole, Bob is a user, Cy owns it unless I do. */
    private static Activity openMembers(String myRole) throws Exception {
        // Every seeded user lists g1, so the home grid holds g1 where the click below takes row 0.
        for (String[] u : new String[][]{{ME, "Ann Lee"}, {BOB, "Bob Ray"}, {CY, "Cy Fox"}}) {
            put("Users/" + u[0], "{'user_id':'" + u[0] + "','user_name':'" + u[1] + "','user_pic':'file:///p/" + u[0]
                    + ".png','groups':{'g1':true}}");
        }
        // Member names (Ann, Bob, Cy) differ from the profile names, so assertions show which
        // source the screen reads. When ME is owner, Cy is left out so g1 keeps one owner.
        put("Groups/g1", "{'id':'g1','Name':'Study','picture':'file:///p/g1.png','topic':'t','members':{"
                + "'" + ME + "':{'role':'" + myRole + "','user_id':'" + ME + "','user_name':'Ann'},"
                + "'" + BOB + "':{'role':'user','user_id':'" + BOB + "','user_name':'Bob'}"
                + (myRole.equals("owner") ? "" : ",'" + CY + "':{'role':'owner','user_id':'" + CY + "','user_name':'Cy'}")
                + "}}");
        Activity home = start(null);
        // Opens g1, then its details bar, which puts the members fragment in group_chat_layout;
        // idle lets the members load before the caller asserts.
        click(row((RecyclerView) home.findViewById(R.id.grouplist), 0));
        click(home, R.id.group_detail_layout);
        idle();
        return home;
    }

    private static Fragment at(Activity home, int container) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(container);
    }

    private static RecyclerView list(Activity home) {
        return home.findViewById(R.id.member_list);
    }

    /** Taps Bob (the last cell) and returns the dialog that opens. */
    private static Dialog tapBob(Activity home) {
        // The last index is used because the count depends on the role: the owner sits in the
        // header rather than the list, and Cy is seeded only when ME is not owner.
        click(row(list(home), list(home).getAdapter().getItemCount() - 1));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Activity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void listsMembersOwnerApartAndRefreshes() throws Exception {
        // As a plain user, Cy owns g1, so the header shows Cy's profile name and the list holds ME
        // and Bob.
        Activity home = openMembers("user");
        assertTrue(at(home, R.id.group_chat_layout) instanceof Group_member_F);
        assertEquals("Cy Fox", text(home, R.id.owner_name));
        assertEquals(2, list(home).getAdapter().getItemCount());
        assertEquals("Bob Ray", ((TextView) row(list(home), 1).findViewById(R.id.name)).getText().toString());

        // Dee has no Users profile; after the refresh she is the third cell, labelled with the
        // name stored on the group.
        put("Groups/g1/members/9990000004", "{'role':'user','user_id':'9990000004','user_name':'Dee'}");
        SwipeRefreshLayout swipe = at(home, R.id.group_chat_layout).getView().findViewById(R.id.swipe_layout);
        // The refresh listener is a private field, so it is read by reflection and called
        // directly. Switching refreshing on first lets the last check prove the screen turns it
        // off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
        assertEquals(3, list(home).getAdapter().getItemCount());
        assertEquals("Dee", ((TextView) row(list(home), 2).findViewById(R.id.name)).getText().toString());
        assertTrue(!swipe.isRefreshing());
    }

    @Test
    public void ownerTappedBeforeMembersArriveOpensNothing() throws Exception {
        // Reopening without idle puts a fresh members fragment on screen before its data loads;
        // the owner tap at that point must not break the screen.
        Activity home = openMembers("user");
        home.onBackPressed();
        idle();
        home.findViewById(R.id.group_detail_layout).performClick();
        ((FragmentActivity) home).getSupportFragmentManager().executePendingTransactions();
        click(home.findViewById(R.id.owner_layout));
        assertEquals("Cy Fox", text(home, R.id.owner_name));
    }

    @Test
    public void cellReusedForMemberWithoutProfileDropsThePicture() throws Exception {
        // Dee adds a third position with no profile, and Bob then gets PICTURE in the per-user map
        // the cells read.
        Activity home = openMembers("user");
        put("Groups/g1/members/9990000004", "{'role':'user','user_id':'9990000004','user_name':'Dee'}");
        Group_member_F members = (Group_member_F) at(home, R.id.group_chat_layout);
        members.getGroup_mebers();
        idle();
        members.userdata_map.get(BOB).put("user_pic", PICTURE);
        RecyclerView.Adapter adapter = list(home).getAdapter();
        // One cell is bound to Bob (position 1) and then reused for Dee (position 2); the image
        // must fall back to the placeholder rather than keep Bob's picture.
        RecyclerView.ViewHolder cell = adapter.onCreateViewHolder(list(home), 0);
        adapter.onBindViewHolder(cell, 1);
        adapter.onBindViewHolder(cell, 2);
        settle();
        assertEquals(R.drawable.image_placeholder,
                shadowOf(((ImageView) cell.itemView.findViewById(R.id.imageview)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachRoleGetsItsDialog() throws Exception {
        // Index order is rank: user (0) gets only Message, admin (1) adds Remove, and owner (2)
        // adds Make owner and Make admin. Each pass reseeds the data and reopens home.
        String[] roles = {"user", "admin", "owner"};
        for (int i = 0; i < roles.length; i++) {
            Dialog dialog = tapBob(openMembers(roles[i]));
            assertEquals("Bob Ray", ((TextView) dialog.findViewById(R.id.username)).getText().toString());
            assertNotNull(dialog.findViewById(R.id.message_btn));
            assertEquals(i > 0, dialog.findViewById(R.id.remove_user_btn) != null);
            assertEquals(i > 1, dialog.findViewById(R.id.makeowner_btn) != null);
            assertEquals(i > 1, dialog.findViewById(R.id.makeadmin_btn) != null);
        }
    }

    @Test
    public void ownerMakesAdminThenOwner() throws Exception {
        Activity home = openMembers("owner");
        click(tapBob(home).findViewById(R.id.makeadmin_btn));
        assertEquals("admin", get("Groups/g1/members/" + BOB + "/role"));
        click(tapBob(home).findViewById(R.id.makeowner_btn));
        // Making Bob owner demotes ME to admin and moves Bob into the owner header.
        assertEquals("owner", get("Groups/g1/members/" + BOB + "/role"));
        assertEquals("admin", get("Groups/g1/members/" + ME + "/role"));
        assertEquals("Bob Ray", text(home, R.id.owner_name));
    }

    @Test
    public void messageOpensChatWithThatMember() throws Exception {
        Activity home = openMembers("user");
        click(tapBob(home).findViewById(R.id.message_btn));
        // The chat opens in Group_members_layout, addressed by Bob's user_id.
        Fragment chat = at(home, R.id.Group_members_layout);
        assertTrue(chat instanceof Chat_Activity);
        assertEquals(BOB, chat.getArguments().getString("user_id"));
    }

    @Test
    public void removeBlocksWithAlertOnceOnly() throws Exception {
        Activity home = openMembers("admin");
        // As admin, removing Bob blocks Bob and deletes the membership. It also posts one alert,
        // keyed by its own chat_id, sent by ME and naming Bob, and the list drops to one cell.
        click(tapBob(home).findViewById(R.id.remove_user_btn));
        idle();
        assertEquals(true, get("Block/g1/" + BOB));
        assertNull(get("Groups/g1/members/" + BOB));
        Map<?, ?> chats = (Map<?, ?>) get("Groupchat/g1");
        assertEquals(1, chats.size());
        Map<?, ?> alert = (Map<?, ?>) chats.values().iterator().next();
        assertEquals(chats.keySet().iterator().next(), alert.get("chat_id"));
        assertEquals("alert", alert.get("type"));
        assertEquals(ME, alert.get("user_id"));
        assertEquals(BOB, alert.get("blocked_id"));
        assertTrue(((String) alert.get("timestamp")).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, list(home).getAdapter().getItemCount());

        // Reseeding leaves the Block entry from above in place, so the owner's removal only shows
        // the toast: there is still one alert and Bob stays a member.
        home = openMembers("owner");
        click(tapBob(home).findViewById(R.id.remove_user_btn));
        assertEquals("Bob Ray is Already Blocked", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) get("Groupchat/g1")).size());
        assertNotNull(get("Groups/g1/members/" + BOB));
    }

    @Test
    public void addButtonForOwnerAndAdminOpensContactsToAdd() throws Exception {
        // The add button is hidden for a plain user and shown for admin and owner; as owner it
        // opens contacts in add-member mode for g1.
        assertEquals(View.GONE, openMembers("user").findViewById(R.id.addfab_btn).getVisibility());
        assertEquals(View.VISIBLE, openMembers("admin").findViewById(R.id.addfab_btn).getVisibility());
        Activity home = openMembers("owner");
        click(home, R.id.addfab_btn);
        Fragment contacts = at(home, R.id.Group_members_layout);
        assertTrue(contacts instanceof Contacts_F);
        assertTrue(contacts.getArguments().getBoolean("isforaddmember"));
        assertEquals("g1", contacts.getArguments().getString("groupid"));
    }
}
