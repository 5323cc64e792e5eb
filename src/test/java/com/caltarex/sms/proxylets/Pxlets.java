package com.caltarex.sms.proxylets;

import org.smpp.pdu.PDU;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.sms.Stdout;
import com.caltarex.sms.toolkit.SMPPShortMessageManager;

/** Deploys proxylets as the agent does and builds the messages the agent hands them. */
final class Pxlets {
    static final String KEY = "pxlet.contexts";

    /** Deploys a context description (properties text) kept in config under pxlet.contexts. */
    static SmsProxyletEngine deploy(Config config, String description) throws Exception {
        config.setProperty(KEY, description);
        SmsProxyletContainer container = new SmsProxyletContainer();
        container.init(config, KEY);
        return container.getSmsProxyletEngine();
    }

    static SmsProxyletEngine deploy(String description) throws Exception {
        return deploy(new Config(), description);
    }

    /** Changes the description and tells the listeners, as the management does. */
    static void reconfigure(Config config, String description) throws Exception {
        config.setProperty(KEY, description);
        config.notifyListeners();
    }

    /** The message the agent makes of the bytes of pdu (Client.getShortMessageManager). */
    static ShortMessage fromAgent(PDU pdu) throws Exception {
        byte[] bytes = pdu.getData().getBuffer();
        return new SMPPShortMessageManager().makeShortMessage(bytes, bytes.length);
    }

    /** What action traces (stdout) with debug on, in the given application instance. */
    static String traced(String instance, Stdout.Action action) throws Exception {
        TracerManager.init(tracerLevel("DEBUG"), instance);
        try {
            return Stdout.of(action);
        } finally {
            TracerManager.init(tracerLevel("INFO"), null);
        }
    }

    private static Config tracerLevel(String level) {
        Config c = new Config();
        c.setProperty("tracer.msg.level", level);
        return c;
    }
}
