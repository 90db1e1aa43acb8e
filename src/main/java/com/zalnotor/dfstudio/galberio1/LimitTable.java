/*
 * Static HashMap, built once when the class loads, that maps the integer keys 0, 1 and 2 to the
 * values 0, 50000 and 500000.
 */
package com.zalnotor.dfstudio.galberio1;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class LimitTable {
    public static final HashMap limits;

    static {
        Pair pair = new Pair(0, 0);
        Pair pair2 = new Pair(1, 50000);
        limits = MapsKt.hashMapOf(pair, pair2, new Pair(2, 500000));
    }
}
