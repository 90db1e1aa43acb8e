/*
 * Declaration-only stand-in: a Firestore mutable document, merged by the optimizer into app/tasks/CallbackHolder and app/firestore/FirestoreListener under this name.
 * No job of the app reaches it.
 */
package com.google.firebase.firestore.model;

public class a_2 {
    public Q4.h_2 a;
    public Q4.l_2 e;

    public boolean i() {
        return false;
    }

    public void b(Object version) {
    }
}
