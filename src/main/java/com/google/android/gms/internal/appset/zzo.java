/*
 * Callback that receives a Status and an app set ID parcel. It turns a non-null parcel into
 * AppSetIdDetails using the parcel's id and scope, and uses null otherwise. It then passes the
 * status, the details and the stored TaskCompletionSource to c_2.h.
 */
package com.google.android.gms.internal.appset;

import appsetinfo.AppSetIdDetails;
import appsetinfo.AppSetIdParcel;

import com.bumptech.glide.c_2;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzo extends zze {
    final TaskCompletionSource zza;

    public zzo(zzp parent, TaskCompletionSource taskCompletionSource) {
        this.zza = taskCompletionSource;
    }

    public final void zzb(Status status, AppSetIdParcel parcel) {
        c_2.h(status, parcel != null ? new AppSetIdDetails(parcel.id, parcel.scope) : null, this.zza);
    }
}
