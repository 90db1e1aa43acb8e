/*
 * Declaration-only stand-in: the Analytics measurement service, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package f3;

public class g0_2 {
    public String b;
    public Logger v;

    public static void d(Object component) {
    }

    public boolean e() {
        return false;
    }

    public Lifecycle j() {
        return null;
    }

    public static class Logger {
        public Level t;
        public Level B;

        public boolean w(int level) {
            return false;
        }
    }

    public static class Level {
        public void b(String message) {
        }

        public void c(String message, Object arg) {
        }
    }

    public static class Lifecycle {
        public void x() {
        }
    }
}
