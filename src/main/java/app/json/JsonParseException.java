/*
 * Checked exception that JsonParser.parseJson throws for malformed JSON, keeping Gson's own
 * exception as its cause.
 */
package app.json;

public class JsonParseException extends Exception {
    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
