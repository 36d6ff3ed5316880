package encoding;

import java.io.IOException;

/**
 * Writes a value of type T as a single primitive through the context.
 */
public interface ValueEncoder<T> {
    void encode(T value, ValueEncoderContext ctx) throws IOException;
}
