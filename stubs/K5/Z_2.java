/*
 * Declaration-only stand-in: gRPC metadata, merged by the optimizer into app/wrapper/TaggedWrapper under this name.
 * No job of the app reaches it.
 */
package K5;

public class Z_2 {
}
