/*
 * Failure callback for an image download in the faceset image list: it collects the image name,
 * the reference's i() value and the exception message into locals, and changes no view or file.
 */
package app.faceset;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.storage.StorageReference;

import kotlin.jvm.internal.Intrinsics;

public final class FacesetThumbFailureListener implements OnFailureListener {
    public final FacesetImageItem item;
    public final StorageReference storageRef;

    @Override
    public final void onFailure(Exception it) {
        Intrinsics.checkNotNullParameter(it, "it");
        String tag = "FacesetImageItemAdapter";
        String imageName = item.imageName;
        String refName = storageRef.i();
        String message = it.getMessage();
    }

    public FacesetThumbFailureListener(FacesetImageItem item, StorageReference storageRef) {
        this.item = item;
        this.storageRef = storageRef;
    }
}
