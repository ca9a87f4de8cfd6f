/*
 * Stand-in for the desugar runtime's ThrowableExtension (Android build tools), which no registry
 * serves. A small working replacement: only the member the code calls.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    /** Prints the throwable and its cause chain to standard error. */
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
