/*
 * Builds TraceData trees from SMPP submits and submit responses, using the AutoTestsCst keys both
 * as node heads and as attribute keys. getSubmitOrigine nests the output of getSubmitTraceData
 * under origine and esmetr::submit_sm, and getScenarios returns an empty array node.
 */
package alcatel.tess.hometop.sms.tests.auto;

import com.caltarex.proxylet.sms.ShortMessageResp;
import com.caltarex.proxylet.sms.smpp.SMPPSubmitMessage;

/**
 * This class provides intelligence to writes automatic traces. This class knows
 * what to set in the trace and how to set it.
 */

public class AutoTraceManager {

    
    public static TraceData getSubmitTraceData(SMPPSubmitMessage submit) {
	TraceData data = new TraceData(AutoTestsCst.DATA);

	// This method and getSubmitRespTraceData both record the transaction id under seq.
	data.setAttribute(AutoTestsCst.SEQUENCE_NUMBER, new TraceInt(AutoTestsCst.SEQUENCE_NUMBER, submit.getTransactionId()));
	data.setAttribute(AutoTestsCst.SOURCE_ADDRESS, new TraceString(AutoTestsCst.SOURCE_ADDRESS, submit.getSourceAddress()));
	data.setAttribute(AutoTestsCst.DESTINATION_ADDRESS, new TraceString(AutoTestsCst.DESTINATION_ADDRESS, submit.getDestinationAddress()));

	return data;
    }

    public static TraceData getSubmitRespTraceData(ShortMessageResp resp) {
	TraceData data = new TraceData(AutoTestsCst.DATA);

	data.setAttribute(AutoTestsCst.SEQUENCE_NUMBER, new TraceInt(AutoTestsCst.SEQUENCE_NUMBER, resp.getTransactionId()));
	data.setAttribute(AutoTestsCst.STATUS, new TraceInt(AutoTestsCst.STATUS, resp.getStatus()));
	data.setAttribute(AutoTestsCst.MESSAGE_ID, new TraceString(AutoTestsCst.MESSAGE_ID, resp.getMessageId()));
	
	return data;
    }

    public static TraceData getSubmitOrigine(SMPPSubmitMessage submit) {
	// creating trace structure
	TraceData orig = new TraceData(AutoTestsCst.ORIGINE);
	TraceData esme_submit = new TraceData(AutoTestsCst.ESME_SUBMIT);
	// Resulting tree: origine => { esmetr::submit_sm => { data => { seq, source_addr,
	// destination_addr } } }.
	esme_submit.setAttribute(AutoTestsCst.DATA, getSubmitTraceData(submit));
	orig.setAttribute(AutoTestsCst.ESME_SUBMIT, esme_submit);
	    
	return orig;
    }

    public static TraceData getScenarios() {
	// With neither value nor children it renders as "scenarios" => "".
	return new TraceArray(AutoTestsCst.SCENARIOS);
    }

}
