/*
 * Completion callback that ignores the initialization status; its single shared instance is passed
 * from FacesetJob.onCreate, so nothing waits on the result.
 */
package com.zalnotor.dfstudio.galberio0.jobs;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class NoOpListener implements OnInitializationCompleteListener {

    public static final NoOpListener INSTANCE = new NoOpListener();

    @Override
    public final void onInitializationComplete(InitializationStatus initializationStatus) {
    }
}
