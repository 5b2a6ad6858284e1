/*
 * Builds a FileSystemException from file, other-file and reason strings and returns it unthrown.
 */
package com.google.common.io;

import java.nio.file.FileSystemException;

public abstract class I_2 {
    public static FileSystemException a(String file, String other,
                                        String reason)
    {
        return new FileSystemException(file, other, reason);
    }
}
