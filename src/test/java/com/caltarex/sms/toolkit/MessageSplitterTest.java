/*
 * Checks how MessageSplitter splits long 7-bit and UCS2 texts into concatenated parts that each
 * carry a user data header. Each split method fills the given String array with hex parts and
 * returns the part count, or 0 when the text fits in one message. The header checks read fixed
 * positions in that hex, and main's own self-checks are run and must report no failure.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.sms.Stdout;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;

public class MessageSplitterTest {
    /**
     * Returns s repeated n times.
     */
    private static String repeat(String s, int n) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < n; i++)
            b.append(s);
        return b.toString();
    }

    @Test
    public void longTextIsSplitIntoPartsWithAConcatenationHeader() {
        SubmitMessage msg = new SMSSubmit();
        msg.setType(1);
        msg.setDCS((short) 0);
        msg.setConcatenationMethod(1);
        String[] parts = new String[5];
        msg.setUserData(repeat("A", 160));
        // 160 characters fit in one 7-bit message, so the call returns 0 and nothing is split; 161
        // characters need two parts.
        assertEquals(0, MessageSplitter.splitTextMessageForConcatenation(msg, parts));
        msg.setUserData(repeat("A", 161));
        assertEquals(2, MessageSplitter.splitTextMessageForConcatenation(msg, parts));
        // UDHL 05, IEI 00, IEL 03, a random reference, 2 parts, part number
        assertTrue(parts[0], parts[0].startsWith("050003") && parts[0].substring(8, 12).equals("0201"));
        // In the hex, characters 8 to 11 are the total 02 and the part number; characters 6 and 7
        // hold the random reference, so they are not compared.
        assertTrue(parts[1], parts[1].startsWith("050003") && parts[1].substring(8, 12).equals("0202"));
    }

    @Test
    public void ucs2TextIsSplitEvery67Characters() {
        SubmitMessage msg = new SMSSubmit();
        msg.setType(0);
        msg.setDCS((short) 8);
        msg.setConcatenationMethod(1);
        String[] parts = new String[5];
        // Each "7500" is one UCS2 character in hex: 70 characters fit in one message, so 0 is
        // returned, and 71 need two parts of at most 67 characters.
        msg.setUserData(repeat("7500", 70));
        assertEquals(0, MessageSplitter.splitUCS2TextMessageForConcatenation(msg, parts));
        msg.setUserData(repeat("7500", 70) + "1170");
        assertEquals(2, MessageSplitter.splitUCS2TextMessageForConcatenation(msg, parts));
        // substring(8) skips the 050003 start of the header and the reference byte; the first part
        // holds 67 characters, and the second holds the remaining 3 plus the last one.
        assertEquals("0201" + repeat("7500", 67), parts[0].substring(8));
        assertEquals("0202" + repeat("7500", 3) + "1170", parts[1].substring(8));
    }

    @Test
    public void theSelfChecksOfTheMainRunToTheEnd() throws Exception {
        String out = Stdout.of(() -> MessageSplitter.main(new String[0]));
        // main prints the result of each check; the OK line for the 2-part UCS2 case, and no
        // "failed" text anywhere, show that every check ran to the end.
        assertTrue(out, out.contains("Split 8-bit UCS2 2 part OK."));
        assertFalse(out, out.toLowerCase().contains("failed"));
    }

    @Test
    public void extensionCharactersTakeTwoSeptetsEach() {
        SubmitMessage msg = new SMSSubmit();
        msg.setType(1);
        msg.setDCS((short) 0);
        msg.setConcatenationMethod(1);
        String[] parts = new String[5];
        // 150 characters, 170 septets: 153 in the first part, 17 in the second
        msg.setUserData(repeat("{", 20) + repeat("a", 130));
        assertEquals(2, MessageSplitter.splitTextMessageForConcatenation(msg, parts));
        // The second part is 6 header bytes plus 17 septets at 7 bits each (119 bits, rounded up
        // to 15 bytes), so 21 bytes, or 42 hex digits.
        assertEquals(2 * (6 + 15), parts[1].length());
    }

    @Test
    public void partsBeyondTheArrayAreDropped() {
        SubmitMessage msg = new SMSSubmit();
        msg.setType(1);
        msg.setDCS((short) 0);
        msg.setConcatenationMethod(1);
        String[] parts = new String[2];
        msg.setUserData(repeat("A", 400)); // 3 parts of 7-bit text
        // Only as many parts as the array holds are filled and counted: 2 is returned although the
        // text needs 3.
        assertEquals(2, MessageSplitter.splitTextMessageForConcatenation(msg, parts));
        // The total in the header is 02, the array size, not the 3 the text would need; the UCS2
        // case below behaves the same way.
        assertEquals("0202", parts[1].substring(8, 12));
        msg.setType(0);
        msg.setDCS((short) 8);
        msg.setUserData(repeat("7500", 250)); // 4 parts of UCS2
        assertEquals(2, MessageSplitter.splitUCS2TextMessageForConcatenation(msg, parts));
        assertEquals("0202", parts[1].substring(8, 12));
    }
}
