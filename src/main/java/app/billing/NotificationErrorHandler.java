/*
 * Failure callback: b reads the exception's message and discards it, so failures passed here go no
 * further.
 */
package app.billing;

import c.c.b.c.m.f;

import m.m.c.g;

public final class NotificationErrorHandler implements f {

    public static final NotificationErrorHandler instance = new NotificationErrorHandler();

    @Override
    public final void b(Exception exc) {
        g.d(exc, "it");
        exc.getMessage();
        g.d("Notifications", "tag");
    }
}
