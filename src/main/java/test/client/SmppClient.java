/*
 * Command-line tool that builds SMS submit, replace, cancel and query requests from option flags
 * and sends each through an SmsClient made by SmsClientFactory. main picks a handler from the
 * first argument, and each handler scans the remaining arguments into local variables. Then it
 * checks that the required values are present, creates a fresh client and request object, copies
 * over only the values that were given, sends the request and prints the response. Parse errors
 * and help texts go to standard error; results go to standard output. Handlers share no state, so
 * each run performs exactly one operation.
 */
package test.client;

import com.caltarex.proxylet.sms.SmsClient;
import com.caltarex.proxylet.sms.SmsClientFactory;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.client.CancelMessage;
import com.caltarex.proxylet.sms.client.CancelResp;
import com.caltarex.proxylet.sms.client.QueryMessage;
import com.caltarex.proxylet.sms.client.QueryResp;
import com.caltarex.proxylet.sms.client.ReplaceMessage;
import com.caltarex.proxylet.sms.client.ReplaceResp;
import com.caltarex.proxylet.sms.client.SubmitResp;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;

/**
 * Java SMPP client
 * usage: java SmppClient <COMMAND> <COMMAND_ARGS>
 * Type java SmppClient help <COMMAND> to get help an example on a specific command
 * possible values for <COMMAND> are:
 * 		submit to submit a sms
 * 		replace to replace a previously submitted message
 * 		cancel to cancel a previously submitted message
 * 		query to query the status of a previously submitted message
 */
public class SmppClient
{
	/**
	 * Carries no message of its own: getArgValue prints the specific error before throwing, so
	 * each handler's catch block only has to show that command's help and return.
	 */
	private static class InvalidArgumentException
		extends Exception
	{
		
	}
	
	/**
	 * Returns the argument that follows the flag at position i, for options of the form "-flag
	 * value". The caller's loop index is not moved forward, so the next loop pass looks at the
	 * value itself; a value that matches no flag name falls through every branch and is skipped.
	 */
	private static String getArgValue(int i, String[] args, String error)
		throws InvalidArgumentException
	{
		// The value must exist at i+1. For example, "cancel -msgid" has length 2, and with i=1 the
		// test 2 <= 2 is true, so the error is printed and the exception thrown.
		if (args.length <= i+1)
		{
			System.err.println(error);
			throw new InvalidArgumentException();
		}
		// Only the local copy of i changes; the caller's index is untouched.
		i++;
		return args[i];
	}
	
