/*
 * Receives the outcome of a cover upload and, when r() is false, reads the failure's message.
 * Modes 0 and 1 behave the same. The same two instances are reused for every cover upload.
 */
package app.download;

import c.c.d.g0.k0;

public final class UploadResultLogger<TResult> implements c.c.b.c.m.e<k0.b> {
    public UploadResultLogger(int mode) {
        this.mode = mode;
    }

    @Override
    public final void a(c.c.b.c.m.j_2<k0.b> task) {
        switch (mode) {
            case 0:
                if (!task.r()) {
                    Exception exception = task.m();
                    if (exception != null) {
                        exception.getMessage();
                    }
                }
                break;
            case 1:
                if (!task.r()) {
                    Exception exception = task.m();
                    if (exception != null) {
                        exception.getMessage();
                    }
                }
                break;
            default:
                // Any mode other than 0 or 1 throws NullPointerException when a result arrives,
                // not at construction.
                throw null;
        }
    }

    public final int mode;

    public static final UploadResultLogger ZERO_MODE = new UploadResultLogger(0);
    public static final UploadResultLogger ONE_MODE = new UploadResultLogger(1);
}
