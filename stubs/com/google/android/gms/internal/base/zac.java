/*
 * Declaration-only stand-in: Google's parcel helper (zac = write a parcelable), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package com.google.android.gms.internal.base;

import android.os.Parcel;

public final class zac {
    private zac() {
    }

    public static void zac(Parcel parcel, Object value) {
    }
}
