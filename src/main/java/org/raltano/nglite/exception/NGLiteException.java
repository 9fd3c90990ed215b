/*
 * Checked exception with a message; the delegate exception extends it and the interpreter and
 * predictors declare it.
 */
package org.raltano.nglite.exception;

public class NGLiteException extends Exception {
    public NGLiteException(String message) {
        super(message);
    }
}
