/*
 * Swaps System.out for an in-memory stream while an action runs, and returns what it printed.
 */
package com.caltarex.sms;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What an action prints on System.out. */
public final class Stdout {
    public interface Action {
        void run() throws Exception;
    }

    public static String of(Action action) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            // Restoring happens in finally, so an action that throws cannot leave output
            // redirected.
            System.setOut(old);
        }
        return out.toString();
    }
}
