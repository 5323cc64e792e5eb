/*
 * Command-line tool that builds one SMS message and hands it to an SMS client one or more times.
 * main reads an optional -loglevel= first argument to set up a stdout logger, then initialises
 * ContextMonitor and creates a client from SmsClientFactory. It then creates a deliver message if
 * the next argument is -deliver, or a submit message otherwise. Option pairs fill in the message
 * fields, and the last argument gives the text, either directly or from a file. The message is
 * then passed to client.submitMessage in a loop with sleeps, and the process exits with a status
 * that reports the outcome.
 */
package test.client;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.engine.mgmt.ContextMonitor;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.SmsClient;
import com.caltarex.proxylet.sms.SmsClientFactory;
import com.caltarex.proxylet.sms.SubmitMessage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;
import java.util.StringTokenizer;

public class SmsSender {

    /**
     * Shared generator that picks the default application name suffix (0 to 4) and the application
     * reference (0 to 999998).
     */
    static Random rand = new Random();

    public SmsSender(String msisdn) {
    }

    /**
     * Prints the option list to stderr and exits with status 1, so a call here never returns to
     * the argument parsing that invoked it.
     */
    private static void usage() {
        System.err.println("Possible options are:");
        System.err.println("       -deliver to simulate the reception of a deliver message");
        System.err.println("       -srcaddr ADDR = source address");
        System.err.println("       -destaddr ADDR = destination address");
        System.err.println("       -hexa = MESSAGE is a hexadecimal string");
        System.err.println("       -udhi = set the User Data Header Indicator flag");
        System.err.println("       -dcs DCS = set the Data Coding Scheme of the message");
        System.err.println("       -pid PID = set the Protocol ID of the message");
        System.err.println("       -bn ADDR = billing number");
        System.err.println("       -pc CODE = price code");
        System.err.println("       -srr = set the status report request flag (delivery recipt request)");
        System.err.println("       -parts NB = max number of parts to send (if long message)");
        System.err.println("       -channel CHANNEL = the SMS connector channel to use");
        System.err.println("       -appliname NAME = the application name sending the message");
        System.err.println("       -wait N = wait N seconds for proxylet init and wait N seconds once message has been sent");
        System.err.println("       -nb NB = number of message that should be sent");
        
        System.exit(1);
    }

