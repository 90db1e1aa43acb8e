/*
 * Supplier whose kind picks what get returns. Kind 0 returns the result of calling a with
 * faceModels on the shared FirebaseFirestore instance. Any other kind returns a new, empty
 * MutableLiveData on every call.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice;

import androidx.lifecycle.MutableLiveData;

import com.google.firebase.firestore.FirebaseFirestore;

public final class FactorySupplier implements functions.ContextSupplier {
    public final int kind;

    public FactorySupplier(int kind2) {
        this.kind = kind2;
    }

    public final Object get() {
        switch (this.kind) {
            case 0:
                return FirebaseFirestore.getInstance().a("faceModels");
            default:
                return new MutableLiveData();
        }
    }
}
