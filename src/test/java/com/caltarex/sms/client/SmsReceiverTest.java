package com.caltarex.sms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.caltarex.sms.Rig;

/** F2: SmsReceiver prints the messages its channels receive, or those of every channel. */
public class SmsReceiverTest {
    @Test
    public void printsWhatArrivesOnItsChannelThenOnAll() throws Exception {
        Rig rig = new Rig("smsclients.conf.smpp.2=b1;true;B;localhost;@SMSC;true;false;false;5;1;;txclient;;password;0;0;;1;1;\n");
        try (Rig.Out out = new Rig.Out()) {
            SmsReceiver.main(new String[] { "Caltarex" });
            rig.smsc.deliver("0611111111", "1234", "first");
            // the SMSC's own trace lines, printed from its threads, are left out
            String log = out.await("Message: first").replaceAll("(?m)^\\d\\d:\\d\\d:\\d\\d \\[.*\\n", "");
            assertTrue(log, log.contains("*** Message received ***\nMessage: SMPPDeliverMessage: \nSequence id: "));
            assertTrue(log, log.contains("\nMessage: first\nTo: 1234\nFrom: 0611111111"));
            SmsReceiver.main(new String[0]); // a second handler, on every link
            rig.smsc.deliver("0611111111", "1234", "second");
            Rig.await("printed three times", () -> Rig.count(out.text(), "Message: second") == 3);
            Thread.sleep(300);
            assertEquals(out.text(), 1, Rig.count(out.text(), "Message: first"));
            assertEquals(out.text(), 4, Rig.count(out.text(), "*** Message received ***"));
        } finally {
            rig.stop();
        }
    }
}
