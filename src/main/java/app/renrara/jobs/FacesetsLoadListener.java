/*
 * Rebuilds the fragment's faceset list from a query result. The list and its adapter are cleared
 * first. Then each document flagged available, or whose id is in the fragment's unlocked ids, is
 * added as a FacesetItem and reported to the adapter as one insert. When the fragment has no view
 * W, or the result has no documents, nothing changes, so an empty result keeps the previous list.
 */
package app.renrara.jobs;

import androidx.recyclerview.widget.RecyclerView;

import app.faceset.FacesetItem;
import app.login.IdRegistry;

import c.c.d.y.k_2;
import c.c.d.y.y;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FacesetsLoadListener<TResult> implements c.c.b.c.m.g {

    /**
     * Supplies the view, the item list, the unlocked ids and the cached list view this listener
     * updates.
     */
    public final RenraraFragment fragment;


    public FacesetsLoadListener(RenraraFragment renraraFragment) {
        this.fragment = renraraFragment;
    }

    @Override
    public final void a(Object result) {
        y facesetPublicQuery = (y) result;

        // Without a view the result is dropped; the StringBuilder text is built but not passed
        // anywhere.
        if(fragment.W == null){
            StringBuilder message = new StringBuilder();
            message.append("return reason = view:");
            message.append(fragment.W);
            message.toString();

            return;
        }

        m.m.c.g.c(facesetPublicQuery, "facesetPublicQuery");
        if (!((ArrayList) facesetPublicQuery.d()).isEmpty()) {


            RecyclerView.e adapter = ((RecyclerView) fragment.getCachedView( IdRegistry.recyclerFacesetUnlockContainer))
                    .getAdapter();
            m.m.c.g.c(adapter, "recyclerFacesetUnlockContainer.adapter!!");

            // The list is emptied before adapter.a_5.b() is called, then refilled one item at a
            // time.
            fragment.facesetItems.clear();
            adapter.a_5.b();


            List<k_2> documents = facesetPublicQuery.d();
            m.m.c.g.c(documents, "facesetPublicQuery.documents");
            ArrayList<k_2> dbDocs = (ArrayList<k_2>) documents;
            Iterator iterator = ((ArrayList) dbDocs).iterator();

            while(iterator.hasNext()) {
                k_2 documentSnapShot = (k_2) iterator.next();
                m.m.c.g.c(documentSnapShot, "documentSnapShot");

                String facesetId = documentSnapShot.f();
                m.m.c.g.c(facesetId, "documentSnapShot.id");

                // A missing available field reads as the text null and parses as false, so such a
                // document is listed only when unlocked.
                Boolean available = Boolean.parseBoolean(String.valueOf(documentSnapShot.d("available")));
                Boolean unlocked = fragment.unlockedFacesetIds.contains(facesetId);

                if(available || unlocked){
                    // A missing name field becomes the text null through String.valueOf; the
                    // unlocked value is passed on so the item keeps it.
                    FacesetItem item = new FacesetItem(
                            facesetId,
                            String.valueOf(documentSnapShot.d("name")),
                            "",
                            false,
                            unlocked,
                            true,
                            0,
                            64
                    );

                    fragment.facesetItems.add(item);

                    // The new item's index is size - 1, so the first accepted document is reported
                    // at 0 and the third at 2.
                    adapter.e(fragment.facesetItems.size() - 1);
                }
            }
        }
    }
}
