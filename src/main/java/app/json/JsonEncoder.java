package app.json;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;
import encoding.ValueEncoder;
import encoding.ValueEncoderContext;

/**
 * Writes one value as JSON through the registered encoders, and is the context they write into:
 * object encoders add named fields, value encoders add a single value.
 */
final class JsonEncoder implements ObjectEncoderContext, ValueEncoderContext {
    private final JsonWriter writer;
    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    private final ObjectEncoder<Object> fallbackEncoder;
    private final boolean ignoreNulls;

    JsonEncoder(Writer output, Map<Class<?>, ObjectEncoder<?>> objectEncoders, Map<Class<?>, ValueEncoder<?>> valueEncoders,
                ObjectEncoder<Object> fallbackEncoder, boolean ignoreNulls) {
        this.writer = new JsonWriter(output);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNulls = ignoreNulls;
    }

    /**
     * A null field is left out when nulls are ignored, else written as null.
     */
    @Override
    public JsonEncoder add(String name, Object value) throws IOException {
        if (value == null && ignoreNulls) {
            return this;
        }
        writer.name(name);
        return encode(value, false);
    }

    @Override
    public JsonEncoder add(String value) throws IOException {
        writer.value(value);
        return this;
    }

    @Override
    public JsonEncoder add(boolean value) throws IOException {
        writer.value(value);
        return this;
    }

    /**
     * Nulls, numbers, arrays, collections and maps are written as JSON. Any other value goes
     * through the encoder registered for its class, or else the fallback; an object encoder's
     * fields are wrapped in braces unless inline.
     */
    @SuppressWarnings("unchecked")
    JsonEncoder encode(Object value, boolean inline) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else if (value.getClass().isArray()) {
            writer.beginArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                encode(Array.get(value, i), false);
            }
            writer.endArray();
        } else if (value instanceof Collection) {
            writer.beginArray();
            for (Object item : (Collection<?>) value) {
                encode(item, false);
            }
            writer.endArray();
        } else if (value instanceof Map) {
            writer.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                add(String.valueOf(entry.getKey()), entry.getValue());
            }
            writer.endObject();
        } else if (valueEncoders.containsKey(value.getClass())) {
            ((ValueEncoder<Object>) valueEncoders.get(value.getClass())).encode(value, this);
        } else {
            ObjectEncoder<Object> encoder = (ObjectEncoder<Object>) objectEncoders.get(value.getClass());
            if (!inline) {
                writer.beginObject();
            }
            (encoder != null ? encoder : fallbackEncoder).encode(value, this);
            if (!inline) {
                writer.endObject();
            }
        }
        return this;
    }

    /**
     * Flushes what was written; the output stays open for its owner.
     */
    void close() throws IOException {
        writer.flush();
    }
}
