/*
 * Declaration-only stand-in: a Google API client interface, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package com.google.android.gms.common.internal;

public interface e_2 {
}
