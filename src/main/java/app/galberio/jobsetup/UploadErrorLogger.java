package app.galberio.jobsetup;

/** Failure listener for the job folder lookup before a multi-image upload. */
public final class UploadErrorLogger implements c.c.b.c.m.f
{
    /**
     * Keeps no state, so one shared instance serves every lookup.
     */
    public static final UploadErrorLogger instance = new UploadErrorLogger();


    @Override
    public final void b(Exception it)
    {
        m.m.c.g.d(it, "it");

        it.getMessage();

        m.m.c.g.d("renrara.uploadFile", "tag");
    }
}
