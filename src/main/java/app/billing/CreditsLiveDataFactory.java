/*
 * Supplies BillingManager's credits holder: each call to a() returns a new p<Integer>, and
 * super(0) is passed to m.m.c.h.
 */
package app.billing;

import j.o.p;

public final class CreditsLiveDataFactory extends m.m.c.h implements m.m.b.a<p<Integer>> {
    public static final CreditsLiveDataFactory INSTANCE = new CreditsLiveDataFactory();

    public CreditsLiveDataFactory() {
        super(0);
    }

    @Override
    public final p<Integer> a() {
        return new p<>();
    }
}
