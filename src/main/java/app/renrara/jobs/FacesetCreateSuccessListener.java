/*
 * On success it takes the document reference, passes a new FacesetCreateListener to its a method
 * and stores the result in registration.q, which that listener later reads and removes.
 */
package app.renrara.jobs;

import m.m.c.p;

public final class FacesetCreateSuccessListener<TResult> implements c.c.b.c.m.g {

    public final RenraraFragment fragment;
    public final p registration;

    @Override
    public void a(Object result) {
        c.c.d.y.j_2 documentReference = (c.c.d.y.j_2) result;
        registration.q = documentReference.a(new FacesetCreateListener(this));

    }

    public FacesetCreateSuccessListener(RenraraFragment fragment, p registration) {
        this.fragment = fragment;
        this.registration = registration;
    }
}
