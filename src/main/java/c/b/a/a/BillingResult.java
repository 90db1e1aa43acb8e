/*
 * Mutable pair of a numeric response code and a debug message, handed to the listener callbacks.
 */
package c.b.a.a;

public final class BillingResult {
    public int responseCode;
    public String debugMessage;
}
