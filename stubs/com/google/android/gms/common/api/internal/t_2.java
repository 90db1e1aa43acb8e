/*
 * Declaration-only stand-in: a Google API remote call (accept), merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.tasks.TaskCompletionSource;

public interface t_2<A, T> {
    void accept(A client, TaskCompletionSource<T> source);
}
