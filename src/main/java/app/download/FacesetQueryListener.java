/*
 * Finishes setting up a FacesetJob screen once the query for jobs returns. It marks the job busy
 * if any returned document has the same facesetId. If busy, it disables the four editing buttons
 * and shows an alert; if not, it wires those buttons to FacesetClickListener actions. In both
 * cases it then attaches the image grids, the navigation, store and help buttons, and the credits
 * watcher, and finally marks the faceset as loaded through FacesetJob.setFacesetLoaded.
 */
package app.download;

import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.faceset.FacesetImageAdapter;
import app.login.IdRegistry;

import com.zalnotor.dfstudio.R;
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FacesetQueryListener<TResult> implements c.c.b.c.m.g {
    public final FacesetJob.FacesetLoader loader;

    public FacesetQueryListener(FacesetJob.FacesetLoader loader) {
        this.loader = loader;
    }

    @Override
    public void a(Object obj) {
        c.c.d.y.y jobQuery = (c.c.d.y.y) obj;
        m.m.c.g.c(jobQuery, "jobQuery");
        List<c.c.d.y.k_2> documents = jobQuery.d();
        m.m.c.g.c(documents, "jobQuery.documents");
        // The cast assumes the documents list is an ArrayList and fails with ClassCastException if
        // it is another List type.
        ArrayList<c.c.d.y.k_2> arrayList = (ArrayList<c.c.d.y.k_2>) documents;
        if (!arrayList.isEmpty()) {
            Iterator<c.c.d.y.k_2> it = arrayList.iterator();
            // Every document is checked, and duplicates simply set the flag again. The loop never
            // clears isBusy, so a true value set earlier stays true whatever this result holds.
            while (it.hasNext()) {
                c.c.d.y.k_2 document = it.next();
                // m.m.c.g.a compares the document's "facesetId" value with the job's facesetId,
                // and a match means the faceset is already part of a job.
                if (m.m.c.g.a(document.d("facesetId"), this.loader.outer.facesetId)) {
                    this.loader.outer.isBusy = true;
                }
            }
        }
        // An empty result skips the loop, so this branch depends only on isBusy's value before the
        // query.
        if (this.loader.outer.isBusy) {
            Button button = (Button) this.loader.outer.findCachedView(IdRegistry.buttonSelectFile);
            m.m.c.g.c(button, "buttonSelectFile");
            button.setEnabled(false);
            Button button2 = (Button) this.loader.outer.findCachedView(IdRegistry.buttonBeginUpload);
            m.m.c.g.c(button2, "buttonBeginUpload");
            button2.setEnabled(false);
            Button button3 = (Button) this.loader.outer.findCachedView(IdRegistry.buttonDeleteImages);
            m.m.c.g.c(button3, "buttonDeleteImages");
            button3.setEnabled(false);
            Button button4 = (Button) this.loader.outer.findCachedView(IdRegistry.buttonSubmitJob);
            m.m.c.g.c(button4, "buttonSubmitJob");
            button4.setEnabled(false);
            FacesetJob facesetJob = this.loader.outer;
            String string = facesetJob.getString(R.string.faceset_in_job);
            m.m.c.g.c(string, "getString(R.string.faceset_in_job)");
            // The alert text comes from the faceset_in_job string resource.
            facesetJob.showAlert(string, false);
        } else {
            ((Button) this.loader.outer.findCachedView(IdRegistry.buttonSelectFile)).setOnClickListener(new FacesetClickListener(1, this));
            ((Button) this.loader.outer.findCachedView(IdRegistry.buttonBeginUpload)).setOnClickListener(new FacesetClickListener(2, this));
            ((Button) this.loader.outer.findCachedView(IdRegistry.buttonDeleteImages)).setOnClickListener(new FacesetClickListener(3, this));
            ((Button) this.loader.outer.findCachedView(IdRegistry.buttonSubmitJob)).setOnClickListener(new FacesetClickListener(4, this));
        }
        m.m.c.g.d("FacesetJob.onCreate", "tag");
        // Both grids bind FacesetImageAdapter to the job's own preExtractedImages and
        // postExtractedImages lists. Changes made to those lists later show up only once the
        // adapter is notified.
        RecyclerView recyclerView = (RecyclerView) this.loader.outer.findCachedView(IdRegistry.preExtractedImageRecyclerView);
        m.m.c.g.c(recyclerView, "preExtractedImageRecyclerView");
        FacesetJob facesetJob2 = this.loader.outer;
        recyclerView.setAdapter(new FacesetImageAdapter(facesetJob2, facesetJob2, facesetJob2.preExtractedImages));
        RecyclerView recyclerView2 = (RecyclerView) this.loader.outer.findCachedView(IdRegistry.preExtractedImageRecyclerView);
        m.m.c.g.c(recyclerView2, "preExtractedImageRecyclerView");
        // Each grid uses four columns.
        recyclerView2.setLayoutManager(new GridLayoutManager(this.loader.outer, 4));
        RecyclerView recyclerView3 = (RecyclerView) this.loader.outer.findCachedView(IdRegistry.postExtractedImageRecyclerView);
        m.m.c.g.c(recyclerView3, "postExtractedImageRecyclerView");
        FacesetJob facesetJob3 = this.loader.outer;
        recyclerView3.setAdapter(new FacesetImageAdapter(facesetJob3, facesetJob3, facesetJob3.postExtractedImages));
        RecyclerView recyclerView4 = (RecyclerView) this.loader.outer.findCachedView(IdRegistry.postExtractedImageRecyclerView);
        m.m.c.g.c(recyclerView4, "postExtractedImageRecyclerView");
        recyclerView4.setLayoutManager(new GridLayoutManager(this.loader.outer, 4));
        ((Button) this.loader.outer.findCachedView(IdRegistry.buttonBack)).setOnClickListener(new FacesetClickListener(5, this));
        ((Button) this.loader.outer.findCachedView(IdRegistry.buttonSwitchToSource)).setOnClickListener(new FacesetClickListener(6, this));
        ((Button) this.loader.outer.findCachedView(IdRegistry.buttonSwitchToExtracted)).setOnClickListener(new FacesetClickListener(7, this));
        ((Button) this.loader.outer.findCachedView(IdRegistry.buttonGetCreditsOpenStore)).setOnClickListener(new StoreOpenClickListener(this));
        ((Button) this.loader.outer.findCachedView(IdRegistry.buttonFacesetHelp)).setOnClickListener(new FacesetClickListener(0, this));
        // The watcher is attached here, so a credits value written to the text view before this
        // point does not update the unlock button until the next text change.
        TextView textView = (TextView) this.loader.outer.findCachedView(IdRegistry.textViewCreditsCount);
        m.m.c.g.c(textView, "textViewCreditsCount");
        textView.addTextChangedListener(new CreditsTextWatcher(this));
        // Runs last, so the loaded flag becomes true only after every view above is wired.
        FacesetJob.setFacesetLoaded(this.loader.outer, true);
    }
}
