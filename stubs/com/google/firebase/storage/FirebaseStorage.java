/*
 * Stand-in for Firebase Storage: the bucket is a local folder, named by the system property
 * magicslate.storage (default target/storage).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        // Reads the folder's property anew on every call.
        return new StorageReference(new File(System.getProperty("magicslate.storage", "target/storage")));
    }
}
