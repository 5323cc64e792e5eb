package com.caltarex.sms.businessobjects.databeans;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.caltarex.sms.Stdout;

public class SMSSubmitTest {
    @Test
    public void mainPrintsTheMessageBuiltFromItsOptions() throws Exception {
        String out = Stdout.of(() -> SMSSubmit.main(
                new String[] {"-srcaddr", "123", "-destaddr", "0611111111,0622222222", "-srr", "hello"}));
        assertTrue(out, out.startsWith("Found message:"));
        assertTrue(out, out.contains("To: 0611111111,0622222222"));
        assertTrue(out, out.contains("From: 123"));
        assertTrue(out, out.contains("body: hello"));
    }
}
