/*
 * Holds one static method, a(), whose body is empty.
 */
package com.google.common.io;

public abstract class J_2 {
    public static void a() {}
}
