/*
 * Declaration-only stand-in: a Google API request parcel, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package com.google.android.gms.common.internal;

public class v_2 {
}
