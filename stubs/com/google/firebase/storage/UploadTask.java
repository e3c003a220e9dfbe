// Stand-in for Firebase Storage's UploadTask: here only the holder of TaskSnapshot, the result of
// the Task that StorageReference.putBytes returns; it carries the stored file's Uri.
package com.google.firebase.storage;

import android.net.Uri;

public class UploadTask {

    private UploadTask() {
    }

    /** The result of a finished upload. */
    public static class TaskSnapshot {

        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        /** A file: Uri of the stored bytes. */
        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
