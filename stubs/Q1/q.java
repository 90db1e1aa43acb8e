/*
 * Declaration-only stand-in: a library object built over an executor, which faceset/FaceSetUtils'
 * provider branch hands out under this name. No job of the app reaches it.
 */
package Q1;

import java.util.concurrent.Executor;

public class q {
    public q(Executor executor, int kind) {
    }
}