	/**
	 * Process submit command
	 * @param args command line arguments, including the command
	 * @throws Exception
	 */
	private static void submit(String args[])
		throws Exception
	{
		// Null or false means the option was not given; only options that were set are copied onto
		// the request below, so anything left unset keeps the client's default.
		String srcAddr = null;
		String destAddr = null;
		boolean udhi = false;
		String dcs = null;
		String pid = null;
		boolean statusReport = false;
		String sdt = null;
		boolean replaceIfPresent = false;
		String priority = null;
		String billingNumber = null;
		String priceCode = null;
		String channel = null;
		String appliRef = null;
		String appliName = null;
		boolean cdma = false;
		String svcType = null;
		Short spId = null;
		Short dpId = null;
		Byte ptId = null;
		String vp = null;
		boolean hexa = false;
		String msg = null;
		
		try
		{
			// Starts at 1 to skip the command word, and stops before the last element, which is
			// always taken as the message text. Because of this bound, i+1 is always a valid index
			// here, so getArgValue finds a value even when a flag comes just before the message;
			// "submit -destaddr hello" sets both destAddr and msg to "hello".
			for (int i = 1; i < args.length - 1; i++) 
			{
				if ("-srcaddr".equals(args[i])) 
				{
					srcAddr =
						getArgValue(
							i,
							args,
							"No source address value found for submit command");
				}
				else if ("-destaddr".equals(args[i])) 
				{
					destAddr =
						getArgValue(
							i,
							args,
							"No destination address value found for submit command");
				}
				else if ("-udhi".equals(args[i])) 
				{
					udhi = true;
				}
				else if ("-dcs".equals(args[i])) 
				{
					dcs =
						getArgValue(
							i,
							args,
							"No dcs value found for submit command");
					try
					{
						// The value is parsed here to check that it fits a Short; the string is kept
						// and set on the message below. A bad value prints help and ends the command
						// without sending.
						new Short(dcs);
					}
					catch (NumberFormatException e)
					{
						System.err.println("Invalid value found for dcs " +
											"parameter. No short value: " +
											dcs);
						displaySubmitHelp();
						return;
					}
				}
				else if ("-pid".equals(args[i])) 
				{
					pid =
						getArgValue(
							i,
							args,
							"No pid value found for submit command");
					try
					{
						new Short(pid);
					}
					catch (NumberFormatException e)
					{
						System.err.println("Invalid value found for pid " +
											"parameter. No short value: " +
											pid);
						displaySubmitHelp();
						return;
					}
				}
				else if ("-srr".equals(args[i])) 
				{
					statusReport = true;
				}
				else if ("-sdt".equals(args[i])) 
				{
					sdt =
						getArgValue(
							i,
							args,
							"No schedule delivery time value found for submit command");
				}
				else if ("-rd".equals(args[i])) 
				{
					replaceIfPresent = true;
				}
				else if ("-p".equals(args[i])) 
				{
					priority =
						getArgValue(
							i,
							args,
							"No priority value found for submit command");
					try
					{
						// Checked the same way against the Integer range. The string form is kept
						// and set on the message below.
						new Integer(priority);
					}
					catch (NumberFormatException e)
					{
						System.err.println("Invalid value found for priority " +
											"parameter. No integer value: " +
											priority);
						displaySubmitHelp();
						return;
					}
				}
				else if ("-bn".equals(args[i])) 
				{
					billingNumber =
						getArgValue(
							i,
							args,
							"No billing number value found for submit command");
				}
				else if ("-pc".equals(args[i])) 
				{
					priceCode =
						getArgValue(
							i,
							args,
							"No price code  value found for submit command");
				}
				else if ("-channel".equals(args[i])) 
				{
					channel =
						getArgValue(
							i,
							args,
							"No channel  value found for submit command");
				}
				else if ("-ar".equals(args[i])) 
				{
					appliRef =
						getArgValue(
							i,
							args,
							"No application reference value found for submit command");
				}
				else if ("-an".equals(args[i])) 
				{
					appliName =
						getArgValue(
							i,
							args,
							"No application name value found for submit command");
				}
				else if ("-cdma".equals(args[i])) 
				{
					cdma = true;
				}
				else if ("-st".equals(args[i])) 
				{
					svcType =
						getArgValue(
							i,
							args,
							"No service type value found for submit command");
				}
				else if ("-sp".equals(args[i])) 
				{
					// Ports are parsed straight into Short objects, so an out-of-range value such
					// as 40000 raises NumberFormatException and stops the command after printing
					// help.
					String spStr =
						getArgValue(
							i,
							args,
							"No source port value found for submit command");
					try
					{
						spId = new Short(spStr);
					}
					catch (NumberFormatException e)
					{
						System.err.println("Invalid value found for source " +
											"port parameter. No short value: " +
											spStr);
						displaySubmitHelp();
						return;
					}
				}
				else if ("-dp".equals(args[i])) 
				{
					String dpStr =
						getArgValue(
							i,
							args,
							"No destination port value found for submit command");
					try
					{
						dpId = new Short(dpStr);
					}
					catch (NumberFormatException e)
					{
						System.err.println("Invalid value found for destination " +
											"port parameter. No short value: " +
											dpStr);
						displaySubmitHelp();
						return;
					}
				}
				else if ("-pt".equals(args[i])) 
				{
					String ptStr =
						getArgValue(
							i,
							args,
							"No payload type value found for submit command");
					try
					{
						// Byte accepts only -128 to 127, so "-pt 200" is rejected here.
						ptId = new Byte(ptStr);
					}
					catch (NumberFormatException e)
					{
						System.err.println("Invalid value found for payload type " +
											"parameter. No byte value: " +
											ptStr);
						displaySubmitHelp();
						return;
					}
				}
				else if ("-vp".equals(args[i])) 
				{
					vp =
						getArgValue(
							i,
							args,
							"No validity period value found for replace command");
				}
				else if ("-srr".equals(args[i])) 
				{
					statusReport = true;
				}
				else if ("-hexa".equals(args[i])) 
				{
					hexa = true;
				}
			}
		}
		catch (InvalidArgumentException e)
		{
			displaySubmitHelp();
			return;
		}
		// Taken even if no options were given; main guarantees at least two arguments, so this
		// index is always valid.
		msg = args[args.length - 1];
		
		// The destination is the only required submit option; without it nothing is built or sent.
		if (destAddr == null)
		{
			System.err.println("No destination address specified. " +
					"Cannot send message");
			return;
		}
		
		// The client is created only after every argument check has passed, so a rejected command
		// never constructs one.
		SmsClient client = SmsClientFactory.newSmsClient();
		
		SubmitMessage msgToSend = client.newSubmitMessage();
		
		msgToSend.setDestinationAddress(destAddr);
		if (srcAddr != null)
		{
			msgToSend.setSourceAddress(srcAddr);
		}
		if (sdt != null)
		{
			msgToSend.setScheduleDelivery(sdt);
		}
		if (vp != null)
		{
			msgToSend.setValidityPeriod(vp);
		}
		if (statusReport)
		{
			msgToSend.setStatusReportRequest(true);
		}
		if (hexa)
		{
			// type 0: user data given as a hexadecimal string
			msgToSend.setType(0);
		}
		// The payload type is applied only together with -cdma; giving -pt without -cdma parses
		// and checks the value but never sets it.
		if (cdma)
		{
			msgToSend.setUseCDMA(true);
			if (ptId != null)
			{
				msgToSend.setSMPPPayloadType(ptId.byteValue());
			}
		}
		if (dpId != null)
		{
			msgToSend.setSMPPDestinationPort(dpId.shortValue());
		}
		if (spId != null)
		{
			msgToSend.setSMPPSourcePort(spId.shortValue());
		}
		if (svcType != null)
		{
			msgToSend.setSMPPServiceType(svcType);
		}
		if (udhi)
		{
			msgToSend.setUserDataHeaderIndicator(true);
		}
		if (dcs != null)
		{
			// Parsing again cannot fail here, because the same string already passed the range
			// check in the loop.
			msgToSend.setDCS(new Short(dcs).shortValue());
		}
		if (pid != null)
		{
			msgToSend.setPID(new Short(pid).shortValue());
		}
		// Priority and replace_if_present (reject duplicates) are set through the client's
		// submit message class, as the SubmitMessage interface has no setter for them.
		if (replaceIfPresent)
		{
			((SMSSubmit) msgToSend).setRejectDuplicates(true);
		}
		if (priority != null)
		{
			((SMSSubmit) msgToSend).setPriority(new Integer(priority).intValue());
		}
		if (billingNumber != null)
		{
			msgToSend.setBillingNumber(billingNumber);
		}
		if (priceCode != null)
		{
			msgToSend.setPriceCode(priceCode);
		}
		if (channel != null)
		{
			msgToSend.setChannel(channel);
		}
		if (appliRef != null)
		{
			msgToSend.setAppliRef(appliRef);
		}
		if (appliName != null)
		{
			msgToSend.setAppliName(appliName);
		}
		msgToSend.setUserData(msg);
		// The client returns one response per part, so a long text may come back as several
		// entries.
		SubmitResp[] resps = client.sendSubmit(msgToSend);
		// A null array is the only failure case reported without detail; an empty array would
		// print a count of 0 and no parts.
		if (resps == null)
		{
			System.err.println("MESSAGE COULD NOT BE SENT. " +
								"NO INFORMATION CONCERNING TROUBLE");
			return;
		}
		StringBuffer sb =
			new StringBuffer("NUMBER OF PARTS SENT: " + resps.length);
		
		for (int i = 0; i < resps.length; i++)
		{
			sb.append("\nPART ").append(i+1);
			sb.append(": ");
			// Status 0 marks an accepted part, which shows its message id; any other value is
			// printed as the raw status. For example, two parts with statuses 0 and 8 print "PART
			// 1: MSG_ID: ..." and "PART 2: STATUS: 8".
			if (resps[i].getStatus() == 0)
			{
				sb.append("MSG_ID: ").append(resps[i].getMessageId());
			}
			else
			{
				sb.append("STATUS: ").append(resps[i].getStatus());
			}
		}
		
		System.out.println(sb.toString());
	}
	

