/*
 * Checked exception for filter failures, with or without a message.
 */
package com.ixneren.imagefilters;

public class FilterException extends Exception {
    public FilterException() {
        super();
    }

    public FilterException(String msg) {
        super(msg);
    }
}
