/*
 * Captures what TestTrace.main prints when given no arguments, then checks for the trace header
 * and for the origine, submit_sm and address entries.
 */
package alcatel.tess.hometop.sms.tests.auto;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.caltarex.sms.Stdout;

public class TestTraceTest {
    @Test
    public void mainPrintsTheTraceTreeOfItsSubmit() throws Exception {
        String out = Stdout.of(() -> TestTrace.main(new String[0]));
        assertTrue(out, out.startsWith("Submit trace:"));
        assertTrue(out, out.contains("\"origine\" => {"));
        assertTrue(out, out.contains("\"esmetr::submit_sm\" => {"));
        assertTrue(out, out.contains("\"source_addr\" => \"+33698979695\""));
        assertTrue(out, out.contains("\"destination_addr\" => \"+33601020304\""));
    }
}
