/*
 * Replacement for the Cloud Storage client, which no registry serves. Each object's bytes are kept
 * in one file of a local folder, so a path can be an object and a prefix of others at once.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final File folder = new File(System.getProperty("java.io.tmpdir"), "storage-replacement");

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null)
            instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
