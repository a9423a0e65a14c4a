/*
 * Checked exception for rendering failures that carries a return-value code, set to "unknown" when
 * none is given, and a message built from the parts it is given; isRetryable checks that code
 * against a fixed list.
 */
package com.ixneren.video.rendering;

import java.util.Arrays;

public class RenderException extends Exception {
    private static final String[] retryableCodes = {
        "2692"
    };

    private String returnValue;

    RenderException(String message) {
        super(message);
        this.returnValue = "unknown";
    }

    RenderException(String message, String returnValue, String description) {
        super("Message:" + message + " Retval: " + returnValue + " Description [" + (description == null ? "Unavailable" : description) + "]");
        this.returnValue = returnValue;
    }

    RenderException(String message, Throwable cause) {
        super(message, cause);
        this.returnValue = "unknown";
    }

    String getReturnValue() {
        return returnValue;
    }

    public boolean isRetryable() {
        // Exact string match against the list, so a code of "unknown" or null is never retryable.
        return Arrays.asList(retryableCodes).contains(returnValue);
    }
}
