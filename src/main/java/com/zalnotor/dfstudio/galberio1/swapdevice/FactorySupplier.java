/*
 * Supplier whose kind picks what get returns. Kind 0 returns the faceModels collection of the
 * shared FirebaseFirestore instance. Any other kind returns a new, empty
 * MutableLiveData on every call.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice;

import androidx.lifecycle.MutableLiveData;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.function.Supplier;

public final class FactorySupplier implements Supplier<Object> {
    public final int kind;

    public FactorySupplier(int kind2) {
        this.kind = kind2;
    }

    public final Object get() {
        switch (this.kind) {
            case 0:
                return FirebaseFirestore.getInstance().collection("faceModels");
            default:
                return new MutableLiveData();
        }
    }
}
