/*
 * Declaration-only stand-in: a library supplier interface (its one method hands out a new object),
 * merged by the optimizer into faceset/FaceSetUtils under this name. No job of the app reaches it.
 */
package H1;

public interface a_2 {
    Object a();
}
