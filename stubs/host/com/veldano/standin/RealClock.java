/*
 * Part of the stand-ins: wall-clock time. Robolectric replaces System.nanoTime and
 * currentTimeMillis in the library's (instrumented) classes with its own clock, which moves only
 * as the main looper is idled; this package is not instrumented, so this reads the real one.
 */
package com.veldano.standin;

public final class RealClock {
    private RealClock() {
    }

    public static long nanos() {
        return System.nanoTime();
    }
}
