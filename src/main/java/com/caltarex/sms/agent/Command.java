/*
 * Base class for one exchange routed by Client, identified by the client socket id and the mux
 * sequence number it was registered under. Client calls the abstract handlers for data from each
 * side and for close and error events, and subclasses share the static engine set through
 * setEngine. handleException is the common failure path: it logs the cause, removes the command
 * from its Client, then calls close.
 */
package com.caltarex.sms.agent;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngineException;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.SmsMuxHeader;
import alcatel.tess.hometop.gateways.utils.Traces;

public abstract class Command {
    protected static final int UNKNOWN = 0;
    protected static final int HANDLE_SUBMIT_MSG = 1;
    protected static final int HANDLE_DELIVER_MSG = 2;
    protected static final int HANDLE_DELIVER_REPORT = 3;
    protected static final int WAITING_ESME_RESP = 4;
    protected static final int WAITING_SMSC_RESP = 5;
    protected static final int CLIENT_SOCKET_FLAGS = 33;
    protected static final int SERVER_SOCKET_FLAGS = 65;
    protected int clientSockId;
    protected int state = UNKNOWN;
    protected int cmdId;
    protected boolean sentResponse = false;
    protected Client client;
    protected static SmsProxyletEngine engine;

    public Command(int clientSockId, int cmdId, Client client) {
        this.clientSockId = clientSockId;
        this.cmdId = cmdId;
        this.client = client;
    }

    public int getCmdId() {
        return cmdId;
    }

    /**
     * byce selects the wording of the message: true reports ESME data, false reports SMSC data.
     */
    protected void handleException(Throwable th, boolean byce) {
        // Logging happens only when trace level 3 is enabled, but removal and close run in every
        // case.
        if (Traces.def.isEnabled(3)) {
            String errorMsg = "A problem occurred while processing the "
                    + (byce ? "esme data " : "smsc data ");
            errorMsg = errorMsg + "(clid/cliSockId/cmdId: " + client.getId()
                    + "/" + clientSockId + "/" + cmdId + "):";
            if (th instanceof ProxyletEngineException) {
                ProxyletEngineException exception = (ProxyletEngineException) th;
                errorMsg += " Context-id: "
                        + exception.getContext().getId();
                errorMsg += " Proxylet: "
                        + exception.getProxylet()
                                .getProxyletInfo();
                // Type 1 logs only the message and type 2 logs the wrapped throwable; any other
                // type logs nothing.
                switch (exception.getType()) {
                case 1:
                    String actionMsg = errorMsg + " : "
                            + exception.getMessage();
                    Traces.def.logErr(actionMsg);
                    break;
                case 2:
                    Traces.def.logErr(errorMsg, exception.getThrowable());
                    break;
                }
            } else {
                Traces.def.logErr(errorMsg, th);
            }
        }
        // The command is removed from the client's table before close, so no further data for this
        // sequence number reaches it.
        client.closeCommand(this);
        close();
    }

    public abstract void handleESMEData(byte[] b, int off, int len,
            SmsMuxHeader header);

    public abstract void handleSMSCData(byte[] b, int off, int len,
            SmsMuxHeader header);

    public abstract void handleClientClose();

    public abstract void handleServerClose();

    public abstract void handleProxyError(boolean byce);

    public abstract void handleAck(int msgId);

    protected abstract void close();

    protected abstract void clientClosed();

    /**
     * Sets the engine shared by every command; it stays null until this runs.
     */
    static void setEngine(final SmsProxyletEngine peng) {
        engine = peng;
    }
}
