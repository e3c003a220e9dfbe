/*
 * Tests the screens reached from home and contacts: one-to-one chat, the inbox, group creation and
 * settings. Each test starts home, navigates by clicks, and checks both the visible views and the
 * data stored under Userchat, inbox, Groups and Users. Picture choices are answered with a solid
 * colour, which the settings test reads back from the drawer header.
 */
package com.ixririx.groupy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixririx.groupy.Chat.Group_Chat.Group_Chat_F;
import com.ixririx.groupy.Chat.User_To_User_Chat.Chat_Activity;
import com.ixririx.groupy.Contacts.Contacts_F;
import com.ixririx.groupy.JavaClasses.Variables;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The screens that the home screen and the contacts open: one-to-one chat, inbox, group creation, settings. */
public class OpenedScreensTest extends AppRun {

    private static final String BOB = "9990000002";

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private void bob() {
        // Bob's profile, with no groups.
        put("Users/" + BOB, "{'user_id':'" + BOB + "','user_name':'Bob Ray','user_pic':'file:///p/b.png'}");
    }

    @Test
    public void chatWithAContactSendsAndFillsBothInboxes() throws Exception {
        bob();
        // A phone contact for Bob's id, so the contacts list shows Bob in its first row.
        PHONES.add(new Object[]{"Bob", BOB, null});
        Activity home = start(null);
        click(home, R.id.contacts_layout);
        click(row((RecyclerView) home.findViewById(R.id.usersrecylerview), 0));
        View chat = shown(home, Chat_Activity.class).getView();
        assertEquals("Bob Ray", text(chat, R.id.other_name));

        // Sending with an empty field writes nothing, so Userchat stays absent.
        click(chat.findViewById(R.id.send_btn));
        assertNull(get("Userchat"));
        type(chat, R.id.message_field, "hi Bob");
        click(chat.findViewById(R.id.send_btn));
        // The conversation key joins ME's and Bob's ids with a dash; the one message is taken as
        // its first value.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) get("Userchat/" + ME + "-" + BOB)).values().iterator().next();
        assertEquals("hi Bob", sent.get("message"));
        assertEquals(ME, sent.get("user_id"));
        // Each side's inbox names the other person, and Bob's entry for ME is marked user.
        assertEquals("Bob Ray", get("inbox/" + ME + "/" + BOB + "/name"));
        assertEquals("Ann Lee", get("inbox/" + BOB + "/" + ME + "/name"));
        assertEquals("user", get("inbox/" + BOB + "/" + ME + "/type"));
        assertEquals("hi Bob", text(row((RecyclerView) chat.findViewById(R.id.chat_list), 0), R.id.message));
    }

    @Test
    public void inboxNewestFirstOpensGroupOrUserChat() throws Exception {
        bob();
        put("Groups/g1", "{'id':'g1','Name':'Study Room','picture':'file:///p/g1.png','topic':'t','members':{}}");
        // Bob's entry has the later timestamp, so it comes first and the older group entry second.
        put("inbox/" + ME + "/g1", "{'id':'g1','name':'Study Room','pic':'file:///p/g1.png','message':'old','type':'group','timestamp':'01-02-2026 10:00:00'}");
        put("inbox/" + ME + "/" + BOB, "{'id':'" + BOB + "','name':'Bob Ray','pic':'file:///p/b.png','message':'new','type':'user','timestamp':'03-02-2026 09:00:00'}");
        Activity home = start(null);
        click(home, R.id.chat_layout);
        RecyclerView list = top(home).getView().findViewById(R.id.inbox_list);
        assertEquals("Bob Ray", text(row(list, 0), R.id.inbox_name));
        assertEquals("old", text(row(list, 1), R.id.inbox_message));
        // no_chat_text is hidden once the inbox has entries.
        assertEquals(View.GONE, top(home).getView().findViewById(R.id.no_chat_text).getVisibility());

        // The group row opens group chat. After back, the list is looked up again from the current
        // top fragment, and the user row opens the chat with Bob.
        click(row(list, 1));
        assertTrue(top(home) instanceof Group_Chat_F);
        home.onBackPressed();
        idle();
        click(row((RecyclerView) top(home).getView().findViewById(R.id.inbox_list), 0));
        assertEquals("Bob Ray", text(top(home).getView(), R.id.other_name));
    }

