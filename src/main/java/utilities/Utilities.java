/*
 * Throws AssertionError with a prefixed message whenever the condition is false, whether or not
 * JVM assertions are enabled.
 */
package utilities;

public final class Utilities {
    private Utilities() {
    }

    public static void hardAssert(boolean condition) {
        hardAssert(condition, "");
    }

    public static void hardAssert(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("hardAssert failed: " + message);
        }
    }
}
