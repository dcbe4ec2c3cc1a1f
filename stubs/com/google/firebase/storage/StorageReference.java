/*
 * Stand-in for Firebase Storage's reference: a file in the stand-in's local folder.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /**
     * The file's URI when it exists, else a failed task.
     */
    public Task<Uri> getDownloadUrl() {
        if (file.isFile()) {
            // Completes at once with a file: URI, where Firebase gives an https link.
            return Tasks.forResult(Uri.fromFile(file.getAbsoluteFile()));
        }
        return Tasks.forException(new FileNotFoundException("Object does not exist: " + file));
    }
}
