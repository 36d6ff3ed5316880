package encoding;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes an object graph to a Writer.
 */
public interface ObjectSerializer {
    void serialize(Object obj, Writer output) throws IOException;
}
