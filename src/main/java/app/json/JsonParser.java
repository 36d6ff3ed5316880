package app.json;

import com.google.gson.Gson;

import java.io.Reader;

/**
 * Reads and writes the app's JSON files with Gson. An empty input gives null.
 */
public class JsonParser {
    private final Gson gson = new Gson();

    public String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public <T> T fromJson(Reader reader, Class<T> clazz) {
        return gson.fromJson(reader, clazz);
    }

    /**
     * Like fromJson, but malformed JSON is reported as a JsonParseException.
     */
    public <T> T parseJson(Reader reader, Class<T> clazz) throws JsonParseException {
        try {
            return gson.fromJson(reader, clazz);
        } catch (com.google.gson.JsonParseException e) {
            throw new JsonParseException(e.getMessage(), e);
        }
    }
}
