/*
 * Builds a submit facade with only source and destination addresses, wraps it through
 * AutoTraceManager.getSubmitOrigine and prints the nested trace text to standard output, as a
 * quick check of the rendering.
 */
package alcatel.tess.hometop.sms.tests.auto;

import com.caltarex.sms.businessobjects.databeans.smpp.SMPPSubmitMessageFacade;

public class TestTrace {

    public static void testSubmit() {
	SMPPSubmitMessageFacade submit = new SMPPSubmitMessageFacade();

	submit.setDestinationAddress("+33601020304");
	submit.setSourceAddress("+33698979695");

	System.out.println("Submit trace:");
	TraceData orig = AutoTraceManager.getSubmitOrigine(submit);
	System.out.println(orig);
    }

    public static void main(String[] args) throws Exception {
	testSubmit();
    }
}