	/**
	 * Process replace command
	 * @param args command line arguments, including the command
	 * @throws Exception
	 */
	private static void replace(String[] args)
		throws Exception
	{
		// Same pattern as submit, with a smaller option set; the message id is what identifies the
		// stored message to replace.
		String msgId = null;
		String srcAddr = null;
		String sdt = null;
		String vp = null;
		String channel = null;
		boolean statusReport = false;
		boolean hexa = false;
		String msg = null;
		
		try
		{
			// As in submit, the last argument is held back as the new message text and never read
			// as a flag.
			for (int i = 1; i < args.length - 1; i++) 
			{
				if ("-msgid".equals(args[i])) 
				{
					msgId =
						getArgValue(
							i,
							args,
							"No message id value found for replace command");
				}
				else if ("-srcaddr".equals(args[i])) 
				{
					srcAddr =
						getArgValue(
							i,
							args,
							"No source address value found for replace command");
				}
				else if ("-sdt".equals(args[i])) 
				{
					sdt =
						getArgValue(
							i,
							args,
							"No schedule delivery time value found for replace command");
				}
				else if ("-vp".equals(args[i])) 
				{
					vp =
						getArgValue(
							i,
							args,
							"No validity period value found for replace command");
				}
				else if ("-srr".equals(args[i])) 
				{
					statusReport = true;
				}
				else if ("-hexa".equals(args[i])) 
				{
					hexa = true;
				}
				else if ("-channel".equals(args[i])) 
				{
					channel =
						getArgValue(
							i,
							args,
							"No channel value found for replace command");
				}
			}
		}
		catch (InvalidArgumentException e)
		{
			displayReplaceHelp();
			return;
		}
		msg = args[args.length - 1];
		
		// The message id is mandatory for replace; without it, help is shown and nothing is sent.
		if (msgId == null)
		{
			System.err.println("ERROR: replace command failed because no message id " +
								"found");
			displayReplaceHelp();
			return;
		}
		
		// A new client is created per command; no connection or state is carried over from earlier
		// runs.
		SmsClient client = SmsClientFactory.newSmsClient();
		
		ReplaceMessage msgToReplace = client.newReplaceMessage();
		
		msgToReplace.setMessageId(msgId);
		if (srcAddr != null)
		{
			msgToReplace.setSourceAddress(srcAddr);
		}
		if (sdt != null)
		{
			msgToReplace.setScheduleDelivery(sdt);
		}
		if (vp != null)
		{
			msgToReplace.setValidityPeriod(vp);
		}
		if (statusReport)
		{
			msgToReplace.setStatusReportRequest(true);
		}
		if (msgToReplace != null)
		{
			msgToReplace.setChannel(channel);
		}
		if (hexa)
		{
			msgToReplace.setHexa(true);
		}
		// The new text is always set, with no check that it is not empty.
		msgToReplace.setUserData(msg);
		
		ReplaceResp resp = client.replace(msgToReplace);
		
		// A null response prints nothing at all, so a silent run means no reply object came back.
		if (resp != null)
		{
			// Status 0 means success; any other SMSC status is printed as a number.
			if (resp.getStatus() != 0)
			{
				System.out.println("REPLACE OPERATION FAILED. SMSC " +
									"RESPONDED WITH STATUS: " + resp.getStatus());
			}
			else
			{
				System.out.println("REPLACE OPERATION SUCCEEDED");
			}
		}
	}

