// Stand-in for Firestore's EventListener: receives each snapshot or error of a listener.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
