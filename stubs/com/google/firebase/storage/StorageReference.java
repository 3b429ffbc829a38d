/*
 * Replacement for the Cloud Storage reference: an object path whose bytes live in one local file;
 * its download URL is that file's URL.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        return new StorageReference(storage, path.isEmpty() ? childPath : path + "/" + childPath);
    }

    private File file() {
        try {
            return new File(storage.folder, URLEncoder.encode(path, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the uri's path as a plain file, so content URIs fail here, unlike the real client.
     */
    public UploadTask putFile(Uri uri) {
        try {
            return store(new FileInputStream(uri.getPath()));
        } catch (FileNotFoundException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    public UploadTask putBytes(byte[] bytes) {
        return store(new ByteArrayInputStream(bytes));
    }

    /**
     * Copies synchronously, so the returned task is already complete, unlike real uploads, which
     * run in the background.
     */
    private UploadTask store(InputStream in) {
        storage.folder.mkdirs();
        try (InputStream input = in; OutputStream out = new FileOutputStream(file())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile())
            return Tasks.forException(new FileNotFoundException("No object at " + path));
        return Tasks.forResult(Uri.fromFile(file));
    }
}