	/**
	 * Process cancel command
	 * @param args command line arguments, including the command
	 * @throws Exception
	 */
	private static void cancel(String[] args)
		throws Exception
	{
		// Cancel takes no message text, so every argument, including the last, is a possible flag.
		String channel = null;
		String svcType = null;
		String msgId = null;
		String srcAddr = null;
		String destAddr = null;
		
		try
		{
			// Unlike submit and replace, the loop runs to the final element, so a trailing flag
			// with no value makes getArgValue throw and the cancel help is shown.
			for (int i = 1; i < args.length; i++)
			{
				if ("-channel".equals(args[i]))
				{
					channel =
						getArgValue(
							i,
							args,
							"No channel value found for cancel command");
				}
				else if ("-st".equals(args[i]))
				{
					svcType =
						getArgValue(
							i,
							args,
							"No service_type value found for cancel command");
				}
				else if ("-msgid".equals(args[i]))
				{
					msgId =
						getArgValue(
							i,
							args,
							"No message_id value found for cancel command");
				}
				else if ("-srcaddr".equals(args[i]))
				{
					srcAddr =
						getArgValue(
							i,
							args,
							"No source address value found for cancel command");
				}
				else if ("-destaddr".equals(args[i]))
				{
					destAddr =
						getArgValue(
							i,
							args,
							"No destination address value found for cancel command");
				}
			}
		}
		catch (InvalidArgumentException e)
		{
			displayCancelHelp();
			return;
		}
		
		// At least one of message id, service type or destination address must be present. Source
		// address or channel alone is not enough, so "cancel -srcaddr +33666" is refused.
		if (msgId == null && svcType == null && destAddr == null)
		{
			System.err.println("ERROR: cancel command failed because no message id" +
								", nor service_type nor destination address " +
								"found");
			displayCancelHelp();
			return;
		}
		
		// Only the criteria that were given are set on the cancel request; absent ones stay at the
		// request's defaults.
		SmsClient client = SmsClientFactory.newSmsClient();
		
		CancelMessage msgToCancel = client.newCancelMessage();
		
		if (channel != null)
		{
			msgToCancel.setChannel(channel);
		}
		if (srcAddr != null)
		{
			msgToCancel.setSourceAddress(srcAddr);
		}
		if (svcType != null)
		{
			msgToCancel.setServiceType(svcType);
		}
		if (msgId != null)
		{
			msgToCancel.setMessageId(msgId);
		}
		if (destAddr != null)
		{
			msgToCancel.setDestinationAddress(destAddr);
		}
		
		CancelResp resp = client.cancel(msgToCancel);
		
		// As with replace, a null response produces no output, and status 0 is the only success
		// value.
		if (resp != null)
		{
			if (resp.getStatus() == 0)
			{
				System.out.println("CANCEL OPERATION SUCCEEDED");
			}
			else
			{
				System.out.println("CANCEL OPERATION FAILED. SMSC " +
									"RESPONDED WITH ERROR STATUS: " + resp.getStatus());
			}
		}

	}


