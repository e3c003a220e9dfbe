package com.ixririx.groupy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.ixririx.groupy.JavaClasses.Variables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (README): the app under Robolectric, its host here, signed in as the user in
 * -Duser_id, -Dfirstname, -Dlastname, -Dprofilepic, with the database loaded from the JSON file in
 * -Ddata if given; the screen is saved as a PNG to -Dscreen. Not run by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(Variables.shared_pref_name, 0).edit()
                .putString(Variables.user_id, System.getProperty("user_id", "9990000001"))
                .putString(Variables.firstname, System.getProperty("firstname", ""))
                .putString(Variables.lastname, System.getProperty("lastname", ""))
                .putString(Variables.profilepic, System.getProperty("profilepic", "file:///none.png"))
                .commit();
        String data = System.getProperty("data");
        if (data != null) {
            String json = new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8);
            FirebaseDatabase.getInstance().getReference().setValue(new Gson().fromJson(json, Object.class));
        }
        Activity home = AppRun.start(null);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            AppRun.idle();
        }
        View screen = home.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen to " + System.getProperty("screen", "target/screen.png"));
    }
}
