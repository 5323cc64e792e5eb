/*
 * Checks how SimpleDRParser reads the key:value fields of a delivery-receipt text, carried as a
 * status report's user data, into an SMSDeliveryReceipt. It must also cope with missing fields and
 * unknown states. DRLogger, configured with another id tag, must log a received report with the id
 * it parsed. report() gives every test the same two addresses, so only the text varies.
 */
package com.caltarex.sms.businessobjects.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.sms.Stdout;
import com.caltarex.sms.businessobjects.databeans.SMSDeliveryReceipt;
import com.caltarex.sms.businessobjects.databeans.SMSStatusReport;

public class SimpleDRParserTest {
    private static SMSStatusReport report(String text) {
        SMSStatusReport report = new SMSStatusReport();
        report.setSourceAddress("0611111111");
        report.setDestinationAddress("123");
        report.setUserData(text);
        return report;
    }

    @Test
    public void receiptTextGivesItsFields() {
        SMSDeliveryReceipt dr = new SimpleDRParser().getDeliveryReceipt(report(
                "id:4711 sub:001 dlvrd:001 submit date:0612011200 done date:0612011201 stat:DELIVRD err:000 Text:hello there"));
        assertEquals("4711", dr.getId());
        // DELIVRD maps to state 2; the later tests check UNDELIV (5), REJECTD (7) and an unknown
        // word (0).
        assertEquals(2, dr.getState());
        assertEquals(1, dr.getSubmitted());
        assertEquals(1, dr.getDelivered());
        assertEquals("0612011200", dr.getSubmitDate());
        assertEquals("0612011201", dr.getDoneDate());
        assertEquals("000", dr.getError());
        assertEquals("hello there", dr.getText());
    }

    @Test
    public void missingFieldsAndOtherStatesDoNotFailTheReceipt() {
        SimpleDRParser parser = new SimpleDRParser();
        SMSDeliveryReceipt dr = parser.getDeliveryReceipt(report("id:9 stat:UNDELIV"));
        assertEquals(5, dr.getState());
        // A missing sub: field reads as -1 and a missing Text: as null; neither makes the parse
        // fail.
        assertEquals(-1, dr.getSubmitted());
        assertEquals(null, dr.getText());
        assertEquals(0, parser.getState(report("id:9 stat:UNKNOWN")));
    }

    @Test
    public void theStandardRejectedWordGivesTheRejectedState() {
        assertEquals(7, new SimpleDRParser().getState(report("id:9 sub:001 dlvrd:000 stat:REJECTD err:001")));
    }

    @Test
    public void drLoggerLogsTheReceivedReportWithTheIdParsedAsConfigured() throws Exception {
        Config config = new Config();
        // The id tag comes from config, so the parser inside the logger looks for "ref:" instead
        // of "id:" in the report below.
        config.setProperty("SimpleDRParserIdTag", "ref:");
        DRLogger logger = new DRLogger();
        logger.setProperties(config);
        logger.load();
        // No source object is passed. The log line must still carry both addresses from the
        // report, plus a null billing number because none was set.
        String out = Stdout.of(() -> logger.statusReportReceived(null, report("ref:4711 sub:001 stat:DELIVRD")));
        assertTrue(out, out.contains("DR_RECEIVED:ID=4711:FROM=0611111111:TO=123:BILLINGNB=null:DR="));
    }
}
