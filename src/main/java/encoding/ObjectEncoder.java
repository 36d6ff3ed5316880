package encoding;

import java.io.IOException;

/**
 * Writes the fields of an object of type T through the context.
 */
public interface ObjectEncoder<T> {
    void encode(T obj, ObjectEncoderContext ctx) throws IOException;
}
