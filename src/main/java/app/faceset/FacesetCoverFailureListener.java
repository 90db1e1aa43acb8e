/*
 * Failure callback for a faceset cover download: it gathers the reference's i() value, the faceset
 * id and the exception message into locals, and leaves the row's thumbnail as bound.
 */
package app.faceset;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.storage.StorageReference;

import kotlin.jvm.internal.Intrinsics;

public final class FacesetCoverFailureListener implements OnFailureListener {
    public final StorageReference storageRef;
    public final FacesetItem item;

    @Override
    public final void onFailure(Exception it) {
        Intrinsics.checkNotNullParameter(it, "it");
        String refName = storageRef.i();
        String facesetId = item.getFacesetId();
        String message = it.getMessage();
        String tag = "loadFacesets";
        Intrinsics.checkNotNullParameter(tag, "tag");
    }

    public FacesetCoverFailureListener(StorageReference storageRef, FacesetItem item) {
        this.storageRef = storageRef;
        this.item = item;
    }
}
