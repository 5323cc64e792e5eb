/*
 * Command-line tool that builds one short message from options and sends it through an SMS client.
 * After tracing is configured from an optional -loglevel= first argument, a -deliver flag in the
 * next position chooses a deliver message instead of a submit message. The options that follow set
 * addresses, coding, billing and transport fields, and the last argument is always the message
 * text or a file: reference. The tool sleeps, submits the message, sleeps again and exits with
 * status 0, or with 1 on failure.
 */
package com.caltarex.sms.client;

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
     * Supplies the default application name, one of TestSms0 to TestSms4, and a reference from 0
     * to 999998 for each run.
     */
    static Random rand = new Random();

    public SmsSender(String appliName) {
    }

    /**
     * Never returns: it prints the option list and exits with status 1, so code after a usage call
     * only runs when the input was valid.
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
        System.err.println("       -wait N = wait N seconds for proxylet init");
        System.err.println("       -concat N = concatenation method for text sms. N=8 for 8-bit concatenation. N=16 for 16-bit concatenation");
        System.exit(1);
    }

    public static void main(String[] args) throws Exception {
        boolean start = false;
        boolean send = true;
        String logLevel = null;
        // Delay in milliseconds, applied both before and after the submit; -wait overrides it.
        long wait = 10000;
        // A value of 0 leaves the concatenation method unset; -concat maps 8 to 1 and 16 to 2.
        int concat = 0;
        if (args.length > 0) {
            String oneParam = args[0];
            if ( oneParam.startsWith("-loglevel=") ) {
                start = true;
                logLevel = oneParam.substring("-loglevel=".length());
            }
        }

        String level = "WARN";
        if ("debug".equalsIgnoreCase(logLevel)) 
            level = "DEBUG";
        else if ("info".equalsIgnoreCase(logLevel)) 
            level = "INFO";
        else if ("notice".equalsIgnoreCase(logLevel)) 
            level = "NOTICE";

        Config cc = new Config();
        cc.setProperty("tracer.maxFileSize", "1024000");
        cc.setProperty("tracer.logDir", "/tmp/");
        cc.setProperty("tracer.defaultTracer","msg");
        cc.setProperty("tracer.msg.level",level);
        cc.setProperty("tracer.msg.pxlet",level);
        cc.setProperty("tracer.msg.handlers","stdout");
        cc.setProperty("tracer.msg.applyAllHandlers","true");
        cc.setProperty("tracer.msg.stackTrace","false");
        cc.setProperty("tracer.handler.stdout.class","alcatel.tess.hometop.gateways.tracer.StandardHandler");
        GWUtils.initLogger(cc, "test");
        int index = 0;
        if ( start )
            index = 1;
        // If nothing follows the optional log-level option there is no message text, so the tool
        // exits through usage.
        if (index >= args.length)
            usage();
        // Registers this run with the monitoring context, using the gateway's database address and
        // port 0.
        ContextMonitor.init("localhost", "Sms Clients", 1,
                GWUtils.getDbaseAddress(), 0);
        SmsClient client;
        ShortMessage msg;
        // -deliver is only recognised directly after the optional log-level option. There it
        // switches to a deliver message, sets the property before the client is created, and is
        // skipped so that option parsing starts after it.
        if (args[index].equals("-deliver")) {
            System.setProperty("run.deliver.pxlet", "true");
            client = SmsClientFactory.newSmsClient();
            send = false;
            msg = client.newDeliverMessage();
            index++;
        } else {
            client = SmsClientFactory.newSmsClient();
            msg = client.newSubmitMessage();
        }

        // These are defaults that -appliname can replace later in the loop.
        msg.setAppliName("TestSms" + rand.nextInt(5));
        msg.setAppliRef(""+rand.nextInt(999999));

        // parse the args
        for (; index < args.length-1; index++) {
            if (args[index].equals("-srcaddr")) {
                index++;
                msg.setSourceAddress(args[index]);
            } else if (args[index].equals("-destaddr")) {
                index++;
                // A value with commas is split into a submit message's address list, with each
                // address trimmed. StringTokenizer drops empty pieces, so "111, 222,,333" yields
                // three addresses.
                if (args[index].indexOf(",") == -1) {
                    msg.setDestinationAddress(args[index]);
                }
                else {
                    // multiple destination addresses. Only for submit messages
                    if (msg instanceof DeliverMessage) {
                        System.err.println("Invalid value for destaddr parameter: multiple destination addresses not allowed for deliver message");
                        System.exit(-1);
                    }
                    
                    StringTokenizer st = new StringTokenizer(args[index], ",");
                    String[] destAddresses = new String[st.countTokens()];
                    int i = 0;
                    while (st.hasMoreTokens()) {
                        String address = st.nextToken();
                        address = address.trim();
                        destAddresses[i] = address;
                        i++;
                    }
                    ((SubmitMessage)msg).setDestinationAddresses(destAddresses);
                }
            } else if (args[index].equals("-bn")) {
                    index++;
                    msg.setBillingNumber(args[index]);
            } else if (args[index].equals("-hexa")) {
                // The usage text ties this option to a message text written in hexadecimal.
                msg.setType(0);
            } else if (args[index].equals("-appliname")) {
                index++;
                msg.setAppliName(args[index]);
            } else if (args[index].equals("-udhi")) {
                msg.setUserDataHeaderIndicator(true);
            } else if (args[index].equals("-dcs")) {
                index++;
                // DCS must be an integer from 0 to 255, and anything else exits through usage, so
                // the short cast below only sees values in that range.
                int value = 0;
                try {
                    value = Integer.parseInt(args[index]);
                    if (value < 0 || value > 255) {
                        System.err.println("Invalid DCS value: " + value);
                        usage();
                    }
                } catch (Exception e) {
                    System.err.println("Invalid DCS value: " + args[index]);
                    usage();
                }
                msg.setDCS((short) value);
            } else if (args[index].equals("-pid")) {
                // The same 0 to 255 check as for DCS.
                index++;
                int value = 0;
                try {
                    value = Integer.parseInt(args[index]);
                    if (value < 0 || value > 255) {
                        System.err.println("Invalid PID value: " + value);
                        usage();
                    }
                } catch (Exception e) {
                    System.err.println("Invalid PID value: " + args[index]);
                    usage();
                }
                msg.setPID((short) value);
            } else if (args[index].equals("-pc")) {
                index++;
                msg.setPriceCode(args[index]);
            } else if (args[index].equals("-srr")) {
                // Status report requests and part limits apply only to submit messages; with a
                // deliver message the tool exits with status -1.
                if (msg instanceof DeliverMessage) {
                    System.err.println("Parameter srr not allowed for deliver message");
                    System.exit(-1);
                }
                ((SubmitMessage)msg).setStatusReportRequest(true);
            } else if (args[index].equals("-parts")) {
                if (msg instanceof DeliverMessage) {
                    System.err.println("Parameter parts not allowed for deliver message");
                    System.exit(-1);
                }
                index++;
                int value = 0;
                // The part count is only checked for being an integer, not for its range.
                try {
                    value = Integer.parseInt(args[index]);
                } catch (Exception e) {
                    System.err.println("Invalid nb of parts: " + args[index]);
                    usage();
                }
                ((SubmitMessage)msg).setMaxPartsToSend(value);
            } else if (args[index].equals("-channel")) {
                index++;
                msg.setChannel(args[index]);
            } else if (args[index].equals("-wait")) {
                index++;
                // Seconds are converted to milliseconds, so -wait 3 gives 3000.
                wait = Integer.parseInt(args[index])*1000;
            }
            else if (args[index].equals("-concat")) {
                index++;
                // Values other than 8 or 16 leave concat as it was.
                if ( "8".equals(args[index]) )
                    concat = 1;
                else if ( "16".equals(args[index]) )
                    concat = 2;
            }
            else if (args[index].equals("-useCDMA"))
                msg.setUseCDMA(true);
            else if (args[index].equals("-serviceType"))
                msg.setSMPPServiceType(args[++index]);
            else if (args[index].equals("-sourcePort"))
                msg.setSMPPSourcePort(new Short(args[++index]));
            else if (args[index].equals("-destinationPort"))
                msg.setSMPPDestinationPort(new Short(args[++index]));
            else if (args[index].equals("-payloadType"))
                msg.setSMPPPayloadType(new Byte(args[++index]));
            else {
                // Any unrecognised option ends the tool through usage.
                usage();
            }
        }
        // Concatenation is set only on submit messages, so -concat has no effect with -deliver.
        if ((concat != 0) && (msg instanceof SubmitMessage)) {
            ((SubmitMessage)msg).setConcatenationMethod(concat);
        }
        if (args[args.length-1].startsWith("file:")) {
            String filePath = args[args.length-1].substring(5);
            String encoding = System.getProperty("file.encoding");
            if (filePath.indexOf('@') != -1) {
                encoding = filePath.substring(0, filePath.indexOf('@'));
                filePath = filePath.substring(filePath.indexOf('@') + 1);
            }
            System.out.println("Reading contents from file: " + filePath);
            System.out.println("Using encoding: " + encoding);
            
            StringBuffer contents = new StringBuffer();
            try {
                FileInputStream is = new FileInputStream(filePath);
                InputStreamReader isr = new InputStreamReader(is, encoding);
                Reader br = new BufferedReader(isr);
                
                int ch;
                // Reads one character at a time and drops every U+FEFF wherever it occurs, not
                // only at the start.
                while ((ch = br.read()) > -1) {
                    // skip byte order marks
                    if (ch == 0xFEFF) continue;
                    contents.append((char)ch);
                }
                
                br.close();
                msg.setUserData(contents.toString());
            }
            catch (IOException iox) {
                // An unreadable file or an unknown encoding prints the trace and exits with status
                // 1 before anything is sent.
                iox.printStackTrace();
                System.exit(1);
            }
        }
        else {
            msg.setUserData(args[args.length-1]);
        }
        
        try {
            // send only chooses the printed label; both message kinds go through submitMessage.
            if (send) {
            	System.out.println("Sending message:\n"+msg);
            } else {
            	System.out.println("Received message:\n" + msg);
            }
            // The first sleep gives the client time to initialise, as the -wait usage text
            // describes. The second keeps the process alive for the same delay after submitting,
            // before System.exit ends it.
            Thread.sleep(wait);
            client.submitMessage(msg);
            Thread.sleep(wait);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed send exits with status 1.
            System.exit(1);
        }
    }

}
