/*
 * Handles taps on a faceset card in the job setup screen: cards that can't be picked open
 * FacesetJob in edit mode, and pickable cards toggle a single selection. The selection lives in
 * the selected flags of the fragment's publicFacesets and userFacesets items, and the card border
 * colour mirrors it. The chosen id and name are pushed to the fragment through
 * setSelectedFaceSetId and setSelectedFaceSetName.
 */
package app.faceset;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.galberio.jobsetup.JobSetupFacesetFragment;
import app.util.Outlines;

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;

public final class FacesetItemClickListener implements View.OnClickListener {
    public final JobFacesetAdapter adapter;
    public final boolean selectable;
    public final FacesetItem item;
    public final JobFacesetAdapter.JobFacesetViewHolder holder;

    public FacesetItemClickListener(JobFacesetAdapter adapter, boolean selectable, FacesetItem item, JobFacesetAdapter.JobFacesetViewHolder holder) {
        this.adapter = adapter;
        this.selectable = selectable;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        String str;
        JobSetupFacesetFragment jobSetupFacesetFragment;
        // Parsed as (!selectable && !unlocked) || !usableInJob. With selectable true and
        // usableInJob false the tap still opens the editor, while a locked item is pickable when
        // selectable and usableInJob are both true.
        if (!this.selectable && !this.item.unlocked || !this.item.usableInJob) {
            // Items that can't be picked open the faceset editor instead
            if (this.adapter.isPublic) {
                return;
            }
            Intent intent = new Intent(this.adapter.jobSetupTab.requireContext(), FacesetJob.class);
            Bundle extras = new Bundle();
            extras.putString("facesetJobType", "edit");
            extras.putString("facesetId", this.item.facesetId);
            intent.putExtras(extras);
            this.adapter.jobSetupTab.startActivity(intent);
        } else {
            if (this.item.selected) {
                this.item.selected = false;
                // #0058B164 has alpha 00, so the border becomes fully transparent; the fragment's
                // id and name are both reset to "".
                this.holder.borderView.setCardBackgroundColor(Color.parseColor("#0058B164"));
                this.adapter.jobSetupTab.setSelectedFaceSetId("");
                jobSetupFacesetFragment = this.adapter.jobSetupTab;
                str = "";
            } else {
                m.m.c.g.d("FacesetItemAdapter", "tag");
                // Clearing every item in both lists leaves at most one item selected across public
                // and user facesets. a_5.b() is then called on the public recycler's adapter.
                for (FacesetItem facesetItem : this.adapter.jobSetupTab.publicFacesets) {
                    facesetItem.selected = false;
                }
                for (FacesetItem facesetItem2 : this.adapter.jobSetupTab.userFacesets) {
                    facesetItem2.selected = false;
                }
                this.item.selected = true;
                this.holder.borderView.setCardBackgroundColor(Color.parseColor("#58B164"));
                View view2 = this.adapter.jobSetupTab.requireView();
                m.m.c.g.c(view2, "jobSetupTabFaceset.requireView()");
                Outlines.requireAdapter((RecyclerView) view2.findViewById(R.id.galberioJobPublicFacesetRecycler),
                        "jobSetupTabFaceset.requi\u2026pJobPublicFacesetRecycler",
                        "jobSetupTabFaceset.requi\u2026FacesetRecycler.adapter!!").a_5.b();
                this.adapter.jobSetupTab.setSelectedFaceSetId(this.item.facesetId);
                jobSetupFacesetFragment = this.adapter.jobSetupTab;
                str = this.item.facesetName;
            }
            jobSetupFacesetFragment.setSelectedFaceSetName(str);
        }
        String facesetName = this.item.facesetName;
        m.m.c.g.d("FacesetItemAdapter", "tag");
    }
}
