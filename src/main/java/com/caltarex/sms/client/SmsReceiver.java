/*
 * Command-line receiver that sets up the monitoring context and stdout tracing, then registers
 * itself as a message handler on a newly created SMS client, either without a channel or for named
 * channels. The database host and port come from system properties, and a port that cannot be
 * parsed falls back to 0. An optional first argument -loglevel=LEVEL picks the trace level, and
 * any remaining arguments are channel names.
 */
package com.caltarex.sms.client;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.engine.mgmt.ContextMonitor;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.SmsClient;
import com.caltarex.proxylet.sms.SmsClientFactory;
import com.caltarex.sms.SmsHandler;

public class SmsReceiver implements SmsHandler {

    public boolean handleMessage(ShortMessage m) {        
        System.out.println("\n*** Message received ***");
        System.out.println("Message: " + m.toString());
        return true;
    }
    
    public static void main(String[] args) throws Exception {
        String systemName = System.getProperty("sms.applHost", "localhost");
        String instance = System.getProperty("sms.applInstance", "Sms Clients");
        final String dbaseHost = System.getProperty("sms.dbAddr", "localhost");
        final String dbasePort = System.getProperty("sms.dbPort", "0");
        int dbPort = 0;
        try {
            dbPort = Integer.parseInt(dbasePort);
        }
        catch (Exception ex) {
            System.err.println("Invalid db port value. Using default db port: " + dbPort);
        }
        ContextMonitor.init(systemName, instance, 0, dbaseHost, dbPort);
        boolean start = false;
        String logLevel = null;
        // Only the first argument is checked for the log-level option; any other first argument is
        // treated as a channel name below.
        if (args.length > 0) {
            String oneParam = args[0];
            if ( oneParam.startsWith("-loglevel=") ) {
                start = true;
                logLevel = oneParam.substring("-loglevel=".length());
            }
        }

        // Any level other than debug, info or notice, including a missing option, leaves the
        // default WARN.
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

        // The property is set before the client is created, so it is already in place when the
        // factory runs.
        System.setProperty("run.deliver.pxlet", "true");
        SmsClient client = SmsClientFactory.newSmsClient();
        SmsReceiver recv = new SmsReceiver();
        // With no channel arguments the handler is registered without a channel. Otherwise each
        // argument after the optional log-level option is a channel: -loglevel=info A B registers
        // for A and B, while a lone A registers for A.
        if ((args.length == 0) || ((args.length == 1) && start) ) {
            if (client == null) {
                System.out.println("CLIENT IS NULL");
            } else {
                client.addSmsHandler(recv);
            }
        } else {
            int index = 0;
            if (start) {
                index = 1;
            }
            if (client == null) {
                System.out.println("CLIENT IS NULL");
            } else {
                for (int i = index; i < args.length; i++) {
                    client.addSmsHandlerByChannel(recv, args[i]);
                }
            }
        }
    }
}
