/*
 * Completion callback for the purchase-document write in BillingManager.processPurchases. When
 * task.r() is false it builds an error text from task.m(); either way it ends with the tag check.
 */
package app.billing;

import app.util.Outlines;

import c.c.b.c.m.j_2;

public final class DocAddedListener<TResult> implements c.c.b.c.m.e<Void> {
    public static final DocAddedListener INSTANCE = new DocAddedListener<>();

    @Override
    public final void a(j_2<Void> task) {
        m.m.c.g.d(task, "docAddedTask");
        if (!task.r()) {
            Outlines.newBuilder("Insert error: ").append(task.m()).toString();
        }
        m.m.c.g.d("BillingLifecycle", "tag");
    }
}
