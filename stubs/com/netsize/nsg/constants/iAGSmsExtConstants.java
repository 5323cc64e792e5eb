/*
 * Stand-in for com.netsize.nsg.constants.iAGSmsExtConstants (Netsize gateway client library):
 * slot names of SMS extension requests and their results.
 */
package com.netsize.nsg.constants;

public interface iAGSmsExtConstants {
	String AG_EXTENSION_REQUEST = "REQ";
	String AG_EXTENSION_RESULT_CODE = "RESULT_CODE";
	String AG_EXTENSION_RESULT_MESSAGE = "RESULT_MESSAGE";
	String AG_EXTENSION_RESULT_REASON = "RESULT_REASON";
}
