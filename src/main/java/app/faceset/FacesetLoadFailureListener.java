/*
 * Failure callback tied to one FacesetItem and an e0 store; when the watched task fails, it calls
 * i() on that store before the tag check.
 */
package app.faceset;

import c.c.d.g0.e0;

public final class FacesetLoadFailureListener implements c.c.b.c.m.f {
    public final e0 store;
    public final FacesetItem item;

    public FacesetLoadFailureListener(e0 store, FacesetItem item) {
        this.store = store;
        this.item = item;
    }

    @Override
    public final void b(Exception exc) {
        m.m.c.g.d(exc, "it");
        this.store.i();
        String facesetId = this.item.facesetId;
        exc.getMessage();
        m.m.c.g.d("loadFacesets", "tag");
    }
}
