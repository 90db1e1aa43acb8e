/*
 * When b is called for one faceset item, it calls i() on the storage reference it holds and reads
 * the item's facesetId and the exception message, but sets no flag and changes no view.
 */
package app.download;

import c.c.d.g0.e0;

import m.m.c.g;

public final class FacesetLoadFailureListener implements c.c.b.c.m.f {
    public final e0 storageRef;
    public final JobItemFireStore item;

    @Override
    public final void b(Exception exception) {
        g.d(exception, "it");
        this.storageRef.i();
        String facesetId = this.item.facesetId;
        exception.getMessage();
        g.d("loadFacesets", "tag");
    }

    public FacesetLoadFailureListener(e0 storageRef, JobItemFireStore jobItemFireStore) {
        this.storageRef = storageRef;
        this.item = jobItemFireStore;
    }
}