    @Test
    public void createGroupNeedsNameAndPictureThenAddsMembers() throws Exception {
        Activity home = start(null);
        click(home, R.id.menu_item2);
        View create = top(home).getView();
        type(create, R.id.group_name_edit, "Chess");
        // With a name but no picture, creating shows a toast and writes no Groups node.
        click(create.findViewById(R.id.create_btn));
        assertEquals("Select the group picture", ShadowToast.getTextOfLatestToast());
        assertNull(get("Groups"));

        click(create.findViewById(R.id.pick_image_btn));
        answerPicker(home, Color.RED);
        type(create, R.id.group_topic_edit, "games");
        click(create.findViewById(R.id.create_btn));
        // The id is generated, so the single group is read as the first value and its id is reused
        // for the other paths.
        Map<?, ?> group = (Map<?, ?>) ((Map<?, ?>) get("Groups")).values().iterator().next();
        String id = (String) group.get("id");
        assertEquals("Chess", group.get("Name"));
        assertTrue(((String) group.get("picture")).endsWith(".jpg"));
        assertEquals("owner", get("Groups/" + id + "/members/" + ME + "/role"));
        assertEquals(true, get("Users/" + ME + "/groups/" + id));
        // Creation moves to a screen carrying groupid and the isfrom_CreateGroup flag, and its
        // next button leads on with group_id.
        assertEquals(id, top(home).getArguments().getString("groupid"));
        assertTrue(top(home).getArguments().getBoolean("isfrom_CreateGroup"));

        click(top(home).getView().findViewById(R.id.next_btn));
        assertEquals(id, top(home).getArguments().getString("group_id"));
    }

    /**
     * Native graphics gives real pixels, which drawerShows samples.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsSaveNameAndPictureAndRefreshTheDrawer() throws Exception {
        Activity home = start(null);
        click(home, R.id.setting_layout);
        View settings = top(home).getView();
        assertEquals("Ann", text(settings, R.id.first_name_edit));
        // A single space counts as no first name: a toast appears and the stored name stays Ann
        // Lee.
        type(settings, R.id.first_name_edit, " ");
        click(settings.findViewById(R.id.save_btn));
        assertEquals("Enter your first name", ShadowToast.getTextOfLatestToast());
        assertEquals("Ann Lee", get("Users/" + ME + "/user_name"));

        type(settings, R.id.first_name_edit, "Anna");
        type(settings, R.id.last_name_edit, "Moss");
        String first = null;
        // Two rounds with different colours. Each save must store a new picture path under
        // profile/ that differs from the last round's (first starts null) and mirror it in shared
        // preferences. The drawer must then show the new name and colour.
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            click(settings.findViewById(R.id.pick_image_btn));
            answerPicker(home, color);
            click(settings.findViewById(R.id.save_btn));
            assertEquals("Anna Moss", get("Users/" + ME + "/user_name"));
            String pic = (String) get("Users/" + ME + "/user_pic");
            assertTrue(pic.contains("profile/"));
            assertNotEquals(first, pic);
            first = pic;
            assertEquals(pic, RuntimeEnvironment.getApplication().getSharedPreferences(Variables.shared_pref_name, 0)
                    .getString(Variables.profilepic, ""));
            // Goes back home and opens the drawer, then reopens settings and finds its view again
            // for the next round.
            home.onBackPressed();
            click(home, R.id.menu_btn);
            assertEquals("Anna Moss", text(home.getWindow().getDecorView(), R.id.user_name));
            assertTrue(drawerShows(home, color));
            click(home, R.id.setting_layout);
            settings = top(home).getView();
        }
    }

    /** Waits for Picasso to put a picture of this colour in the drawer header. */
    private static boolean drawerShows(Activity home, int color) throws InterruptedException {
        // Polls up to 150 times, 20 ms apart, sampling the centre pixel and summing its red and
        // blue distances from the target, ignoring green; the sum must be under 80. Pure red read
        // against a blue target scores 255 + 255 = 510 and fails, while against a red target it
        // scores 0.
        ImageView image = home.findViewById(R.id.profileimage);
        for (int i = 0; i < 150; i++) {
            if (image.getDrawable() instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
                int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.blue(p) - Color.blue(color)) < 80) {
                    return true;
                }
            }
            Thread.sleep(20);
            idle();
        }
        return false;
    }
}
