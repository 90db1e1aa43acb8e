// Stand-in for Firebase Storage's OnPausedListener: told when a transfer pauses (the stand-in never pauses).
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {
    void onPaused(ProgressT snapshot);
}