	/**
	 * Process query command
	 * @param args command line arguments, including the command
	 * @throws Exception
	 */
	private static void query(String[] args)
		throws Exception
	{
		// Query uses the same parse-then-check pattern with three options and no message text.
		String channel = null;
		String msgId = null;
		String srcAddr = null;
		
		try
		{
			// Runs to the last argument, so a trailing flag without a value triggers the query
			// help.
			for (int i = 1; i < args.length; i++)
			{
				if ("-channel".equals(args[i]))
				{
					channel =
						getArgValue(
							i,
							args,
							"No channel value found for query command");
				}
				else if ("-msgid".equals(args[i]))
				{
					msgId =
						getArgValue(
							i,
							args,
							"No message_id value found for query command");
				}
				else if ("-srcaddr".equals(args[i]))
				{
					srcAddr =
						getArgValue(
							i,
							args,
							"No source address value found for query command");
				}
			}
		}
		catch (InvalidArgumentException e)
		{
			displayQueryHelp();
			return;
		}
		
		// A query needs a message id or a source address; channel alone is refused.
		if (msgId == null && srcAddr == null)
		{
			System.err.println("ERROR: query command failed because no message id" +
								", nor source address found");
			displayQueryHelp();
			return;
		}
		
		SmsClient client = SmsClientFactory.newSmsClient();
		
		QueryMessage msgQuery = client.newQueryMessage();
		
		if (channel != null)
		{
			msgQuery.setChannel(channel);
		}
		if (srcAddr != null)
		{
			msgQuery.setSourceAddress(srcAddr);
		}
		if (msgId != null)
		{
			msgQuery.setMessageId(msgId);
		}
		if (srcAddr != null)
		{
			msgQuery.setSourceAddress(srcAddr);
		}
		
		// The response is printed through its own toString, so the output format depends on the
		// QueryResp implementation.
		QueryResp resp = client.query(msgQuery);
		
		if (resp != null)
		{
			System.out.println("SMSC QUERY RESPONSE:\n" + resp);
		}

	}

