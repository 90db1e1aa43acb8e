/*
 * Full-screen ad callback whose mode picks which AppState LiveData it acts on when the ad is
 * dismissed. Mode 0 clears progressLiveData and then calls Reloader.reloadProgress. Any other mode
 * does the same with statusLiveData and Reloader.reloadStatus. A shown ad does nothing for any mode.
 */
package com.zalnotor.dfstudio.utils;

import com.google.android.gms.ads.FullScreenContentCallback;

import reload.Reloader;

public final class AppInitTask extends FullScreenContentCallback {
    public final int mode;

    public AppInitTask(int i6) {
        this.mode = i6;
    }

    private final void onStartedCase0() {
    }

    private final void onStartedDefault() {
    }

    @Override
    public final void onAdShowedFullScreenContent() {
        switch (this.mode) {
        }
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        switch (this.mode) {
            case 0:
                AppState.progressLiveData.setValue(null);
                Reloader.reloadProgress();
                return;
            default:
                AppState.statusLiveData.setValue(null);
                Reloader.reloadStatus();
                return;
        }
    }
}
