/*
 * Handles a successful read of the faceset document. It converts the snapshot into a
 * FacesetJobItem, stores it on the activity and shows its name. It then queries the user's jobs
 * collection with a jobStatus filter built from started and queued. The result goes to
 * FacesetQueryListener on the main thread, which is given this listener.
 */
package com.zalnotor.dfstudio.galberio0.jobs;

import android.widget.TextView;

import app.download.FacesetJobItem;
import app.download.FacesetQueryListener;
import app.login.IdRegistry;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import m.j.a;

public final class FacesetFetchListener<TResult> implements OnSuccessListener {
    public final FacesetJob owner;

    public FacesetFetchListener(FacesetJob job) {
        this.owner = job;
    }

    @Override
    public void onSuccess(Object result) {
        DocumentSnapshot fetchedFacesetDocSnap = (DocumentSnapshot) result;
        FacesetJob job = owner;
        // toObject returns null when the document does not exist; that case shows an error alert
        // that closes the activity when its button is tapped.
        Object item = fetchedFacesetDocSnap.toObject(FacesetJobItem.class);
        if (item == null) {
            job.showAlert("Error loading faceset!", true);
            return;
        }
        job.setFacesetJobItem((FacesetJobItem) item);
        FacesetJob loadedJob = owner;
        // The name is copied from the fetched item so later code can read it from the activity
        // field.
        loadedJob.facesetName = loadedJob.facesetJobItem.facesetName;
        TextView nameView = (TextView) loadedJob.findCachedView(IdRegistry.textFacesetName);
        nameView.setText(owner.facesetName);
        Task<QuerySnapshot> jobsTask = owner.jobsRef.n("jobStatus", a.a(new String[]{"started", "queued"})).get();
        FacesetQueryListener listener = new FacesetQueryListener<>(this);
        jobsTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
    }
}
