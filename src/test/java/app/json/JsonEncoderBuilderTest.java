/*
 * Checks the serializers that JsonEncoderBuilder builds: registered object types, nested objects,
 * dates, lists and nulls. It also checks that a type with no encoder fails.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import encoding.EncodingException;
import encoding.ObjectSerializer;

@RunWith(RobolectricTestRunner.class)
public class JsonEncoderBuilderTest {
    /**
     * The fixture classes have no encoders of their own; the test registers one for each.
     */
    private static final class Place {
        final String city = "Oslo";
    }

    private static final class Visit {
        final Place place = new Place();
        final Date at = new Date(0);
        final List<Integer> scores = List.of(1, 2);
        final String note = null;
    }

    private static String serialize(ObjectSerializer serializer, Object obj) throws IOException {
        StringWriter out = new StringWriter();
        serializer.serialize(obj, out);
        return out.toString();
    }

    @Test
    public void writesNestedObjectsDatesAndNullsAsTheBuilderIsSet() throws IOException {
        // One encoder is registered through the configure callback and the other directly. Visit's
        // encoder adds place, so Place's encoder writes the nested object.
        JsonEncoderBuilder builder = new JsonEncoderBuilder()
                .configure(registry -> registry.registerObjectEncoder(Place.class, (place, ctx) -> ctx.add("city", place.city)))
                .registerObjectEncoder(Visit.class, (visit, ctx) -> ctx.add("place", visit.place).add("at", visit.at)
                        .add("scores", visit.scores).add("note", visit.note).add("done", true));
        ObjectSerializer serializer = builder.buildSerializer();

        // Date(0) becomes an ISO-8601 UTC string with milliseconds, the List a JSON array, and the
        // null field an explicit null.
        assertEquals("{\"place\":{\"city\":\"Oslo\"},\"at\":\"1970-01-01T00:00:00.000Z\",\"scores\":[1,2],\"note\":null,\"done\":true}",
                serialize(serializer, new Visit()));
        // The flag is changed after buildSerializer, yet the same serializer then omits the null
        // note, so a built serializer follows the builder's current setting.
        builder.setIgnoreNulls(true);
        assertEquals("{\"place\":{\"city\":\"Oslo\"},\"at\":\"1970-01-01T00:00:00.000Z\",\"scores\":[1,2],\"done\":true}",
                serialize(serializer, new Visit()));
    }

    @Test
    public void aTypeWithoutEncoderFails() {
        // A plain Object has no registered encoder, so serializing it throws EncodingException.
        assertThrows(EncodingException.class, () -> serialize(new JsonEncoderBuilder().buildSerializer(), new Object()));
    }
}
