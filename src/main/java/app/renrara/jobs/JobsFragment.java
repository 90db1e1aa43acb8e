/*
 * Lists the job documents under /users/<id>/jobs/ and saves a job's stored file into a document
 * returned for pickRequestCode. loadJobs runs from n0 and on each swipe, and rebuilds jobItems and
 * the adapter inside the query callback. For a download, storageRefString and downloadPosition
 * must be set before P receives the Uri. P then locks that row, starts g() on the storage
 * reference and, on success, DownloadListener opens the document and attaches the copy, progress
 * and completion listeners. Once set, isDownloading makes loadJobs return early. Views come from a
 * per-view cache that Z clears.
 */
package app.renrara.jobs;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.download.JobItemFireStore;
import app.download.JobItemFirestoreAdapter;
import app.login.IdRegistry;

import c.c.d.g0.d0;
import c.c.d.g0.e0;
import c.c.d.g0.f0;
import c.c.d.g0.v;
import c.c.d.q.g0.j0;
import c.c.d.q.q;
import c.c.d.y.k_2;
import c.c.d.y.w;
import c.c.d.y.y;

import com.zalnotor.dfstudio.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class JobsFragment extends j.l.d.m_2 {

    /**
     * Also read by DownloadProgressListener.
     */
    public final String logTag = "TabNavigationJobs";


    /**
     * True only while the query callback rebuilds the list; a callback that finds it set returns
     * without touching the list.
     */
    public boolean isGettingJobs;
    /**
     * Only results with this code are handled in P; any other code goes straight to the superclass
     * call.
     */
    public final int pickRequestCode = 1003;
    /**
     * Set by P when a download starts; while true, loadJobs returns without querying.
     */
    public boolean isDownloading;
    /**
     * Both this and downloadPosition must be set before the result reaches P; if either is null, P
     * deletes the returned document instead of downloading.
     */
    public String storageRefString;
    public Integer downloadPosition;

    /**
     * Maps view ids to views found under W; created on first use and cleared in Z.
     */
    public HashMap viewCache;
    public final FirebaseFirestore firestore;
    /**
     * Passed to the JobItemFirestoreAdapter in n0 and changed in place by loadJobs; each change is
     * followed by an adapter call.
     */
    public final ArrayList<JobItemFireStore> jobItems;


    // Copies the downloaded stream into the picked document; I/O failures are rethrown
    public static final void copyStream(JobsFragment fragment, InputStream inputStream, OutputStream outputStream) {
        try {
            try {
                Throwable failure = null;
                try {
                    // Copies in 4096-byte chunks until read returns -1; a 10,000-byte file takes
                    // reads of 4096, 4096 and 1808, then -1.
                    byte[] bytesBuffer = new byte[4096];
                    int bytesRead = -1;

                    do {
                        bytesRead = inputStream.read(bytesBuffer);
                        if (bytesRead == -1) {
                            break;
                        }

                        outputStream.write(bytesBuffer, 0, bytesRead);
                    } while(true);

                    // Flush happens only on the normal path; on a failure the stream goes straight
                    // to the finally.
                    outputStream.flush();
                } catch (Throwable e) {
                    // The failure is recorded so the finally call receives it; on success it
                    // receives null.
                    failure = e;
                    throw e;
                } finally {
                    c.c.d.g0.l0.d.i(outputStream, failure);
                }
            } catch (IOException e) {
                // I/O failures are printed and rethrown. Every throwable reaches the outer catch
                // and is rethrown unchecked.
                e.printStackTrace();
                throw e;
            } finally {
                // The input stream is closed on every path, after the output stream handling
                // above.
                inputStream.close();
            }
        } catch (Throwable e) {
            // sneakyThrow lets checked exceptions such as IOException leave this method, which
            // declares none.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns null without caching when the fragment has no view W, so the lookup is tried again
     * once a view exists.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // The int id is boxed to an Integer key.
        View view = (View)this.viewCache.get(id);
        if (view == null) {
            View root = this.W;
            if (root == null) {
                return null;
            } else {
                view = root.findViewById(id);
                // A null from findViewById is stored too, but because get then returns null it is
                // searched again on the next call.
                this.viewCache.put(id, view);
                return view;
            }
        } else {
            return view;
        }
    }

    /**
     * Returns at once after P has started a download, leaving the list as it is.
     */
    public final void loadJobs() {
        if (isDownloading) {
            return;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        m.m.c.g.c(auth, "FirebaseAuth.getInstance()");
        q firebaseUser = auth.f;
        // When auth.f is null no query is made.
        if (firebaseUser != null) {
            // For a user value of abc the path is /users/abc/jobs/.
            String path = new StringBuilder()
                    .append("/users/")
                    .append(((j0) firebaseUser).r.q)
                    .append("/jobs/")
                    .toString();
            // Matches documents whose createdTime is GREATER_THAN 0, ordered by createdTime
            // DESCENDING, with 10 passed to f before c() builds the task.
            c.c.b.c.m.j_2<y> query = firestore.a(path)
                    .m(c.c.d.y.n_2.a("createdTime"), c.c.d.y.h0.w.a.GREATER_THAN, 0)
                    .g("createdTime", w.a.DESCENDING)
                    .f(10L)
                    .c();

            ((c.c.b.c.m.j0) query).e(c.c.b.c.m.l_2.a, (c.c.b.c.m.e) (new c.c.b.c.m.e<y>() {

                @Override
                public final void a(c.c.b.c.m.j_2<y> query) {
                    m.m.c.g.d(query, "query");
                    // query.r() picks between the success branch, which rebuilds the list, and the
                    // error branch, which only shows a toast.
                    if (query.r()) {
                        String tag = "getJobList";
                        // No view or a rebuild already running: the result is dropped and the
                        // current list stays.
                        if (W == null || isGettingJobs) {

                            StringBuilder sb = new StringBuilder();
                            sb.append("return reason: isGettingJobs:");
                            sb.append(isGettingJobs);
                            sb.append(", view: ");
                            sb.append(W);
                            sb.toString();

                            m.m.c.g.d(tag, "tag");
                            return;
                        }

                        // The flag goes up before the list is cleared and comes down only after
                        // the toast, covering the whole rebuild.
                        isGettingJobs = true;
                        jobItems.clear();
                        View view = w0();
                        m.m.c.g.c(view
                                , "requireView()");
                        RecyclerView.e adapter = ((RecyclerView) view.findViewById(IdRegistry.recyclerJobs))
                                .getAdapter();
                        if (adapter != null) {
                            adapter.a_5.b();
                        }
                        // populate documents
                        y qs = (y) query.n();
                        m.m.c.g.b(qs);
                        List<k_2> jobDocs = qs.d();
                        m.m.c.g.c(jobDocs, "query.result!!.documents");
                        ArrayList documentsArray = (ArrayList) jobDocs;
                        Iterator iterator = documentsArray.iterator();

                        while (iterator.hasNext()) {
                            k_2 document = (k_2) iterator.next();
                            m.m.c.g.c(document, "document");

                            String sb = document.f();
                            String id = sb;
                            m.m.c.g.c(id, "document.id");
                            // Each document is mapped to a JobItemFireStore and then given the
                            // document's id through setId.
                            Object jobObject = document.g(JobItemFireStore.class);

                            m.m.c.g.b(jobObject);
                            m.m.c.g.c(jobObject, "document.toObject(JobItemFireStore::class.java)!!");
                            JobItemFireStore job = (JobItemFireStore) jobObject;
                            job.setId(id);
                            jobItems.add(job);
                            View view2 = w0();


                            m.m.c.g.c(view2, "requireView()");
                            RecyclerView.e insertAdapter = ((RecyclerView) view2.findViewById(IdRegistry.recyclerJobs))
                                    .getAdapter();
                            if (insertAdapter != null) {
                                // Each row is reported at index size - 1, so the first document
                                // goes to 0 and the second to 1.
                                insertAdapter.e(jobItems.size() - 1);
                            }


                        }

                        Context con;
                        String foundText;
                        // No documents gives Jobs empty, one gives Found 1 job, and more gives for
                        // example Found 3 jobs.
                        if (documentsArray.isEmpty()) {
                            con = o();
                            foundText = "Jobs empty";
                        } else if (jobItems.size() > 1) {
                            con = o();
                            StringBuilder message = new StringBuilder();
                            message.append("Found ");
                            message.append(jobItems.size());
                            message.append(" jobs");
                            foundText = message.toString();
                        } else {
                            con = o();
                            foundText = "Found " + jobItems.size() + " job";
                        }
                        Toast t = Toast.makeText(
                                con,
                                foundText,
                                Toast.LENGTH_SHORT
                        );

                        t.show();

                        isGettingJobs = false;
                    } else {
                        // On failure the flag is cleared and Error refreshing is shown; jobItems
                        // and the adapter are left as they were.
                        StringBuilder errorMessage = new StringBuilder();
                        errorMessage.append("error: {");
                        errorMessage.append(query.m());
                        errorMessage.append('}');
                        errorMessage.toString();
                        m.m.c.g.d("TabNavigationJobs", "tag");
                        isGettingJobs = false;
                        Toast t = Toast.makeText(
                                o(),
                                "Error refreshing",
                                Toast.LENGTH_SHORT
                        );
                        t.show();

                    }
                }
            }));
        }
    }


    @Override
    public void P(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        ContentResolver contentResolver;


        // Only an OK result for pickRequestCode is handled; anything else reaches only the
        // superclass call at the end.
        if (resultCode == Activity.RESULT_OK && requestCode == pickRequestCode) {
             // A null Intent gives a null uri, which leads to neither branch below.
             uri =  data != null ? data.getData() : null;

            if(o() != null){
                contentResolver = o().getContentResolver();
            }else{
                contentResolver = null;
            }

            Integer downloadPosition = this.downloadPosition;
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("storageRefString: ")
                    .append(storageRefString)
                            .append(", position: ")
                                    .append(this.downloadPosition);
            logMessage.toString();

            // A download needs all four: the target uri, a resolver to open it, the storage path
            // and the row to update.
            if (uri != null && contentResolver != null && storageRefString != null && downloadPosition != null) {


                // The row's details button is disabled and its image made unclickable; any
                // exception while reaching the row is caught, so the download still starts.
                try {
                    if (((RecyclerView) findViewCached(IdRegistry.recyclerJobs)) != null) {
                        ((ImageButton) i.a.b.a.a.t((RecyclerView) findViewCached(IdRegistry.recyclerJobs), downloadPosition)
                                .findViewById(IdRegistry.buttonJobDetails))
                                .setEnabled(false);
                        ((ImageView) i.a.b.a.a.t((RecyclerView) findViewCached(IdRegistry.recyclerJobs), downloadPosition)
                                .findViewById(IdRegistry.image_view))
                                .setClickable(false);
                    }
                } catch (Exception e) {

                    m.m.c.g.d(logTag, "tag");
                }

                Toast toast = Toast.makeText(
                        o(),
                        "Download started!",
                        Toast.LENGTH_SHORT
                );
                toast.show();

                // Set before the storage call, so loadJobs is blocked from here on.
                isDownloading = true;
                v storage = v.c();
                m.m.c.g.c(storage, "FirebaseStorage.getInstance()");
                e0 rootRef = storage.e();

                String refString = this.storageRefString;
                m.m.c.g.b(refString);
                // The child of the root reference at storageRefString; g() is started on it and
                // its success goes to DownloadListener with the row, resolver, uri and reference.
                e0 seed = rootRef.a(refString);
                m.m.c.g.c(seed, "FirebaseStorage.getInsta\u2026child(storageRefString!!)");
                c.c.b.c.m.j0 downloadedBytes = (c.c.b.c.m.j0) seed.g();


                downloadedBytes.i(c.c.b.c.m.l_2.a, new DownloadListener(this, downloadPosition, contentResolver, uri, seed));
            } else if (contentResolver != null && uri != null) {
                // nothing to download into the picked document, so remove it
                try {
                    // Checked exceptions from deleteDocument, such as FileNotFoundException, are
                    // rethrown through sneakyThrow.
                    DocumentsContract.deleteDocument(contentResolver, uri);
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }
        }

        // Runs for every result, handled or not.
        super.P(requestCode, resultCode, data);
    }

    @Override
    public void Z() {
        // Besides setting U, every cached view is dropped, so later lookups search the current W
        // again.
        this.U = true;
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * The Firestore instance and the job list object are final; the list is only cleared and
     * refilled, never replaced.
     */
    public JobsFragment() {
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.b();
        m.m.c.g.c(firebaseFirestore, "FirebaseFirestore.getInstance()");
        this.firestore = firebaseFirestore;
        this.jobItems = new ArrayList<>();
    }

    @Override
    public View X(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m.m.c.g.d(inflater, "inflater");
        // Inflated with attachToRoot false, so it is returned without being added to container.
        View view = inflater.inflate(R.layout.fragment_navigation_jobs, container, false);
        return view;
    }


    /**
     * Sets up the list: an adapter over jobItems, a LinearLayoutManager, fixed size, then the
     * first loadJobs.
     */
    @Override
    public void n0(View view, Bundle savedInstanceState) {
        m.m.c.g.d(view, "view");
        RecyclerView recyclerView = (RecyclerView) findViewCached(IdRegistry.recyclerJobs);
        m.m.c.g.c(recyclerView, "recyclerJobs");
        Context context = view.getContext();
        m.m.c.g.c(context, "view.context");

        recyclerView.setAdapter(new JobItemFirestoreAdapter(this, context, this.jobItems));

        recyclerView = (RecyclerView) findViewCached(IdRegistry.recyclerJobs);
        m.m.c.g.c(recyclerView, "recyclerJobs");
        Context layoutContext = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(layoutContext));
        ((RecyclerView) findViewCached(IdRegistry.recyclerJobs)).setHasFixedSize(true);
        loadJobs();

        // The refresh indicator is turned off right after loadJobs returns; loadJobs only starts
        // the query, so the indicator does not wait for results.
        SwipeRefreshLayout.h listener = new SwipeRefreshLayout.h() {
            @Override
            public final void a() {
                loadJobs();
                SwipeRefreshLayout layout = (SwipeRefreshLayout) findViewCached(IdRegistry.swipeRefreshJobsList);
                m.m.c.g.c(layout, "swipeRefreshJobsList");
                layout.setRefreshing(false);
            }
        };
        (( SwipeRefreshLayout) findViewCached(IdRegistry.swipeRefreshJobsList)).setOnRefreshListener(listener);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable passes through; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    // Once the stored file's metadata is known, streams the file into the picked document
    public static final class DownloadListener implements c.c.b.c.m.g {

        /**
         * Set once by P for a single download: the row position, the document to write and the
         * storage reference.
         */
        public final JobsFragment fragment;
        public final Integer position;
        private final ContentResolver contentResolver;
        private final Uri uri;
        private final e0 reference;

        DownloadListener(JobsFragment fragment, Integer position, ContentResolver contentResolver, Uri uri, e0 reference) {
            this.fragment = fragment;
            this.position = position;
            this.contentResolver = contentResolver;
            this.uri = uri;
            this.reference = reference;
        }

        @Override
        public void a(Object result) {

            try {
                d0 metadata = (d0) result;

                // The document is opened in rw mode; a null stream ends the callback with nothing
                // started.
                OutputStream outputStream = contentResolver.openOutputStream(uri, "rw");
                OutputStream target = outputStream;


                if (outputStream != null) {

                        // reference.k receives the stream handler, and the returned task gets the
                        // progress listener through u and the completion listener through t; all
                        // three hold this listener to reach the fragment and row.
                        f0 task = reference.k(new JobDownloadListener(this, target));
                        task.u(new DownloadProgressListener(this));
                        task.t(new DownloadCompleteListener(this));




                }

                return;
            } catch (Throwable e) {
                // Checked failures from openOutputStream, such as FileNotFoundException, leave
                // through sneakyThrow.
                throw sneakyThrow(e);
            }
        }
    }

}