    public static void main(String[] args) throws Exception {

    	// Defaults used when no matching option is given: one message, no channel, and 5000 ms
    	// slept both before and after each send.
    	int nbMessagesToSend = 1;
        String channel = null;
        boolean logLevelSet = false;
        boolean iSmsReceiver = false;
        String loglevel = null;
        String level = null;
        long waitTime = 5* 1000;
        

        // With no arguments at all, the else branch at the end of main calls usage.
        if (args.length > 0) {
            // -loglevel= is only recognised as the very first argument; substring(10) drops its
            // 10-character prefix, so "-loglevel=debug" yields "debug".
            if (args[0].startsWith("-loglevel=")){
                loglevel = args[0].substring(10);
                logLevelSet = true;
            }
            // A missing or unrecognised level falls through to WARN, so the logger is configured
            // even when no -loglevel argument is given.
            if ("debug".equalsIgnoreCase(loglevel)) level = "DEBUG";
            else if ("info".equalsIgnoreCase(loglevel)) level = "INFO";
            else if ("notice".equalsIgnoreCase(loglevel)) level = "NOTICE";
            else level = "WARN";
            Config c = new Config();
            c.setProperty("tracer.maxFileSize", "1024000");
            c.setProperty("tracer.logDir", "/tmp/");
            c.setProperty("tracer.defaultTracer", "msg");
            c.setProperty("tracer.msg.level", level);
            c.setProperty("tracer.msg.pxlet", level);
            c.setProperty("tracer.msg.handlers", "stdout");
            c.setProperty("tracer.msg.applyAllHandlers", "true");
            c.setProperty("tracer.msg.stackTrace", "false");
            c.setProperty("tracer.handler.stdout.class","alcatel.tess.hometop.gateways.tracer.StandardHandler");
            GWUtils.initLogger(c, "test");

            // rank is the index of the first argument after the optional log level; for args
            // ["-loglevel=info"], rank becomes 1, which is not below the length of 1, so usage
            // exits.
            int rank = 0;
            if (logLevelSet) rank++;
            if (rank >= args.length) usage();

            ContextMonitor.init("localhost", "Sms Clients", 1, 
                GWUtils.getDbaseAddress(), 0);
            
            DeliverMessage deliver = null;
            SubmitMessage submit = null;
            SmsClient client;
            // -deliver is only recognised right after the optional log level. The system property
            // is set before the factory call, so it is already in place when the client is
            // created.
            if (args[rank].equals("-deliver")) {
                System.setProperty("run.deliver.pxlet", "true");
                client = SmsClientFactory.newSmsClient();
                iSmsReceiver = true;
                rank++;
                deliver = client.newDeliverMessage();
            }
            else {
                client = SmsClientFactory.newSmsClient();
                submit = client.newSubmitMessage();
            }

            // From here on exactly one of deliver and submit is non-null, and every later branch
            // tests deliver to pick the right one.
            int rand_val = rand.nextInt(5);
            if (deliver != null) {
                // Set Appli Name
                deliver.setAppliName("TestSms" + rand_val);
                // Set the Application Reference
                rand_val = rand.nextInt(999999);
                deliver.setAppliRef("" + rand_val);
            } else {
                // Set Appli Name
                submit.setAppliName("TestSms" + rand_val);
                // Set the Application Reference
                rand_val = rand.nextInt(999999);
                submit.setAppliRef("" + rand_val);
            }


            
            
            // The loop stops before the last argument, which is reserved for the message text.
            // Options that take a value advance i to consume it, and any unknown token calls
            // usage.
            for (int i = rank; i < args.length - 1; i++) {
                if (args[i].equals("-srcaddr")) {
                    i++;
                    if (deliver != null)
                        deliver.setSourceAddress(args[i]);
                    else
                        submit.setSourceAddress(args[i]);
                } else if (args[i].equals("-destaddr")) {
                    i++;
                    // A comma means several recipients. For example, "111, 222" becomes
                    // ["111","222"] after trimming; StringTokenizer drops empty tokens, so
                    // "111,,222" also yields two entries.
                    if (args[i].indexOf(",") == -1) {
                        if (deliver != null)
                            deliver.setDestinationAddress(args[i]);
                        else
                            submit.setDestinationAddress(args[i]);
                    } else {
                        // we have multiple dest. addresses (only for submit
                        // messages)
                        if (deliver != null) {
                            System.err
                                    .println("Invalid value for destaddr parameter: multiple destination addresses not allowed for deliver message");
                            System.exit(-1);
                        }
                        StringTokenizer st = new StringTokenizer(args[i], ",");
                        String[] dest = new String[st.countTokens()];
                        int idx = 0;
                        while (st.hasMoreTokens()) {
                            dest[idx] = (st.nextToken()).trim();
                            idx++;
                        }
                        submit.setDestinationAddresses(dest);
                    }
                } else if (args[i].equals("-bn")) {
                    i++;
                    if (deliver != null)
                        deliver.setBillingNumber(args[i]);
                    else
                        submit.setBillingNumber(args[i]);
                } else if (args[i].equals("-hexa")) {
                    // This flag takes no value, so i is not advanced.
                    if (deliver != null)
                        deliver.setType(0);
                    else
                        submit.setType(0);
                } else if (args[i].equals("-appliname")) {
                    i++;
                    if (deliver != null)
                        deliver.setAppliName(args[i]);
                    else
                        submit.setAppliName(args[i]);
                } else if (args[i].equals("-udhi")) {
                    if (deliver != null)
                        deliver.setUserDataHeaderIndicator(true);
                    else
                        submit.setUserDataHeaderIndicator(true);
                } else if (args[i].equals("-dcs")) {
                    i++;
                    // The value must parse and lie in 0..255, or usage exits. Because of this
                    // check, the cast to short keeps the number unchanged.
                    int dcs = 0;
                    try {
                        dcs = Integer.parseInt(args[i]);
                        if ((dcs < 0) || (dcs > 255)) {
                            System.err.println("Invalid DCS value: " + dcs);
                            usage();
                        }
                    } catch (Exception exc) {
                        System.err.println("Invalid DCS value: " + args[i]);
                        usage();
                    }
                    if (deliver != null)
                        deliver.setDCS((short) dcs);
                    else
                        submit.setDCS((short) dcs);
                } else if (args[i].equals("-pid")) {
                    i++;
                    // Same parse and 0..255 range rule as for the DCS value above.
                    int pid = 0;
                    try {
                        pid = Integer.parseInt(args[i]);
                        if ((pid < 0) || (pid > 255)) {
                            System.err.println("Invalid PID value: " + pid);
                            usage();
                        }
                    } catch (Exception exc) {
                        System.err.println("Invalid PID value: " + args[i]);
                        usage();
                    }
                    if (deliver != null)
                        deliver.setPID((short) pid);
                    else
                        submit.setPID((short) pid);
                } else if (args[i].equals("-pc")) {
                    i++;
                    if (deliver != null)
                        deliver.setPriceCode(args[i]);
                    else
                        submit.setPriceCode(args[i]);    
                } else if (args[i].equals("-srr")) {
                    // The status report flag is rejected for deliver messages with exit status -1,
                    // before any send.
                    if (deliver != null) {
                        System.err
                                .println("Parameter srr not allowed for deliver message");
                        System.exit(-1);
                    }
                    submit.setStatusReportRequest(true);
                } else if (args[i].equals("-parts")) {
                    if (deliver != null) {
                        System.err
                                .println("Parameter parts not allowed for deliver message");
                        System.exit(-1);
                    }
                    i++;
                    // The part count is only checked for being an integer; it has no range check.
                    int nb = 0;
                    try {
                        nb = Integer.parseInt(args[i]);
                    } catch (Exception exc) {
                        System.err.println("Invalid nb of parts: " + args[i]);
                        usage();
                    }
                    submit.setMaxPartsToSend(nb);
                } else if (args[i].equals("-channel")) {
                    i++;
                    // The channel is kept in a local variable as well, because the send loop sets
                    // it on the message again after each submit.
                    channel = args[i];
                    if (deliver != null) deliver.setChannel(channel);
                    else submit.setChannel(channel);
                } else if (args[i].equals("-wait")) {
                    i++;
                    // The value is in seconds. For example, "-wait 2" gives 2000 ms, and a
                    // non-numeric value throws NumberFormatException out of main.
                    waitTime = Integer.parseInt(args[i])*1000;
                } else if (args[i].equals("-useCDMA")) {
                    if (deliver != null)
                        deliver.setUseCDMA(true);
                    else
                        submit.setUseCDMA(true);
                } else if (args[i].equals("-serviceType")) {
                    i++;
                    if (deliver != null)
                        deliver.setSMPPServiceType(args[i]);
                    else
                        submit.setSMPPServiceType(args[i]);
                } else if (args[i].equals("-sourcePort")) {
                    i++;                    
                    if (deliver != null)
                        deliver.setSMPPSourcePort(new Short(args[i]));
                    else
                        submit.setSMPPSourcePort(new Short(args[i]));
                } else if (args[i].equals("-destinationPort")) {
                    i++;
                    if (deliver != null)
                        deliver.setSMPPDestinationPort(new Short(args[i]));
                    else
                        submit.setSMPPDestinationPort(new Short(args[i]));
                } else if (args[i].equals("-payloadType")) {
                    i++;
                    if (deliver != null)
                        deliver.setSMPPPayloadType(new Byte(args[i]));
                    else
                        submit.setSMPPPayloadType(new Byte(args[i]));
                } else if (args[i].equals("-nb")) {
                	i++;
                	// A value of 0 or less skips the send loop entirely, and the program then
                	// exits with status 0 without sending.
                	nbMessagesToSend = Integer.parseInt(args[i]);
                } else usage();
            }

            // take the string of the message
            if (args[args.length - 1].startsWith("file:")) {
                // read the file
                String fileName = args[args.length - 1].substring(5);
                // The default is the platform encoding. A name before '@' overrides it:
                // "file:UTF-8@/tmp/m.txt" reads /tmp/m.txt as UTF-8. An unknown encoding raises an
                // IOException subtype and ends in the catch below.
                String encoding = System.getProperty("file.encoding");
                if (fileName.indexOf('@') != -1) {
                    encoding = fileName.substring(0, fileName.indexOf('@'));
                    fileName = fileName.substring(fileName.indexOf('@') + 1);
                }
                System.out.println("Reading contents from file: " + fileName);
                System.out.println("Using encoding: " + encoding);
                StringBuffer sb = new StringBuffer();
                Reader r = null;
                int i = 0;
                try {
                    r = new BufferedReader(new InputStreamReader(new FileInputStream(
                            fileName), encoding));
                    // The file is read one character at a time. Every U+FEFF character is dropped
                    // wherever it appears, not only at the start of the file.
                    while ((i = r.read()) > -1) {
                        if (((char)i) == '\ufeff') // skip the byte order mark
                        {
                        	continue;
                        }
                        sb.append((char) i);
                    }
                    r.close();
                    if (deliver != null)
                        deliver.setUserData(sb.toString());
                    else
                        submit.setUserData(sb.toString());
                } catch (IOException ex) {
                    // A file read failure closes the file and exits with status 1 without sending
                    // anything.
                    ex.printStackTrace();
                    if (r != null) try { r.close(); } catch (IOException e) {}
                    System.exit(1);
                }
            }
            else {
                // Without the file: prefix, the last argument itself is the message text.
                if (deliver != null)
                    deliver.setUserData(args[args.length - 1]);
                else
                    submit.setUserData(args[args.length - 1]);
                    
            }

            try {
            	// The same message object is sent on every pass. Each pass prints, sleeps,
            	// submits, restores the channel, and sleeps again, so 3 messages with the default
            	// wait take about 30 seconds.
            	for (int index=0;index<nbMessagesToSend;index++) {
	                if (iSmsReceiver) {
	                    // iSmsReceiver is true exactly when deliver was created; it only changes
	                    // the printed label.
	                    System.out.println("Received message:\n" + deliver);
	                }
	                else {
	                    System.out.println("Sending message:\n" + submit);
	                }
	                
	                Thread.sleep(waitTime);
	                if (deliver != null) {
	                	client.submitMessage(deliver);
	                	// The channel from the command line, or null if none was given, is set
	                	// again after each submit so that every repetition starts from it.
	                	deliver.setChannel(channel);
	                }
	                else {
	                	client.submitMessage(submit);
	                	submit.setChannel(channel);
	                }
	               
	                Thread.sleep(waitTime);
            	}
                // The exit status is 0 when the loop completes, 1 when it throws.
                System.exit(0);
            } catch (Exception exc) {
                // Exceptions from sleep or submitMessage print a stack trace here and stop any
                // remaining repetitions.
                exc.printStackTrace();
                System.exit(1);
            }

        } else
            usage();
    }

}
