/*
 * Covers the home screen that lists the signed-in user's groups: the two-column grid and its empty
 * state, pull-to-refresh, search, opening a group, the drawer with its header and menu items,
 * online presence and launch intents. Before each test, ME owns g1, which has one other member,
 * and is a plain member of g2. Tests start home, sometimes change data afterwards to check that
 * reloads pick it up, and then read views or stored paths.
 */
package com.ixririx.groupy.MyRooms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixririx.groupy.AppRun;
import com.ixririx.groupy.Chat.Group_Chat.Group_Chat_F;
import com.ixririx.groupy.Chat.User_To_User_Chat.Chat_Activity;
import com.ixririx.groupy.Contacts.Contacts_F;
import com.ixririx.groupy.Create_Group.Create_Group_F;
import com.ixririx.groupy.Inbox.Inbox_F;
import com.ixririx.groupy.JavaClasses.Variables;
import com.ixririx.groupy.R;
import com.ixririx.groupy.Settings.Settings_F;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

public class MyRooms_ActivityTest extends AppRun {

    @Before
    public void myGroups() {
        put("Users/" + ME, "{'user_id':'" + ME + "','user_name':'Ann Lee','user_pic':'file:///p/a.png','groups':{'g1':true,'g2':true}}");
        put("Groups/g1", "{'id':'g1','Name':'Study Room','picture':'file:///p/g1.png','topic':'maths','members':{"
                + "'" + ME + "':{'role':'owner','user_id':'" + ME + "'},'9990000002':{'role':'user','user_id':'9990000002'}}}");
        put("Groups/g2", "{'id':'g2','Name':'Football','picture':'file:///p/g2.png','topic':'sport','members':{"
                + "'" + ME + "':{'role':'user','user_id':'" + ME + "'}}}");
    }

    private static RecyclerView groups(Activity home) {
        return home.findViewById(R.id.grouplist);
    }

    @Test
    public void showsMyGroupsInTwoColumns() throws Exception {
        // g9 is listed under ME's groups but has no Groups entry, so the count stays at 2.
        put("Users/" + ME + "/groups/g9", "true");
        Activity home = start(null);
        assertEquals("you have 2 Groups", ((TextView) home.findViewById(R.id.group_count)).getText().toString());
        assertEquals(2, ((GridLayoutManager) groups(home).getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, home.findViewById(R.id.no_group_layout).getVisibility());
        View study = row(groups(home), 0);
        assertEquals("Study Room", ((TextView) study.findViewById(R.id.name)).getText().toString());
        assertEquals("1 Members", ((TextView) study.findViewById(R.id.members)).getText().toString());
    }

    @Test
    public void noGroupLayoutWhenIHaveNone() throws Exception {
        // Removing the whole groups node shows the empty layout and leaves the adapter with zero
        // items.
        ref("Users/" + ME + "/groups").removeValue();
        Activity home = start(null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_group_layout).getVisibility());
        assertEquals(0, groups(home).getAdapter().getItemCount());
    }

