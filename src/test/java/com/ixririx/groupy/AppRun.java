package com.ixririx.groupy;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.ixririx.groupy.JavaClasses.Variables;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: a fresh database, what sign-in leaves for ME (prefs and Users/ME), and the app started the
 * way the manifest starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    public static final String ME = "9990000001";
    public static ActivityController<? extends Activity> started;

    @Before
    public void freshApp() throws Exception {
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A fresh Picasso too: loads left over from the test before would reach its Stats thread
        // after the clock is reset, out of order, and Picasso 2.5.2 then divides by zero there.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        Variables.is_profile_change = false;
        signIn(ME, "Ann", "Lee");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PHONES.clear();
        Robolectric.setupContentProvider(Phones.class, ContactsContract.AUTHORITY);
    }

    /** The phone's contacts (the host's part): name, number, photo uri. */
    public static final List<Object[]> PHONES = new ArrayList<>();

    public static class Phones extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.PHOTO_URI});
            for (Object[] phone : PHONES) {
                cursor.addRow(phone);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public static void signIn(String id, String first, String last) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Variables.shared_pref_name, 0).edit()
                .putString(Variables.user_id, id)
                .putString(Variables.firstname, first)
                .putString(Variables.lastname, last)
                .putString(Variables.profilepic, "file:///pics/" + id + ".png")
                .putString(Variables.device_token, "token-" + id)
                .commit();
        put("Users/" + id, "{'user_id':'" + id + "','user_name':'" + first + " " + last + "','user_pic':'file:///pics/" + id + ".png'}");
    }

    /** Writes a JSON value (single quotes allowed) at a database path. */
    public static void put(String path, String json) {
        ref(path).setValue(new Gson().fromJson(json.replace('\'', '"'), Object.class));
        idle();
    }

    /** The value at a database path, as plain maps, strings, booleans and numbers. */
    public static Object get(String path) {
        final Object[] value = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    public static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** Starts the manifest's launcher activity, with the given extras, and lets it settle. */
    public static Activity start(Intent extras) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        started = Robolectric.buildActivity(launcher, launch).setup();
        idle();
        return started.get();
    }

    /** Answers the picture picker that the screen started with a small image of this colour. */
    public static void answerPicker(Activity activity, int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    /** A picture that loads: one of the app's own images. */
    public static final String PICTURE = "android.resource://com.ixririx.groupy/" + R.drawable.green_tick;

    /** Gives the pictures being loaded time to arrive. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Runs what is posted to the main thread, frames included. */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** The fragment on top of the home screen's container. */
    public static Fragment top(Activity activity) {
        return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.drawer_layout);
    }

    /** The shown fragment of that screen, in whichever container it was placed. */
    public static Fragment shown(Activity activity, Class<?> screen) {
        for (Fragment fragment : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (screen.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError(screen + " is not shown");
    }

    public static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** Row i of a list, laid out. */
    public static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }
}
