// Stand-in for Firestore's listener machinery: recomputes a snapshot after each write and hands a changed one to the listener on the main thread.
package com.google.firebase.firestore;

import java.util.concurrent.Callable;

final class SnapshotWatcher<T> implements Runnable, ListenerRegistration {
    private final DocumentStore store;
    private final Callable<T> compute;
    private final EventListener<T> listener;
    private volatile boolean removed;
    private T last;

    SnapshotWatcher(DocumentStore store, Callable<T> compute, EventListener<T> listener) {
        this.store = store;
        this.compute = compute;
        this.listener = listener;
    }

    ListenerRegistration start() {
        store.watch(this);
        return this;
    }

    @Override
    public synchronized void run() {
        if (removed) return;
        final T now;
        try {
            now = compute.call();
        } catch (Exception e) {
            // A failing computation throws on the thread that made the write instead of reaching
            // the listener, so onEvent here always gets a null error. The SDK passes errors to
            // onEvent with a null value.
            throw new IllegalStateException(e);
        }
        if (last != null && last.equals(now)) return;
        if (now instanceof QuerySnapshot) ((QuerySnapshot) now).previous = (QuerySnapshot) last;
        last = now;
        DocumentStore.postToMain(() -> {
            if (!removed) listener.onEvent(now, null);
        });
    }

    @Override
    public void remove() {
        removed = true;
        store.unwatch(this);
    }
}
