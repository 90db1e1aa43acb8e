/*
 * Declaration-only stand-in: a library factory interface (its one method makes a new list), merged
 * by the optimizer into faceset/FaceSetUtils under this name. No job of the app reaches it.
 */
package T5;

public interface a_2 {
    Object b();
}
