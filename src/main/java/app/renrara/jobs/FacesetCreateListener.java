/*
 * Handles each snapshot of the document it was registered on. When the snapshot passes its a()
 * check, processed is true and facesetId is not empty, it hides both overlays, removes the
 * registration held in the owner and opens FacesetJob with that id. When the snapshot is null or
 * fails a(), it refreshes the fragment's active job and removes the registration. The registration
 * is shared through owner.registration.q, which FacesetCreateSuccessListener fills in.
 */
package app.renrara.jobs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.login.IdRegistry;

import c.c.d.y.k_2;
import c.c.d.y.l_2;
import c.c.d.y.p;
import c.c.d.y.u;

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;

// Watches the faceset request document and opens the faceset job once it has been processed
public final class FacesetCreateListener<T>  implements l_2 {

    /**
     * Gives the fragment and the registration holder q that both branches remove.
     */
    public final FacesetCreateSuccessListener owner;

    @Override
    public void a(Object value, p error) {
        k_2 documentSnapshot = (k_2) value;
        // An error ends the callback before the UI or the registration is touched.
        if (error != null) {
            return;
        }

            if (documentSnapshot != null && documentSnapshot.a()) {
            // The field goes through String.valueOf, so a missing value becomes the text null and
            // parses as false; only text equal to true, in any case, passes.
            String processed = String.valueOf(documentSnapshot.d("processed"));
            Boolean processedB = Boolean.parseBoolean(processed);
            // If processed is true but facesetId is empty, nothing happens and the registration
            // stays for the next snapshot.
            if(processedB && !m.m.c.g.a(String.valueOf(documentSnapshot.d("facesetId")), "")){
                String facesetId = String.valueOf(documentSnapshot.d("facesetId"));
                ((ConstraintLayout) owner.fragment.getCachedView(IdRegistry.overlayFrameCreate)).setVisibility(View.INVISIBLE);

                // The null check covers a holder with no registration stored yet.
                u listenerRegistration2 = ((u) owner.registration.q);
                if(listenerRegistration2 != null){
                    listenerRegistration2.remove();
                }

                // The only extra in the intent is facesetId under the key facesetId.
                Intent myIntent = new Intent(owner.fragment.o(), FacesetJob.class);
                Bundle resultsBundle = new Bundle();
                resultsBundle.putString("facesetId", facesetId);
                myIntent.putExtras(resultsBundle);
                owner.fragment.F0(myIntent);


                ((ConstraintLayout) owner.fragment.getCachedView(IdRegistry.overlayNewFaceset)).setVisibility(View.INVISIBLE);

                Toast.makeText(
                        owner.fragment.o(),
                        "Faceset created",
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            // With no usable snapshot the create flow stops: the active job is refreshed and the
            // registration is removed.
            owner.fragment.refreshActiveJob();

            u listenerRegistration2 = ((u) owner.registration.q);
            if(listenerRegistration2 != null){
                listenerRegistration2.remove();
            }
        }
    }

    public FacesetCreateListener(FacesetCreateSuccessListener owner) {
        this.owner = owner;
    }
}
