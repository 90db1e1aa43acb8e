// Stand-in for Firebase Storage's entry point: objects are files under the folder named by the system property dfstudio.storage.dir (default target/storage).
package com.google.firebase.storage;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseStorage {
    public static final String DIR_PROPERTY = "dfstudio.storage.dir";
    static final String BUCKET = "dfstudio-stand-in.appspot.com";
    private static FirebaseStorage instance;

    final File root;
    final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "storage-stand-in");
        t.setDaemon(true);
        return t;
    });

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        // Firebase talks to the app's bucket; this stub maps every object path to a file under
        // this local folder instead.
        if (instance == null) instance = new FirebaseStorage(new File(System.getProperty(DIR_PROPERTY, "target/storage")));
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
