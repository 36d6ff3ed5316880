package encoding;

import java.io.IOException;

/**
 * Where an ObjectEncoder writes an object's named fields.
 */
public interface ObjectEncoderContext {
    ObjectEncoderContext add(String name, Object value) throws IOException;
}
