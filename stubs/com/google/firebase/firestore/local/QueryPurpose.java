// Stand-in for Firestore's local.QueryPurpose: why a query target is listened to.
package com.google.firebase.firestore.local;

public enum QueryPurpose {
    LISTEN,
    EXISTENCE_FILTER_MISMATCH,
    LIMBO_RESOLUTION
}
