package com.dorvavex.danladikm;

/** A cache connection's holder; the screen keeps one field of this type. */
final class CacheSession {
}
