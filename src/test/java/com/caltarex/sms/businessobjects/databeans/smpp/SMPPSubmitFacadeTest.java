/*
 * Tests the SMPP submit facades without a link. A user data header is put in front of the user
 * data and taken off again. A message class is set in the DCS and cleared. Reference numbers
 * beyond the signed 16-bit range survive. A long submit-multi keeps its text, destinations and
 * SMSC config through Java serialization.
 */
package com.caltarex.sms.businessobjects.databeans.smpp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.Test;

import com.caltarex.sms.config.SmscConfig;
import com.caltarex.sms.toolkit.Coder;

/** The submit facades the agent builds from the ESME's PDUs, as proxylets change them and table 32 stores them. */
public class SMPPSubmitFacadeTest {
    /**
     * Hex of the facade's full user data with any header bytes included, so header and body are
     * compared as one string.
     */
    private static String data(SMPPShortMessageFacade f) {
        return Coder.bytesToHexString(f.getUserData());
    }

    @Test
    public void headersAreAddedToAndRemovedFromTheUserData() {
        SMPPSubmitMessageFacade f = new SMPPSubmitMessageFacade();
        f.setUserData("hello");
        f.setUserDataHeader("0500030A0201");
        // The six header bytes come before the five bytes of "hello"; a null header then strips
        // them, leaving only the text.
        assertEquals("0500030A020168656C6C6F", data(f));
        f.setUserDataHeader((byte[]) null);
        assertEquals("68656C6C6F", data(f));
        // With type 0 the user data string is read as hex, and a header given as a byte array
        // lands in front of it just as the hex form did.
        f.setType(0);
        f.setUserData("C8414243");
        f.setUserDataHeader(new byte[] {5, 0, 3, 10, 2, 1});
        assertEquals("0500030A0201C8414243", data(f));
    }

    @Test
    public void messageClassIsSetAndRemovedInTheDcs() {
        SMPPSubmitMessageFacade f = new SMPPSubmitMessageFacade();
        f.setMessageClass((short) 1);
        assertEquals(0x11, f.getDCS());
        f.setMessageClass((short) -1);
        f.setMessageClass((short) -1);
        assertEquals(0, f.getDCS());
    }

    @Test
    public void messageReferencesKeepSixteenBits() {
        SMPPSubmitMessageFacade f = new SMPPSubmitMessageFacade();
        // 40000 is above 32767, so a signed short would wrap; each facade must keep the reference
        // as an unsigned 16-bit value.
        f.setMessageRefNumber(40000);
        assertEquals(40000, f.getMessageRefNumber());
        SMPPSubmitMultiMessageFacade m = new SMPPSubmitMultiMessageFacade();
        m.setMessageRefNumber(40000);
        assertEquals(40000, m.getMessageRefNumber());
    }

    @Test
    public void aLongSubmitMultiIsReadBackWithItsSmsc() throws Exception {
        SMPPSubmitMultiMessageFacade m = new SMPPSubmitMultiMessageFacade();
        m.setDestinationAddresses(new String[] {"0611111111", "0622222222", "0633333333"});
        // 25 copies of the 10-character "long text " make 250 characters, more than a single
        // 160-character message holds.
        String text = String.join("", Collections.nCopies(25, "long text "));
        m.setUserData(text);
        SmscConfig smsc = new SmscConfig();
        smsc.setHost("smsc1");
        m.setSmscConfig(smsc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(m);
        out.close();
        // The object read back from the serialized bytes must keep the text, all three
        // destinations and the SMSC host.
        SMPPSubmitMultiMessageFacade read = (SMPPSubmitMultiMessageFacade) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(text, read.getUserDataAsString());
        assertEquals(3, read.getSubmitMulti().getNumberOfDests());
        assertEquals("smsc1", read.getSmscConfig().getHost());
    }
}
