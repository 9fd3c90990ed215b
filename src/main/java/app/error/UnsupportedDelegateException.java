/*
 * Checked NGLite exception with a message; the classifier and detector builders catch it when
 * creating the GPU holder fails.
 */
package app.error;

import org.raltano.nglite.exception.NGLiteException;

public class UnsupportedDelegateException extends NGLiteException{
    public UnsupportedDelegateException(String message) {
        super(message);
    }
}
