/*
 * Declaration-only stand-in: the Analytics flag supplier interface (zza), merged by the optimizer into
 * faceset/FaceSetUtils under this name. No job of the app reaches it.
 */
package f3;

public interface y_2 {
    Object zza();
}
