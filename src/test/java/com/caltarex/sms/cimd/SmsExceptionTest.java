/*
 * Runs SmsException.main with both standard streams redirected into buffers and checks what it
 * writes to each.
 */
package com.caltarex.sms.cimd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SmsExceptionTest {
    @Test
    public void mainPrintsTheChainDownToTheRootCause() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The old streams are kept and put back in finally, so a failing main cannot leave later
        // tests writing into these buffers.
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            SmsException.main(new String[0]);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        String nl = System.lineSeparator();
        // Stdout must hold the exception's toString and then its bare message; stderr must start
        // with the message and the root IOException, so only that prefix is matched.
        assertEquals("com.caltarex.sms.cimd.SmsException: sms kannel internal exception" + nl
                + "sms kannel internal exception" + nl, out.toString());
        assertTrue(err.toString(), err.toString().startsWith("com.caltarex.sms.cimd.SmsException: sms kannel internal exception,"
                + " root exception=java.io.IOException: could not connect to apache!"));
    }
}
