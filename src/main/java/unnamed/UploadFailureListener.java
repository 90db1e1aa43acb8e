/*
 * Implements c.c.b.c.m.f so that b, given an exception, finishes the activity of the
 * JobSetupUploadTab held in owner, skipping that step when getActivity returns null. Kinds 0 and 1
 * both reach the same finish step, and any other kind throws NullPointerException.
 */
package unnamed;

import android.app.Activity;

import app.galberio.jobsetup.JobSetupUploadTab;

public final class UploadFailureListener implements c.c.b.c.m.f {
    public final int kind;
    public final Object owner;

    public UploadFailureListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void b(Exception it) {
        switch (kind) {
            case 0: {
                it.getMessage();
                Activity activity = ((JobSetupUploadTab)owner).getActivity();
                if (activity != null) {
                    activity.finish();
                }

                return;
            }
            case 1: {
                Activity activity = ((JobSetupUploadTab)owner).getActivity();
                if (activity != null) {
                    activity.finish();
                }

                return;
            }
            default:
                throw null;
        }
    }
}
