/*
 * Declaration-only stand-in: a library provider interface (get), merged by the optimizer into
 * faceset/FaceSetUtils under this name. No job of the app reaches it.
 */
package R3;

public interface i {
    Object get();
}
