/*
 * Runs ConcatenationHelper's command-line main on sample PDUs and checks that it reports
 * concatenation, found either in a user data header or in SAR optional parameters. Each case
 * captures the printed output and matches its reference, total and sequence lines through one
 * shared helper.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.caltarex.sms.Stdout;

public class ConcatenationHelperTest {
    /**
     * Each line is matched with contains, so extra output or a different line order does not
     * matter; the double space after "sequence number:" is part of the expected text.
     */
    private static void assertConcatenation(String out, int ref, int total, int seq) {
        assertTrue(out, out.contains("Message is concatenated:"));
        assertTrue(out, out.contains("Message reference number: " + ref));
        assertTrue(out, out.contains("Total number of messages: " + total));
        assertTrue(out, out.contains("Message sequence number:  " + seq));
    }

    @Test
    public void mainFindsConcatenationInTheUserDataHeader() throws Exception {
        String out = Stdout.of(() -> ConcatenationHelper.main(
                new String[] {"submit", "-udhi", "-hexa", "0500030A0201414243"}));
        // In 0500030A0201414243, 05 is the header length, then element 00 of length 03 holds
        // reference 0A (10), total 02 and sequence 01, and 414243 is the text; the printed UDH
        // leaves out the length byte.
        assertTrue(out, out.contains("UDH: 00030A0201"));
        // The call below carries element 08, whose two-byte reference 012C is 300, followed by
        // total 03 and sequence 02.
        assertConcatenation(out, 10, 2, 1);
        // 16-bit reference in a deliver_sm
        assertConcatenation(Stdout.of(() -> ConcatenationHelper.main(
                new String[] {"deliver", "-destaddr", "0611", "-udhi", "-hexa", "060804012C0302414243"})), 300, 3, 2);
    }

    @Test
    public void mainFindsConcatenationInTheSarParameters() throws Exception {
        // Here there is no header, and the values come from the -sar_ref_num, -sar_total_segments
        // and -sar_segment_seqnum options; they must print the same 300, 3 and 2 as the 16-bit
        // header case.
        assertConcatenation(Stdout.of(() -> ConcatenationHelper.main(new String[] {"submit_multi", "-destaddr", "0611",
                "-sar_ref_num", "300", "-sar_total_segments", "3", "-sar_segment_seqnum", "2", "-hexa", "414243"})),
                300, 3, 2);
    }
}
