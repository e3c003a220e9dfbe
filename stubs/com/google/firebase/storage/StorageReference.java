// Stand-in for Firebase Storage's StorageReference: a path under the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageReference {

    private final String path;   // '/'-separated, "" for the root

    StorageReference(String path) {
        this.path = path;
    }

    /** The reference at a relative path, which may hold '/'. */
    public StorageReference child(String relative) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : relative.split("/")) {
            if (!part.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(part);
            }
        }
        return new StorageReference(joined.toString());
    }

    /** Writes the bytes to the file at this path at once; the task succeeds later on the main thread. */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        final TaskCompletionSource<UploadTask.TaskSnapshot> upload = new TaskCompletionSource<>();
        UploadTask.TaskSnapshot snapshot = null;
        Exception failure = null;
        try {
            if (path.isEmpty()) {
                throw new IOException("Cannot upload to the storage root");
            }
            File file = new File(FirebaseStorage.directory(), path);
            File folder = file.getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            snapshot = new UploadTask.TaskSnapshot(Uri.fromFile(file));
        } catch (IOException e) {
            failure = e;
        }
        final UploadTask.TaskSnapshot result = snapshot;
        final Exception error = failure;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                upload.setException(error);
            } else {
                upload.setResult(result);
            }
        });
        return upload.getTask();
    }
}
