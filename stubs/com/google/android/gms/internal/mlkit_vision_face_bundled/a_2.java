// Declaration-only stand-in for an ML Kit face detection internal helper that the optimizer merged
// into app code (JobSetupHandler's unreachable action 7 calls a_2.v(value) before it throws).
package com.google.android.gms.internal.mlkit_vision_face_bundled;

public final class a_2 {
    private a_2() {}

    public static void v(Object value) {}
}
