/*
 * Declaration-only stand-in: an Analytics service that logs events (y = measurement, zzl = its worker), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package com.google.android.gms.measurement.internal;

public class b_2 {
    public f3.g0_2 y;

    public Worker zzl() {
        return null;
    }

    public static class Worker {
        public void x(Runnable task) {
        }
    }
}
