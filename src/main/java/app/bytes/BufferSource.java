/*
 * A closeable source read into a Buffer with a byte count; close declares no IOException.
 */
package app.bytes;

import java.io.Closeable;

public interface BufferSource extends Closeable {
  long read(Buffer sink, long byteCount);

  @Override void close();
}
