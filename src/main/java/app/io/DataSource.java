/*
 * A named, identified source that opens an input stream and must be closed.
 */
package app.io;

import java.io.Closeable;
import java.io.InputStream;

public interface DataSource extends Closeable {
   boolean isReady();

   InputStream openStream();

   String getName();

   String getId();
}
