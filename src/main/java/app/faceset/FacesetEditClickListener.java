/*
 * Thumbnail click handler made by FacesetAdapter. On private lists it builds an Intent for
 * FacesetJob with extras facesetJobType "edit" and facesetId set to the clicked item's id, and
 * passes it to the adapter's navigation.childViewCache. On public lists the click does nothing.
 */
package app.faceset;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;

public final class FacesetEditClickListener implements View.OnClickListener {
    public final FacesetAdapter adapter;
    public final FacesetItem item;

    @Override
    public final void onClick(View it) {
        if (!adapter.isPublic) {
            Intent intent = new Intent(adapter.context, FacesetJob.class);
            Bundle extras = new Bundle();
            extras.putString("facesetJobType", "edit");
            extras.putString("facesetId", item.getFacesetId());

            intent.putExtras(extras);
            adapter.navigation.childViewCache(intent);
            String tag = "FacesetItemAdapter";
            String name = item.getFacesetName();
        }
    }

    public FacesetEditClickListener(FacesetAdapter adapter, FacesetItem item) {
        this.adapter = adapter;
        this.item = item;
    }
}
