/*
 * Static helpers that the byte classes rely on for bounds checks, byte-range comparison and
 * rethrowing any Throwable without a throws clause.
 */
package app.bytes;

import java.nio.charset.Charset;

public final class Util {
  public static final Charset UTF_8 = Charset.forName("UTF-8");


  /**
   * Throws a disguised checked exception.
   */
  public static void sneakyRethrow(Throwable t) {
    // T is bound to Error, so callers need no throws clause, and erasure turns the cast into a
    // no-op that throws t unchanged.
    Util.<Error>uncheckedThrow(t);
  }

  /**
   * Throws a disguised checked exception.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void uncheckedThrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  /**
   * Does no bounds checks, so callers must keep both ranges inside their arrays; a zero byteCount
   * returns true.
   */
  public static boolean arrayRangeEquals(
      byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
    for (int i = 0; i < byteCount; i++) {
      if (a[i + aOffset] != b[i + bOffset]) {
        return false;
      }
    }
    return true;
  }

  /**
   * @throws ArrayIndexOutOfBoundsException if {@code size} and {@code offset}/{@code byteCount} are
   * inconsistent.
   */
  public static void checkOffsetAndCount(long size, long offset, long byteCount) {
    // The OR has its sign bit set if either value is negative, and size - offset < byteCount
    // avoids overflowing offset + byteCount; for example, size 10, offset 4 and byteCount 7
    // throws.
    if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
      throw new ArrayIndexOutOfBoundsException(
          String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
    }
  }
}
