/*
 * Unchecked exception for a value outside its allowed range.
 */
package org.fentanor;

public class RangeException extends RuntimeException {
    public RangeException(String message) {
        super(message);
    }
}
