// Stand-in for Firebase Storage's FirebaseStorage: files are kept under a local folder, the
// system property "groupy.storage.dir" (java.io.tmpdir by default).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Read on each upload, so the setting may change while the app runs. */
    static File directory() {
        return new File(System.getProperty("groupy.storage.dir", System.getProperty("java.io.tmpdir")));
    }
}
