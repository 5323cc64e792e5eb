/*
 * Checks SMSSubmit on its own in four cases. Its command-line main prints the message it builds
 * from options. Recipients added one at a time join into a comma list. Custom attributes come back
 * by name and appear in toString. A message class is written into the DCS and cleared from it.
 * Each test builds its own SMSSubmit, so no state passes between tests.
 */
package com.caltarex.sms.businessobjects.databeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.caltarex.sms.Stdout;

public class SMSSubmitTest {
    @Test
    public void mainPrintsTheMessageBuiltFromItsOptions() throws Exception {
        String out = Stdout.of(() -> SMSSubmit.main(
                new String[] {"-srcaddr", "123", "-destaddr", "0611111111,0622222222", "-srr", "hello"}));
        // The whole printed text is the failure message, so a mismatch shows exactly what main
        // wrote.
        assertTrue(out, out.startsWith("Found message:"));
        assertTrue(out, out.contains("To: 0611111111,0622222222"));
        assertTrue(out, out.contains("From: 123"));
        assertTrue(out, out.contains("body: hello"));
    }

    @Test
    public void recipientsAddedOneByOneMakeTheList() {
        SMSSubmit sm = new SMSSubmit();
        sm.addDestinationAddress("0611111111");
        sm.addDestinationAddress("0622222222");
        assertTrue(sm.toString(), sm.toString().startsWith("To: 0611111111,0622222222"));
    }

    @Test
    public void customAttributesAreKeptAndPrinted() {
        SMSSubmit sm = new SMSSubmit();
        sm.setMessageAttribute("Operator", "orange");
        sm.setMessageAttribute("Retries", Integer.valueOf(3));
        assertEquals("orange", sm.getMessageAttribute("Operator"));
        String out = sm.toString();
        assertTrue(out, out.contains("Operator: orange") && out.contains("Retries: 3"));
    }

    @Test
    public void messageClassIsSetAndRemovedInTheDcs() {
        SMSSubmit sm = new SMSSubmit();
        sm.setMessageClass((short) 1);
        // 0x11 is 0x10, which flags the class as present, plus class 1 in the low bits.
        assertEquals(0x11, sm.getDCS());
        sm.setMessageClass((short) -1);
        // The second clear checks that clearing an already cleared class still leaves the DCS at
        // 0.
        sm.setMessageClass((short) -1);
        assertEquals(0, sm.getDCS());
    }
}
