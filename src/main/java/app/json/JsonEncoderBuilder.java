/*
 * Collects per-class encoders and options, then hands them to a serializer that writes JSON. Each
 * class maps to either an object encoder or a value encoder, never both, because registering one
 * kind removes the class from the other map. String, Boolean and Date start with value encoders,
 * and configure lets an EncoderConfigurator register more through this builder. Each serialize
 * call creates a fresh JsonEncoder over the writer, encodes the root object, then closes the
 * encoder.
 */
package app.json;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import encoding.EncodingException;
import encoding.ObjectEncoder;
import encoding.ObjectSerializer;
import encoding.ValueEncoder;
import encoding.ValueEncoderContext;
import encodingconfig.EncoderConfigurator;
import encodingconfig.EncoderRegistry;

public final class JsonEncoderBuilder implements EncoderRegistry<JsonEncoderBuilder> {

    /**
     * Default fallback: it fails the encoding with an error naming the object's canonical class
     * name.
     */
    private static final ObjectEncoder<Object> unknownTypeEncoder = (obj, ctx) -> {
        throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
    };

    private static final ValueEncoder<String> stringEncoder = (str, ctx) -> ctx.add(str);

    private static final ValueEncoder<Boolean> booleanEncoder = (bool, ctx) -> ctx.add(bool);

    private static final DateEncoder dateEncoder = new DateEncoder();

    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();

    private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();

    private ObjectEncoder<Object> fallbackEncoder = unknownTypeEncoder;

    private boolean ignoreNulls = false;

    /**
     * The defaults are registered first, so a configurator or a later call for String, Boolean or
     * Date replaces them, and can even switch them to object encoders.
     */
    public JsonEncoderBuilder() {
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    /**
     * Create an ObjectSerializer
     *
     * @return the resulting serializer object
     */
    public ObjectSerializer buildSerializer() {
        return new ObjectSerializer() {
            @Override
            public void serialize(Object obj, Writer output) throws IOException {
                // The anonymous class reads the builder's fields on every call, so settings
                // changed after buildSerializer still affect serializers built earlier.
                JsonEncoder encoder = new JsonEncoder(output, objectEncoders, valueEncoders, fallbackEncoder, ignoreNulls);
                encoder.encode(obj, false);
                // close runs only if encode returns normally; an exception thrown by encode skips
                // it.
                encoder.close();
            }
        };
    }

    /**
     * Apply some encoder configuration
     *
     * @param configurator the configurator’s implementation
     * @return this, builder style
     */
    public JsonEncoderBuilder configure(EncoderConfigurator configurator) {
        configurator.configure(this);
        return this;
    }

    /**
     * Sets the ignoreNulls flag passed to each encoder created by the serializer
     *
     * @param ignoreNulls whether nulls should be ignored
     * @return this, builder style
     */
    public JsonEncoderBuilder setIgnoreNulls(boolean ignoreNulls) {
        this.ignoreNulls = ignoreNulls;
        return this;
    }

    @Override
    public <T> JsonEncoderBuilder registerObjectEncoder(Class<T> clazz, ObjectEncoder<? super T> objectEncoder) {
        // Removing the class from valueEncoders keeps the one-encoder-per-class rule;
        // registerValueEncoder does the mirror step.
        objectEncoders.put(clazz, objectEncoder);
        valueEncoders.remove(clazz);
        return this;
    }

    public <T> JsonEncoderBuilder registerValueEncoder(Class<T> clazz, ValueEncoder<? super T> valueEncoder) {
        valueEncoders.put(clazz, valueEncoder);
        objectEncoders.remove(clazz);
        return this;
    }

    private static final class DateEncoder implements ValueEncoder<Date> {

        private static final DateFormat formatter;

        static {
            // The zone is fixed to UTC, so new Date(0) is written as "1970-01-01T00:00:00.000Z"
            // whatever the machine's default zone.
            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Date date, ValueEncoderContext ctx) throws IOException {
            ctx.add(formatter.format(date));
        }
    }
}
