/*
 * Null-tolerant equality: two nulls are equal, otherwise a.equals(b) decides.
 */
package com.dorvavex.danladikm;

final class ObjectHelper {

    static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
