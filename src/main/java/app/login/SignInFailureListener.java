/*
 * Stateless callback, shared through INSTANCE, that receives the exception from the profilePicUrl
 * update started in SignInCompleteListener.
 */
package app.login;

import m.m.c.g;

public final class SignInFailureListener implements c.c.b.c.m.f {
    public static final SignInFailureListener INSTANCE = new SignInFailureListener();

    @Override
    public final void b(Exception exception) {
        g.d(exception, "it");
        exception.getMessage();
        g.d("Notifications", "tag");
    }
}