	/**
	 * Called only from main after it has checked that args has at least two elements, so args[1]
	 * is always present. Any word other than the four command names falls back to the general
	 * usage text.
	 */
	private static void displayHelp(String[] args)
	{
		if ("submit".equals(args[1]))
		{
			displaySubmitHelp();
		}
		else if ("replace".equals(args[1]))
		{
			displayReplaceHelp();
		}
		else if ("cancel".equals(args[1]))
		{
			displayCancelHelp();
		}
		else if ("query".equals(args[1]))
		{
			displayQueryHelp();
		}
		else
		{
			displayUsage();
		}
	}

	/**
	 * Lists every flag that submit parses, plus the trailing message argument, and prints them to
	 * standard error together with an example.
	 */
	private static void displaySubmitHelp()
	{		
		StringBuffer sb = new StringBuffer();
		sb.append("\nFor the submit command, possible values for <COMMAND_ARGS> ")
		  .append("are:\n")
		  .append("\t-srcaddr <SRC_ADDRESS> where <SRC_ADDRESS> is the source ")
		  .append("address of the message to send\n")
		  .append("\t-destaddr <DEST_ADDRESS> where <DEST_ADDRESS> is the ")
		  .append("destination address of the message to send\n")
		  .append("\t-udhi to indicate that message contains a User Data ")
		  .append("Header\n")
		  .append("\t-dcs <DCS> where <DCS> is the Data Coding Scheme to set\n")
		  .append("\t-pid <PID> where <PID> is the Protocol ID to set\n")
		  .append("\t-srr to indicate that message is registered for delivery\n")
		  .append("\t-sdt <SCHEDULE_DELIVERY_TIME> where <SCHEDULE_DELIVERY_TIME> ")
		  .append("is the schedule delivery time\n")
		  .append("\t-vp <VALIDITY_PERIOD> where <VALIDITY_PERIOD> is the ")
		  .append("expiration time\n")
		  .append("\t-rd to indicate that replace_if_present_flag must be ")
		  .append("set\n")
		  .append("\t-p <PRIORITY> to set message priority\n")
		  .append("\t-bn <BILLING_NUMBER> to specify the billing number\n")
		  .append("\t-pc <PRICE_CODE> to specify price code\n")
		  .append("\t-channel <CHANNEL> to specify the channel to use to ")
		  .append("send message\n")
		  .append("\t-ar <APPLI_REF> to specify an application reference\n")
		  .append("\t-an <APPLI_NAME> to specify the name of application ")
		  .append("sending the sms\n")
		  .append("\t-cdma to indicate that sms should be send for a cdma ")
		  .append("network\n")
		  .append("\t-st <SERVICE_TYPE> where <SERVICE_TYPE> is value to set ")
		  .append("for service_type smpp field\n")
		  .append("\t-sp <SRC_PORT> where <SRC_PORT> is value to set for ")
		  .append("source_port optional parameter\n")
		  .append("\t-dp <DST_PORT> where <DST_PORT> is value to set for ")
		  .append("destination_port optional parameter\n")
		  .append("\t-pt <PAYLOAD_TYPE> where <PAYLOAD_TYPE> is value to set ")
		  .append("for payload_type optional parameter\n")
		  .append("\t-hexa to indicate that <MESSAGE> is a hexadecimal string\n")
		  .append("\t<MESSAGE> the message to send\n")
		  .append("example:\n")
		  .append("java SmppClient submit -srcaddr +33612345678 ")
		  .append("-destaddr 0698765432 -channel ExampleChannel '")
		  .append("hello world'");

		// Help goes to standard error so that standard output carries only operation results.
		System.err.println(sb.toString());
	}

