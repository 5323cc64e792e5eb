/*
 * Builds the Command that Client registers for each new sequence number.
 */
package com.caltarex.sms.agent;

public interface CommandFactory {
    public Command makeCommand(int clientSockId, int cmdId, Client client);
}
