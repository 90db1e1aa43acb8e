// Stand-in for Firebase Storage's UploadTask: writes the bytes to the object's file, reporting progress.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.Callable;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        private final long bytesTransferred;
        private final long totalByteCount;
        private final StorageMetadata metadata;

        TaskSnapshot(Exception error, long bytesTransferred, long totalByteCount, StorageMetadata metadata) {
            super(error);
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.metadata = metadata;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        /** -1 while a stream of unknown length is still being read. */
        public long getTotalByteCount() {
            return totalByteCount;
        }

        /** The uploaded object's metadata, once the upload has finished. */
        public StorageMetadata getMetadata() {
            return metadata;
        }
    }

    private final Callable<InputStream> open;
    private volatile long total;
    private volatile long transferred;
    private volatile StorageMetadata metadata;

    UploadTask(StorageReference reference, Callable<InputStream> open, long total) {
        super(reference);
        this.open = open;
        this.total = total;
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot(null, transferred, total, metadata);
    }

    @Override
    void transfer() throws Exception {
        // Unlike Firebase, which uploads the bytes to Cloud Storage, this stub writes them to a
        // local file under a temporary name and then moves that file into place.
        File target = reference.file();
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("Could not create " + dir);
        File part = new File(dir, StorageReference.PARTIAL + UUID.randomUUID());
        try (InputStream in = open.call(); OutputStream out = new FileOutputStream(part)) {
            copy(in, out, n -> {
                transferred += n;
                progress();
            });
        } catch (Exception e) {
            part.delete();
            throw e;
        }
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (total < 0) total = transferred;
        metadata = reference.readMetadata();
    }
}
