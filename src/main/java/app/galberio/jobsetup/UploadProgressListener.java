package app.galberio.jobsetup;

import c.c.d.g0.b0;
import c.c.d.g0.k0;

/** Listener executed when we have any progress in the uploads to the firebase storage. */
public final class UploadProgressListener<ProgressT> implements b0
{
    /** The fragment the listener is bound to. */
    public final JobSetupUploadTab fragment;
    /**
     * Zero-based position of this file among uploadFileUris; read only for multipleImage uploads.
     */
    public final int fileIndex;

    public UploadProgressListener(JobSetupUploadTab fragment, int fileIndex)
    {
        this.fragment = fragment;
        this.fileIndex = fileIndex;
    }


    /** called when there is file progress in the firebase storage upload. */
    @Override
    public void a(Object obj)
    {
        k0.b uploadSnapShot = (k0.b) obj;

        m.m.c.g.d(uploadSnapShot, "uploadSnapShot");

        long totalBytes = uploadSnapShot.this$0.n;

        double value;

        // either using current file index or current bytes uploaded for current file.
        if (m.m.c.g.a(fragment.uploadType, "multipleImage")) value = fileIndex + 1.0;
        else value = uploadSnapShot.b;

        value *= 1.0;


        double totalStuff;

        if (m.m.c.g.a(fragment.uploadType, "multipleImage")) totalStuff = fragment.uploadFileUris.size();
        else totalStuff = uploadSnapShot.this$0.n;

        totalStuff *= 1.0;

        // The cast truncates: file index 1 of 4 gives 50, and 2 of 3 gives 66. A zero total gives
        // 0 for 0/0 and Integer.MAX_VALUE otherwise.
        int newProgress = (int) (value / totalStuff * 100);

        fragment.uploadProgressValue.a(fragment, JobSetupUploadTab.properties[1], newProgress);
    }
}
