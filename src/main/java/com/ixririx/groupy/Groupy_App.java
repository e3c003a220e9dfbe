package com.ixririx.groupy;

import android.app.Application;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.one.EmojiOneProvider;

/**
 * Installs the emoji provider before any EmojiEditText is inflated.
 */
public class Groupy_App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        EmojiManager.install(new EmojiOneProvider());
    }
}
