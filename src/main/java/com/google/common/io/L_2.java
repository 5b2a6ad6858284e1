/*
 * Wraps an IOException in a new unchecked DirectoryIteratorException and returns it unthrown.
 */
package com.google.common.io;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;

public abstract class L_2 {
    public static DirectoryIteratorException a(IOException cause) {
        return new DirectoryIteratorException(cause);
    }
}
