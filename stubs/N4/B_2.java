/*
 * Declaration-only stand-in: a Firestore view snapshot (the raw result a listener gets before it is
 * wrapped), merged by the optimizer into app/firestore/FirestoreListener under this name.
 * No job of the app reaches it.
 */
package N4;

public class B_2 {
    public DocumentSet b;
    public boolean e;
    public KeySet f;

    public static class DocumentSet {
        public Documents a;
    }

    public static class Documents {
        public int size() {
            return 0;
        }

        public Object f(Object key) {
            return null;
        }
    }

    public static class KeySet {
        public Keys a;
    }

    public static class Keys {
        public boolean e(Object key) {
            return false;
        }
    }
}
