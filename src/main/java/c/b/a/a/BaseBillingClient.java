/*
 * Base type whose one requirement is a readiness check; BillingClientImpl supplies the rule.
 */
package c.b.a.a;

public abstract class BaseBillingClient {

    public abstract boolean isReady();
}
