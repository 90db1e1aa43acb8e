/*
 * Listener whose mode picks which AppState LiveData it acts on when the operation finishes. Mode 0
 * calls h with null on progressLiveData and then Reloader.reloadProgress. Any other mode does the
 * same with statusLiveData and Reloader.reloadStatus. onStarted does nothing for any mode.
 */
package com.zalnotor.dfstudio.utils;

import ads.AdListenerAdapter;

import reload.Reloader;

public final class AppInitTask extends AdListenerAdapter {
    public final int mode;

    public AppInitTask(int i6) {
        this.mode = i6;
    }

    private final void onStartedCase0() {
    }

    private final void onStartedDefault() {
    }

    @Override
    public final void onStarted() {
        switch (this.mode) {
        }
    }

    @Override
    public final void onFinished() {
        switch (this.mode) {
            case 0:
                AppState.progressLiveData.h(null);
                Reloader.reloadProgress();
                return;
            default:
                AppState.statusLiveData.h(null);
                Reloader.reloadStatus();
                return;
        }
    }
}
