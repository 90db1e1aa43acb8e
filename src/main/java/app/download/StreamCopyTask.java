/*
 * Copies the input stream passed to a(...) into the output stream opened by
 * MediaStoreSaveListener, in 4096-byte chunks, then closes the output; once copying starts, a
 * finally block closes the input.
 */
package app.download;

import c.c.d.g0.i0;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import m.m.c.g;

public final class StreamCopyTask implements i0.b {
    public final MediaStoreSaveListener saveListener;
    public final OutputStream output;

    @Override
    public final void a(i0.d taskSnapshot, InputStream inputStream) {
        try {
            g.d(taskSnapshot, "taskSnapshot");
            g.d(inputStream, "inputStream");
            JobItemFirestoreAdapter jobItemFirestoreAdapter = saveListener.activity;
            OutputStream outputStream = output;
            // A null saveListener.activity makes throw null raise NullPointerException before
            // anything is copied or closed.
            if (jobItemFirestoreAdapter == null) {
                throw null;
            }
            try {
                try {
                    byte[] buffer = new byte[4096];
                    while (true) {
                        // read may return fewer bytes than the buffer holds, so only the bytes
                        // read are written; for example, 10000 bytes may arrive as 4096, 4096 and
                        // 1808, then -1.
                        int read = inputStream.read(buffer);
                        if (-1 == read) {
                            break;
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                } catch (Throwable copyError) {
                    // closes the output stream while keeping the copy error as the one thrown
                    c.c.d.g0.l0.d.i(outputStream, copyError);
                    throw copyError;
                }
                c.c.d.g0.l0.d.i(outputStream, null);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                throw ioException;
            } finally {
                inputStream.close();
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public StreamCopyTask(MediaStoreSaveListener mediaStoreSaveListener, OutputStream outputStream) {
        this.saveListener = mediaStoreSaveListener;
        this.output = outputStream;
    }

    /**
     * Rethrows without wrapping; the erased cast lets checked exceptions escape a(...).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
