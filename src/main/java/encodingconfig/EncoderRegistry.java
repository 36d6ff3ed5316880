package encodingconfig;

import encoding.ObjectEncoder;

/**
 * Takes the encoders for classes; T is the registry's own type, returned for chaining.
 */
public interface EncoderRegistry<T extends EncoderRegistry<T>> {
    <U> T registerObjectEncoder(Class<U> clazz, ObjectEncoder<? super U> objectEncoder);
}
