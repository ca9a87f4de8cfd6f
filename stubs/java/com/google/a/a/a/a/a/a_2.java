/*
 * Stand-in for the renamed copy of the desugar runtime's ThrowableExtension, which no registry
 * serves. a(Throwable) prints the stack trace, as ThrowableExtension.printStackTrace does.
 */
package com.google.a.a.a.a.a;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public final class a_2 {

    private a_2() {
    }

    public static void a(Throwable throwable) {
        ThrowableExtension.printStackTrace(throwable);
    }
}
