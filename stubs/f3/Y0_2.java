/*
 * Declaration-only stand-in: the Analytics session controller, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package f3;

import android.os.Bundle;

public class Y0_2 {
    public Object b;

    public void o() {
    }

    public void v() {
    }

    public Prefs m() {
        return null;
    }

    public g0_2.Logger zzj() {
        return null;
    }

    public Events p() {
        return null;
    }

    public static class Prefs {
        public BooleanPref A;
        public LongPref E;
        public LongPref F;
        public StringPref K;

        public boolean u(long time) {
            return false;
        }
    }

    public static class BooleanPref {
        public void a(boolean value) {
        }

        public boolean b() {
            return false;
        }
    }

    public static class LongPref {
        public void b(long value) {
        }
    }

    public static class StringPref {
        public String k() {
            return null;
        }
    }

    public static class Events {
        public void v(long time, long value, String origin, String name) {
        }

        public void G(String origin, String name, Bundle params, long time) {
        }
    }
}