    @Test
    public void pullToRefreshReloadsWithoutDuplicates() throws Exception {
        Activity home = start(null);
        // g3 arrives after start; the refresh must show 3 groups, not 5, so reloading replaces the
        // list instead of appending to it.
        put("Groups/g3", "{'id':'g3','Name':'Chess','picture':'file:///p/g3.png','topic':'games','members':{}}");
        put("Users/" + ME + "/groups/g3", "true");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_layout);
        // The listener is private, so it is read by reflection; refreshing is switched on first so
        // the final check proves the screen clears it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
        assertEquals(3, groups(home).getAdapter().getItemCount());
        assertEquals("you have 3 Groups", ((TextView) home.findViewById(R.id.group_count)).getText().toString());
        assertFalse(swipe.isRefreshing());
    }

    private static void waitForCount(RecyclerView list, int count) throws InterruptedException {
        // Polls at most 100 times, 10 ms apart, running idle each round, then asserts so that a
        // timeout reports the real count.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersByNameAndCancelRestores() throws Exception {
        Activity home = start(null);
        // The search bar starts hidden; stu matches only Study Room, and cancel hides the bar and
        // restores both groups.
        assertEquals(View.GONE, home.findViewById(R.id.search_layout).getVisibility());
        click(home, R.id.search_image_btn);
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_layout).getVisibility());
        ((EditText) home.findViewById(R.id.search_edit)).setText("stu");
        waitForCount(groups(home), 1);
        assertEquals("Study Room", ((TextView) row(groups(home), 0).findViewById(R.id.name)).getText().toString());
        click(home, R.id.cancel_btn);
        waitForCount(groups(home), 2);
        assertEquals(View.GONE, home.findViewById(R.id.search_layout).getVisibility());
        // Android filters on a worker thread (Robolectric on the main one): the shown list
        // changes only when the result is published on the main thread.
        callInstanceMethod(((My_Rooms_Adapter) groups(home).getAdapter()).getFilter(), "performFiltering",
                from(CharSequence.class, "foot"));
        // The count stays 2 even though foot matches only Football.
        assertEquals(2, groups(home).getAdapter().getItemCount());
    }

    @Test
    public void tapOpensGroupChatUnlessBlocked() throws Exception {
        Activity home = start(null);
        // Row 1 is g2, which opens its group chat with group_id g2.
        click(row(groups(home), 1));
        assertTrue(top(home) instanceof Group_Chat_F);
        assertEquals("g2", top(home).getArguments().getString("group_id"));

        home.onBackPressed();
        // Back returns home first; the Block entry for ME in g1 then stops row 0 from opening and
        // shows a toast instead.
        put("Block/g1/" + ME, "true");
        click(row(groups(home), 0));
        assertEquals("You have Blocked From this Group", ShadowToast.getTextOfLatestToast());
        assertFalse(top(home) instanceof Group_Chat_F);
    }

    private static boolean drawerSettles(Activity home) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Draws the whole window into a 1080 by 1920 scratch bitmap ten times, with idle after
        // each, so the drawer's slide runs to its end before its state is read.
        Bitmap scratch = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 10; i++) {
            home.getWindow().getDecorView().draw(new Canvas(scratch));
            idle();
        }
        return drawer.isDrawerOpen(Gravity.START);
    }

    @Test
    public void menuButtonTogglesDrawerWithRefreshedHeader() throws Exception {
        Activity home = start(null);
        TextView name = home.findViewById(R.id.user_name);
        assertEquals("Ann Lee", name.getText().toString());
        click(home, R.id.menu_btn);
        assertTrue(drawerSettles(home));
        click(home, R.id.menu_btn);
        assertFalse(drawerSettles(home));

        // commit writes the preference synchronously, before the next click.
        RuntimeEnvironment.getApplication().getSharedPreferences(Variables.shared_pref_name, 0).edit()
                .putString(Variables.firstname, "Anna").commit();
        // This click opens the drawer again, but the header keeps Ann Lee while is_profile_change
        // is false. Once it is set, the next toggle shows Anna Lee, the new first name with the
        // old last name.
        click(home, R.id.menu_btn);
        assertEquals("Ann Lee", name.getText().toString());
        Variables.is_profile_change = true;
        click(home, R.id.menu_btn);
        assertEquals("Anna Lee", name.getText().toString());
    }

    @Test
    public void drawerRowsAndFabItemsOpenTheirScreens() throws Exception {
        Activity home = start(null);
        // Paired by index: each id opens the screen class at the same position, and both
        // contacts_layout and menu_item1 lead to Contacts_F. Back returns home between taps.
        int[] opens = {R.id.chat_layout, R.id.contacts_layout, R.id.setting_layout, R.id.menu_item1, R.id.menu_item2};
        Class<?>[] screens = {Inbox_F.class, Contacts_F.class, Settings_F.class, Contacts_F.class, Create_Group_F.class};
        for (int i = 0; i < opens.length; i++) {
            click(home, opens[i]);
            assertEquals(screens[i], top(home).getClass());
            home.onBackPressed();
            idle();
        }
    }

    @Test
    public void presenceOnlineOnStartOfflineOnStop() throws Exception {
        start(null);
        // Starting home writes ME's online flag, a token of the form token- plus ME, and the user
        // name.
        Map<?, ?> me = (Map<?, ?>) get("Users/" + ME);
        assertEquals(true, me.get("online"));
        assertEquals("token-" + ME, me.get("token"));
        assertEquals("Ann Lee", me.get("user_name"));
        // started pauses and stops the same activity, after which online is false.
        started.pause().stop();
        idle();
        assertEquals(false, get("Users/" + ME + "/online"));
    }

    @Test
    public void launchIntentOpensTheChatItNames() throws Exception {
        // With a real group_id, the launch opens that group's chat.
        Intent group = new Intent().putExtra("Sender_Id", "9990000002").putExtra("Receiver_Id", ME).putExtra("group_id", "g1");
        Activity home = start(group);
        assertTrue(top(home) instanceof Group_Chat_F);
        assertEquals("g1", top(home).getArguments().getString("group_id"));

        // The string null, rather than a missing extra, routes to a one-to-one chat whose user_id
        // is the Sender_Id.
        Intent user = new Intent().putExtra("Sender_Id", "9990000002").putExtra("Receiver_Id", ME).putExtra("group_id", "null");
        home = start(user);
        assertTrue(top(home) instanceof Chat_Activity);
        assertEquals("9990000002", top(home).getArguments().getString("user_id"));
    }
}
