// Stand-in for a Google Mobile Ads internal (com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel, what an ad overlay shows) with the fields merged app code reads (declaration only: no ad overlay opens here).
package com.google.android.gms.ads.internal.overlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class AdOverlayInfoParcel implements Parcelable {
    /** The intent an ad click launches. */
    public static class LaunchIntentInfo {
        public Intent v;
        public boolean w;
    }

    public interface ClickListener {
        void onAdClicked();
    }

    public interface EventListener {
        void zzdG();
    }

    public interface Host {
        Activity zzi();
    }

    public static class VersionInfo {
        public boolean d;
    }

    public LaunchIntentInfo a;
    public ClickListener b;
    public Object c;
    public Host d;
    public Object v;
    public int x;
    public VersionInfo z;
    public EventListener H;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
    }
}
