// Stand-in for Firebase Storage's OnProgressListener: told as a transfer goes on.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
