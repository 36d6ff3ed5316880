package com.brilerio.qtecg.server;

import java.io.Serializable;

/**
 * A response that may carry an error with a code and a message instead of its data.
 */
public class ErrorResponse implements Serializable {

    private Error error;

    public boolean isError() {
        return error != null;
    }

    public Error getError() {
        return error;
    }

    public static class Error implements Serializable {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
