/*
 * A closeable, flushable destination written from a Buffer with a byte count; flush and close
 * declare no IOException.
 */
package app.bytes;

import java.io.Closeable;
import java.io.Flushable;

public interface BufferSink extends Closeable, Flushable {
  void write(Buffer source, long byteCount);

  @Override void flush();

  @Override void close();
}
