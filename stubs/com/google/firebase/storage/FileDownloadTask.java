// Stand-in for Firebase Storage's FileDownloadTask: copies the object's file to a local file or Uri, reporting progress.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(Exception error, long bytesTransferred, long totalByteCount) {
            super(error);
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    private final Callable<OutputStream> destination;
    private volatile long total = -1;
    private volatile long transferred;

    FileDownloadTask(StorageReference reference, File destination) {
        this(reference, () -> new FileOutputStream(destination));
    }

    FileDownloadTask(StorageReference reference, Callable<OutputStream> destination) {
        super(reference);
        this.destination = destination;
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot(null, transferred, total);
    }

    @Override
    void transfer() throws Exception {
        // Reads the local file at the reference's path, where Firebase downloads over the network;
        // a missing file fails with object-not-found, as in Firebase.
        File source = reference.file();
        if (!source.isFile()) throw StorageException.notFound();
        total = source.length();
        try (InputStream in = new FileInputStream(source); OutputStream out = destination.call()) {
            copy(in, out, n -> {
                transferred += n;
                progress();
            });
        }
    }
}
