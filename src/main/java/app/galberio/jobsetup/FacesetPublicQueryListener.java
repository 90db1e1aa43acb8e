/*
 * Rebuilds the fragment's publicFacesets list from a query result and fills the public faceset
 * recycler one item at a time. A returned document becomes a FacesetItem only if its available
 * field reads true or its id is already in processedFacesetIds. Each item is marked selected by
 * comparing its id with the fragment's selected-faceset delegate value.
 */
package app.galberio.jobsetup;

import androidx.recyclerview.widget.RecyclerView;

import app.login.IdRegistry;
import app.faceset.FacesetItem;

import c.c.d.y.y;

import java.util.ArrayList;

public final class FacesetPublicQueryListener<TResult> implements c.c.b.c.m.g
{
    public final JobSetupFacesetFragment fragment;

    public FacesetPublicQueryListener(JobSetupFacesetFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void a(Object result)
    {
        RecyclerView recyclerView;

        String reason;
        y facesetPublicQuery = (y) result;

        // Returns before any list or adapter change when fragment.W is null.
        if (fragment.W == null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("return reason = view:");
            sb.append(fragment.W);
            reason = sb.toString();

            m.m.c.g.d("getFacesets", "tag");
            return;
        }


        m.m.c.g.c(facesetPublicQuery, "facesetPublicQuery");
        // An empty result leaves publicFacesets and the adapter as they were; only a non-empty one
        // clears and rebuilds the list.
        if (!((ArrayList) facesetPublicQuery.d()).isEmpty())
        {
            recyclerView = (RecyclerView) fragment.findCachedView(IdRegistry.galberioJobPublicFacesetRecycler);
            m.m.c.g.c(recyclerView, "galberioJobPublicFacesetRecycler");
            RecyclerView.e adapter = recyclerView.getAdapter();
            m.m.c.g.c(adapter, "galberioJobPublicFacesetRecycler.adapter!!");
            fragment.publicFacesets.clear();
            adapter.a_5.b();

            for (c.c.d.y.k_2 documentSnapshot : ((ArrayList<c.c.d.y.k_2>) facesetPublicQuery.d()))
            {
                m.m.c.g.c(documentSnapshot, "documentSnapShot");

                String id = documentSnapshot.f();
                m.m.c.g.c(id, "documentSnapShot.id");

                // If the field is null, String.valueOf gives "null", which parseBoolean reads as
                // false; only the text "true", in any letter case, counts as available.
                boolean isAvailable = Boolean.parseBoolean(String.valueOf(documentSnapshot.d("available")));
                boolean isProcessed = fragment.processedFacesetIds.contains(id);

                if (isAvailable || isProcessed)
                {
                    boolean isSelected = m.m.c.g.a((String) fragment.selectedFaceSetIdDelegate.b(fragment, JobSetupFacesetFragment.delegatedProperties[0]), id);

                    m.m.c.g.d("getFacesets", "tag");

                    FacesetItem item = new FacesetItem(id, String.valueOf(documentSnapshot.d("name")), "", isSelected, isProcessed, true, 0, 64);

                    fragment.publicFacesets.add(item);
                    // size() - 1 is the index of the item just added, and it is passed once for
                    // each kept item.
                    adapter.e(fragment.publicFacesets.size() - 1);
                }
            }
        }
    }
}
