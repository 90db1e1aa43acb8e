/*
 * Rebuilds the fragment's userFacesets list from a query result, keeping every returned document
 * with no availability filter and marking each one as processed. Items go to the same recycler the
 * public listener uses, and the adapter is called once, after the loop, instead of once per item.
 */
package app.galberio.jobsetup;

import androidx.recyclerview.widget.RecyclerView;

import app.login.IdRegistry;
import app.faceset.FacesetItem;

import c.c.d.y.y;

import java.util.ArrayList;

/** Fills the list of the user's own facesets from the query result. */
public final class FacesetUserQueryListener<TResult> implements c.c.b.c.m.g
{
    public final JobSetupFacesetFragment fragment;


    public FacesetUserQueryListener(JobSetupFacesetFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void a(Object result)
    {
        RecyclerView recyclerView;
        RecyclerView.e adapter;

        String reason;
        y facesetUserQuery = (y) result;

        if (fragment.W == null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("return reason = view:");
            sb.append(fragment.W);
            reason = sb.toString();

            m.m.c.g.d("getFacesets", "tag");
            return;
        }

        m.m.c.g.c(facesetUserQuery, "facesetUserQuery");
        // An empty result keeps the earlier userFacesets unchanged.
        if (!((ArrayList) facesetUserQuery.d()).isEmpty())
        {
            fragment.userFacesets.clear();
            for (c.c.d.y.k_2 documentSnapshot : ((ArrayList<c.c.d.y.k_2>) facesetUserQuery.d()))
            {
                m.m.c.g.c(documentSnapshot, "documentSnapShot");

                String id = documentSnapshot.f();
                m.m.c.g.c(id, "documentSnapShot.id");

                boolean isSelected = m.m.c.g.a((String) fragment.selectedFaceSetIdDelegate.b(fragment, JobSetupFacesetFragment.delegatedProperties[0]), id);
                boolean isProcessed = true;

                m.m.c.g.d("getFacesets", "tag");

                // parseInt throws NumberFormatException for a missing field (read as "null") or
                // for non-integer text, leaving the list only partly refilled because it was
                // cleared above.
                int extractedCount = Integer.parseInt(String.valueOf(documentSnapshot.d("facesetExtractedCount")));
                // extractedCount > 0 decides the sixth argument: a count of 0 gives false, and 12
                // gives true.
                FacesetItem item = new FacesetItem(id, String.valueOf(documentSnapshot.d("facesetName")), "", isSelected, isProcessed, extractedCount > 0, extractedCount);

                fragment.userFacesets.add(item);
            }

            // The recycler looked up here is galberioJobPublicFacesetRecycler, the same one
            // FacesetPublicQueryListener fills.
            recyclerView = (RecyclerView) fragment.findCachedView(IdRegistry.galberioJobPublicFacesetRecycler);
            m.m.c.g.c(recyclerView, "galberioJobPublicFacesetRecycler");
            adapter = recyclerView.getAdapter();
            m.m.c.g.c(adapter, "galberioJobPublicFacesetRecycler.adapter!!");
            adapter.a_5.b();
        }
    }
}
