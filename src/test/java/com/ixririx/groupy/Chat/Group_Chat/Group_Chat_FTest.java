/*
 * Drives the group chat the way a user reaches it: home starts, the g1 tile is tapped, and the
 * fragment on top is read back together with the database paths it writes. The @Before seeds two
 * online users and group g1, owned by ME, and the msg helper adds chat rows with known ids and
 * timestamps. Tests reach into the fragment's fields (view, chat_arraylist, lodding_view) to check
 * paging and the spinner. Screens opened from the chat are looked up in its own group_chat_layout
 * container, not in the home container.
 */
package com.ixririx.groupy.Chat.Group_Chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixririx.groupy.AppRun;
import com.ixririx.groupy.Chat.User_To_User_Chat.Chat_Activity;
import com.ixririx.groupy.Group_Members.Group_member_F;
import com.ixririx.groupy.R;
import com.ixririx.groupy.See_image_F;
import com.vanniktech.emoji.EmojiPopup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class Group_Chat_FTest extends AppRun {

    /**
     * B is the other member of g1. OLD is a fixed past time in the "dd-MM-yyyy HH:mm:ss" form that
     * the chat rows store.
     */
    static final String B = "9990000002", OLD = "01-01-2020 10:15:00";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Activity a;
    Group_Chat_F f;
    RecyclerView list;

    @Before
    public void group() {
        // ME's record lists g1 under groups, so g1 is the tile at row 0 that open() taps.
        put("Users/" + ME, "{'user_id':'" + ME + "','user_name':'Ann Lee','user_pic':'p','online':true,'groups':{'g1':true}}");
        put("Users/" + B, "{'user_id':'" + B + "','user_name':'Bob Ray','user_pic':'p','online':true,'token':'tok-b'}");
        put("Groups/g1", "{'id':'g1','Name':'Study Room','picture':'file:///g1.png','topic':'x','members':{'"
                + ME + "':{'role':'owner','user_id':'" + ME + "'},'" + B + "':{'role':'user','user_id':'" + B + "'}}}");
    }

    /**
     * The same pattern the rows' timestamps use, so times made here parse the way real rows do.
     */
    static final SimpleDateFormat AT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * For example ago(86400000) is the current clock time one day earlier, written in the AT form.
     */
    static String ago(long ms) {
        return AT.format(new Date(System.currentTimeMillis() - ms));
    }

    static void msg(String id, String user, String type, String time) {
        put("Groupchat/g1/" + id, "{'chat_id':'" + id + "','user_id':'" + user + "','group_id':'g1','type':'" + type
                + "','message':'t" + id + "','pic_url':'file:///" + id + ".png','blocked_id':'" + B + "','timestamp':'" + time + "'}");
    }

    /** Opens the group chat from its home tile. */
    void open() throws Exception {
        // top(a) reads the home container after the tap, which is where the group chat is placed.
        a = start(null);
        click(row((RecyclerView) a.findViewById(R.id.grouplist), 0));
        f = (Group_Chat_F) top(a);
        list = f.view.findViewById(R.id.chat_list);
    }

    View v(int id) {
        return f.view.findViewById(id);
    }

    Fragment over() {
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.group_chat_layout);
    }

    /**
     * For rows stored under push keys the test can't know: it asserts that there is exactly one
     * child and returns it.
     */
    static Map<?, ?> only(String path) {
        Map<?, ?> all = (Map<?, ?>) get(path);
        assertEquals(1, all.size());
        return (Map<?, ?>) all.values().iterator().next();
    }

    @Test
    public void headerShowsGroupAndOpensMembers() throws Exception {
        open();
        assertEquals("Study Room", text(f.view, R.id.group_name));
        assertEquals("1 Members", text(f.view, R.id.members));
        click(v(R.id.group_image));
        assertTrue(over() instanceof Group_member_F);
        assertEquals("g1", over().getArguments().getString("group_id"));
    }

    @Test
    public void showsEachKindOfRow() throws Exception {
        // The timestamps rise from row a to row d, so rows 0 to 3 below appear in that order.
        msg("a", ME, "message", OLD);
        // One like from B, which row 0 shows as like_no "1".
        put("Groupchat/g1/a/likes/" + B, "{'userpic':'p'}");
        msg("b", B, "picture", "01-01-2020 11:15:00");
        msg("c", ME, "alert", "01-01-2020 11:40:00");
        msg("d", B, "delete", "01-01-2020 11:50:00");
        open();
        View r = row(list, 0);
        assertEquals("ta", text(r, R.id.message));
        assertEquals("1", text(r, R.id.like_no));
        // A date that is neither today nor yesterday is shown as "MMM-dd-yyyy hh:mm a". For
        // example 01-01-2020 10:15:00 becomes "Jan-01-2020 10:15 AM".
        assertEquals("Jan-01-2020 10:15 AM", text(r, R.id.datetxt));
        // ME's own row hides the online dot. B's row on the next lines shows it green because B is
        // seeded with online true.
        assertEquals(View.GONE, r.findViewById(R.id.online_image).getVisibility());
        r = row(list, 1);
        assertEquals("Bob Ray", text(r, R.id.username));
        assertEquals("Jan-01-2020 11:15 AM", text(r, R.id.datetxt));
        assertEquals(View.VISIBLE, r.findViewById(R.id.datetxt).getVisibility());
        assertEquals(a.getColor(R.color.green), ((ColorDrawable) ((ImageView) r.findViewById(R.id.online_image)).getDrawable()).getColor());
        r = row(list, 2);
        // An alert row names the blocked_id user and hides its date.
        assertEquals("You have block the Bob Ray", text(r, R.id.message));
        assertEquals(View.GONE, r.findViewById(R.id.datetxt).getVisibility());
        assertEquals("Bob Ray have delete this message", text(row(list, 3), R.id.message));
    }

    @Test
    public void windowOf25OlderPagesOnDragAndEmptyText() throws Exception {
        // Fifty rows, m10 to m59. Their ids all have the same width, so key order matches number
        // order.
        for (int i = 10; i < 60; i++) {
            msg("m" + i, B, "message", OLD);
        }
        open();
        assertEquals(View.GONE, v(R.id.no_message_text).getVisibility());
        // Only the newest 25 load at first, so m35 to m59, starting at m35.
        assertEquals(25, f.chat_arraylist.size());
        assertEquals("m35", f.chat_arraylist.get(0).getChat_id());
        long t = SystemClock.uptimeMillis();
        // A finger held down and dragged 2800 px downward in 100 px steps, ended by CANCEL. This
        // pulls the list to its top, which asks for older rows.
        for (int i = 0; i < 30; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 29 ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_MOVE, 100, 100 + i * 100, 0));
        }
        idle();
        assertEquals(44, f.chat_arraylist.size());
        // After the drag the list starts at m16, and position 20 holds m36. So the older rows were
        // put in front, in order and without gaps.
        assertEquals("m16", f.chat_arraylist.get(0).getChat_id());
        assertEquals("m36", f.chat_arraylist.get(20).getChat_id());
        // Removing every row must bring back the empty-list text, so the listener also reacts to
        // removals.
        ref("Groupchat/g1").removeValue();
        idle();
        assertEquals(View.VISIBLE, v(R.id.no_message_text).getVisibility());
    }

    @Test
    public void sendsTextAndUpdatesMyInbox() throws Exception {
        open();
        // An empty field sends nothing: no Groupchat node is made.
        click(v(R.id.add_btn));
        assertNull(get("Groupchat/g1"));
        ((TextView) v(R.id.message_field)).setText("hello");
        click(v(R.id.add_btn));
        Map<?, ?> chat = only("Groupchat/g1");
        assertEquals("message", chat.get("type"));
        assertEquals("hello", chat.get("message"));
        // The inbox entry copies the chat's own timestamp, so both writes carry the same time.
        assertEquals("{id=g1, message=hello, name=Study Room, pic=file:///g1.png, timestamp=" + chat.get("timestamp")
                + ", type=group}", get("inbox/" + ME + "/g1").toString());
        assertEquals("", text(f.view, R.id.message_field));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** The soft keyboard, which Robolectric never shows: it covers the bottom 300 px of the window. */
    @Implements(className = "com.android.internal.policy.DecorView", isInAndroidSdk = false)
    public static class KeyboardUp extends ShadowViewGroup {
        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect frame) {
            super.getWindowVisibleDisplayFrame(frame);
            frame.bottom -= 300;
        }
    }

    @Test
    @Config(shadows = KeyboardUp.class)
    public void smileyButtonTogglesEmojiPopup() throws Exception {
        open();
        Object onClick = shadowOf(v(R.id.smily_btn)).getOnClickListener();
        // The smiley click listener holds the popup in the captured field val$emojiPopup. Reading
        // that field gives the instance whose state is checked.
        Field field = onClick.getClass().getDeclaredField("val$emojiPopup");
        field.setAccessible(true);
        EmojiPopup popup = (EmojiPopup) field.get(onClick);
        click(v(R.id.smily_btn));
        assertTrue(popup.isShowing());
        click(v(R.id.smily_btn));
        assertFalse(popup.isShowing());
    }

    @Test
    public void attachesPickedImage() throws Exception {
        // This property moves picture storage to a temp folder. A sent picture lands there as
        // images/<chat_id>.jpg, and pic_url is that file's URI.
        System.setProperty("groupy.storage.dir", tmp.getRoot().getPath());
        open();
        click(v(R.id.attach_image));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/1");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        Map<?, ?> chat = only("Groupchat/g1");
        assertEquals("picture", chat.get("type"));
        File file = new File(tmp.getRoot(), "images/" + chat.get("chat_id") + ".jpg");
        assertEquals(Uri.fromFile(file).toString(), chat.get("pic_url"));
        // The stored JPEG keeps the picked width of 40 px.
        assertEquals(40, BitmapFactory.decodeFile(file.getPath()).getWidth());
        assertEquals("Send an image", get("inbox/" + ME + "/g1/message"));

        // A picture that can't be opened sends nothing; a failed upload closes the spinner.
        click(v(R.id.attach_image));
        // Answers the picker with a file that does not exist. No row is written, as the count of
        // one row checks at the end.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(tmp.getRoot(), "gone.png"))));
        // The storage dir now names a plain file, so nothing can be made under it, and this upload
        // fails.
        System.setProperty("groupy.storage.dir", tmp.newFile().getPath());
        click(v(R.id.attach_image));
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // The failed upload must still close the spinner.
        assertFalse(f.lodding_view.isShowing());
        assertEquals(1, ((Map<?, ?>) get("Groupchat/g1")).size());
        // Clears the property so later tests store pictures in the default place.
        System.clearProperty("groupy.storage.dir");
    }

    @Test
    public void pictureOpensFullSizeAndAvatarOpensUserChat() throws Exception {
        msg("p", B, "picture", OLD);
        open();
        // Tapping a picture opens See_image_F with the whole row as its "item" argument.
        click(row(list, 0).findViewById(R.id.image));
        assertEquals("p", ((Group_Chat_GetSet) ((See_image_F) over()).getArguments().getSerializable("item")).getChat_id());
        a.onBackPressed();
        idle();
        // Tapping the avatar opens a dialog with the author's name. Its message button then opens
        // Chat_Activity for that user.
        click(row(list, 0).findViewById(R.id.userimage));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bob Ray", text(dialog.findViewById(android.R.id.content), R.id.username));
        click(dialog.findViewById(R.id.message_btn));
        assertEquals(B, ((Chat_Activity) over()).getArguments().getString("user_id"));
    }

    @Test
    public void likeIsWrittenOnceAndNotifiesOnlyAnotherAuthor() throws Exception {
        msg("a", B, "message", OLD);
        msg("b", ME, "message", OLD);
        open();
        // Liking B's row twice writes one like. Liking ME's own row writes a like but no
        // notification, so notifications/ME holds exactly one entry.
        click(row(list, 0).findViewById(R.id.like_btn));
        click(row(list, 0).findViewById(R.id.like_btn));
        click(row(list, 1).findViewById(R.id.like_btn));
        assertEquals("{group_id=g1, message=Like your Comment 'ta' in Study Room group, name=Ann Lee, picture=file:///pics/"
                + ME + ".png, receiverid=" + B + ", token=tok-b}", only("notifications/" + ME).toString());
        // The like stores the liker's picture taken from the prefs that signIn filled.
        assertEquals("file:///pics/" + ME + ".png", get("Groupchat/g1/a/likes/" + ME + "/userpic"));
        assertNotNull(get("Groupchat/g1/b/likes/" + ME));
        assertEquals("1", text(row(list, 0), R.id.like_no));
    }

    @Test
    public void deleteOfferedOnlyForMyMessageOfToday() throws Exception {
        // One timestamp is shared by rows a and c, so both count as today.
        String now = ago(0);
        msg("a", B, "message", now);
        msg("b", ME, "message", ago(86400000));
        msg("c", ME, "message", now);
        open();
        // Long presses on B's row and on ME's row from yesterday must not open the options dialog.
        row(list, 0).findViewById(R.id.upperlayout).performLongClick();
        row(list, 1).findViewById(R.id.upperlayout).performLongClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        row(list, 2).findViewById(R.id.upperlayout).performLongClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Delete this message", options.getAdapter().getItem(0));
        options.performItemClick(null, 0, 0);
        idle();
        // The deleted row is rewritten as type delete and keeps only its ids and timestamp. The
        // message text is gone.
        assertEquals("{chat_id=c, group_id=g1, timestamp=" + now + ", type=delete, user_id=" + ME + "}",
                get("Groupchat/g1/c").toString());
        assertEquals("You  have delete this message", text(row(list, 2), R.id.message));
    }

    @Test
    public void dateHeaderSaysTodayYesterdayOrFullDate() {
        // The adapter is built with empty data just to call ChangeDate, which needs no rows.
        Group_Chat_Adapter adapter = new Group_Chat_Adapter(RuntimeEnvironment.getApplication(), ME,
                new ArrayList<Group_Chat_GetSet>(), new HashMap<String, Map>(), null);
        Date now = new Date();
        assertEquals("Today " + new SimpleDateFormat("hh:mm a").format(now), adapter.ChangeDate(AT.format(now)));
        // On the 1st, yesterday is in another month: the code means the full date then.
        assertEquals(!AT.format(now).startsWith("01"), adapter.ChangeDate(ago(86400000)).startsWith("Yesterday"));
        // A date far in the past uses the full form "MMM-dd-yyyy hh:mm a".
        assertEquals("Mar-05-2019 12:30 PM", adapter.ChangeDate("05-03-2019 12:30:00"));
    }
}
