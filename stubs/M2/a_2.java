/*
 * Declaration-only stand-in: a Google API service proxy (zaa = new parcel, zad = transact), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package M2;

import android.os.Parcel;

public class a_2 {
    public Parcel zaa() {
        return null;
    }

    public void zad(int code, Parcel parcel) {
    }
}
