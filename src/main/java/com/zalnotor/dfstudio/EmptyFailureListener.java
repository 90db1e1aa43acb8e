/*
 * Serves as the error callback for the request queued in MainActivity.onCreate.
 */
package com.zalnotor.dfstudio;

import c.b.c.q;
import c.b.c.v;

public final class EmptyFailureListener implements q.a {
    public static final EmptyFailureListener INSTANCE = new EmptyFailureListener();

    // Request errors are ignored
    @Override
    public final void a(v it) {
    }
}
