/*
 * Unchecked exception thrown by the reflection helpers, built from a cause, a message, or both.
 */
package com.dorbeno.util;

public final class ReflectException extends RuntimeException {

    public ReflectException(Exception kind) {
        super(kind);
    }

    public ReflectException(String message, Exception kind) {
        super(message, kind);
    }

    public ReflectException(String string) {
        super(string);
    }
}
