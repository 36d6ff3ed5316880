/*
 * Logging entry points whose bodies are empty, so every message passed to them is dropped.
 */
package app.util;

@SuppressWarnings("unused")
public class Log2 {
    
    public static void verbose(String tag, String msg) {
    }
    
    public static void debug(String tag, String msg) {
    }
    
    public static void info(String tag, String msg) {
    }
    
    public static void warn(String tag, String msg) {
    }
    
    public static void error(String tag, String msg) {
    }
}
