// Stand-in for Firebase Storage's StreamDownloadTask: hands the object's bytes as a stream, to a StreamProcessor on a background thread or to the success snapshot.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {
    public interface StreamProcessor {
        void doInBackground(TaskSnapshot state, InputStream stream) throws IOException;
    }

    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        private final long bytesTransferred;
        private final long totalByteCount;
        private final InputStream stream;

        TaskSnapshot(Exception error, long bytesTransferred, long totalByteCount, InputStream stream) {
            super(error);
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.stream = stream;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public InputStream getStream() {
            return stream;
        }
    }

    private final StreamProcessor processor;
    private volatile long total = -1;
    private volatile long transferred;
    private volatile InputStream stream;

    StreamDownloadTask(StorageReference reference, StreamProcessor processor) {
        super(reference);
        this.processor = processor;
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot(null, transferred, total, stream);
    }

    @Override
    void transfer() throws Exception {
        // Unlike Firebase, which downloads the object over the network, this stub reads it from a
        // local file, and a missing file fails the task as not found.
        File source = reference.file();
        if (!source.isFile()) throw StorageException.notFound();
        total = source.length();
        stream = new FilterInputStream(new FileInputStream(source)) {
            private long sinceProgress;

            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) counted(1);
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                int n = super.read(buf, off, len);
                if (n > 0) counted(n);
                return n;
            }

            private void counted(int n) {
                transferred += n;
                sinceProgress += n;
                if (sinceProgress >= CHUNK || transferred == total) {
                    sinceProgress = 0;
                    progress();
                }
            }
        };
        if (processor != null) {
            try (InputStream in = stream) {
                processor.doInBackground(snapshot(), in);
            }
        }
    }
}
