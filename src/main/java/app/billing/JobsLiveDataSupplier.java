/*
 * Creates a new empty p holder on each a() call; JobHandler passes the shared instance to its lazy
 * jobs wrapper.
 */
package app.billing;

import c.c.d.y.k_2;

import j.o.p;

import m.m.b.a;
import m.m.c.h;

public final class JobsLiveDataSupplier extends h implements a<p<k_2>> {

    public static final JobsLiveDataSupplier instance = new JobsLiveDataSupplier();

    public JobsLiveDataSupplier() {
        super(0);
    }

    @Override
    public final p<k_2> a() {
        return new p<k_2>();
    }
}