	/**
	 * Shows the replace flags; -msgid is the one that replace refuses to run without.
	 */
	private static void displayReplaceHelp()
	{

		StringBuffer sb = new StringBuffer();
		sb.append("\nFor the replace command, possible values for <COMMAND_ARGS> ")
		  .append("are:\n")
		  .append("\t-msgid <MSG_ID> where <MSG_ID> is the id of the message ")
		  .append("to replace\n")
		  .append("\t-srcaddr <SRC_ADDRESS> where <SRC_ADDRESS> is the source ")
		  .append("address of the message(s) to replace\n")
		  .append("\t-sdt <SCHEDULE_DELIVERY_TIME> where <SCHEDULE_DELIVERY_TIME> ")
		  .append("is the new schedule delivery time\n")
		  .append("\t-vp <VALIDITY_PERIOD> where <VALIDITY_PERIOD> is the ")
		  .append("new expiration time\n")
		  .append("\t-srr if new message must be registered for delivery\n")
		  .append("\t-channel <CHANNEL> to specify the channel to use to ")
		  .append("send message\n")
		  .append("\t-hexa to indicate that <MESSAGE> is a hexadecimal string\n")
		  .append("\t<MESSAGE> the new message\n")
		  .append("example:\n")
		  .append("java SmppClient replace -msgid 123 -srcaddr +33666 ")
		  .append("-sdt 050505000000000R -vp 050505000000000R '")
		  .append("hello world'");
		System.err.println(sb.toString());
	}

	/**
	 * Shows the cancel flags; the text has no message argument because cancel reads none.
	 */
	private static void displayCancelHelp()
	{

		StringBuffer sb = new StringBuffer();
		sb.append("\nFor the cancel command, possible values for <COMMAND_ARGS> ")
		  .append("are:\n")
		  .append("\t-channel <CHANNEL> to specify the channel to use to ")
		  .append("send message\n")
		  .append("\t-st <SERVICE_TYPE> where <SERVICE_TYPE> is value to set ")
		  .append("for service_type smpp field\n")
		  .append("\t-msgid <MSG_ID> where <MSG_ID> is the id of the message ")
		  .append("to replace\n")
		  .append("\t-srcaddr <SRC_ADDRESS> where <SRC_ADDRESS> is the source ")
		  .append("address of the message(s) to replace\n")
		  .append("\t-destaddr <DEST_ADDRESS> where <DEST_ADDRESS> is the ")
		  .append("destination address of the message to send\n");
		
		System.err.println(sb.toString());
	}

	/**
	 * Shows the three flags that query parses.
	 */
	private static void displayQueryHelp()
	{

		StringBuffer sb = new StringBuffer();
		sb.append("\nFor the query command, possible values for <COMMAND_ARGS> ")
		  .append("are:\n")
		  .append("\t-channel <CHANNEL> to specify the channel to use to ")
		  .append("send message\n")
		  .append("\t-msgid <MSG_ID> where <MSG_ID> is the id of the message ")
		  .append("to replace\n")
		  .append("\t-srcaddr <SRC_ADDRESS> where <SRC_ADDRESS> is the source ")
		  .append("address of the message(s) to replace\n");
		
		System.err.println(sb.toString());
	}

	/**
	 * Printed when the command word is unknown or when fewer than two arguments are given.
	 */
	private static void displayUsage()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nUsage: java SmppClient <COMMAND> <COMMAND_ARGS>\n")
		  .append("Type java SmppClient help <COMMAND> to get help an ")
		  .append("example on a specific command\n")
		  .append("\npossible values for <COMMAND> are:\n")
		  .append("\tsubmit to submit a sms\n")
		  .append("\treplace to replace a previously submitted message\n")
		  .append("\tcancel to cancel a previously submitted message\n")
		  .append("\tquery to query the status of a previously submitted ")
		  .append("message\n");

		System.err.println(sb.toString());
	}

	
	/**
	 * Main method of test class
	 * @param args command line arguments
	 */
	public static void main(String[] args)
		throws Exception
	{
		// Requires a command word plus at least one more argument; this also makes args[1] safe in
		// displayHelp and the last-argument read in submit and replace. A bare "help" therefore
		// shows usage.
		if (args.length < 2) 
		{
			displayUsage();
		}
		else if ("submit".equals(args[0])) 
		{
			submit(args);
		}
		else if ("replace".equals(args[0])) 
		{
			replace(args);
		}
		else if ("cancel".equals(args[0])) 
		{
			cancel(args);
		}
		else if ("query".equals(args[0])) 
		{
			query(args);
		}
		else if ("help".equals(args[0])) 
		{
			// "help <COMMAND>" shows the detailed help for that command instead of running it.
			displayHelp(args);
		}
		else 
		{
			displayUsage();
		}
	}	
}
