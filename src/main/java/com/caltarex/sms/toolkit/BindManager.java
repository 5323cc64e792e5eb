package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.utils.Traces;

import org.smpp.Connection;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;
import com.caltarex.sms.config.SmscConfig;

/**
 * This class is responsible of creating 'virtual' sessions for external smsc products.
 */
public class BindManager {

  /**
   * Merges a bindRequest and a mux connection to answer a BindResponse
   * 
   * @param bindRequest
   * @param connection
   * @return a BindResponse
   */
  public static BindResponse getBindResponse(BindRequest bindRequest, Connection connection) {
    // cheat: we expect a MuxConnection
    if (!(connection instanceof MuxConnection)) {
      // Any other connection type yields null, so callers must handle a null response.
      Traces.def.logDebug("Unsupported connection: " + connection.getClass());
      return null;
    }
    // Identity comes from the request; password, host and port come from the mux connection.
    MuxConnection muxConnection = (MuxConnection) connection;
    SmscConfig config = new SmscConfig();
    config.setSystemId(bindRequest.getSystemId());
    config.setSystemType(bindRequest.getSystemType());
    config.setPassword(muxConnection.getPassword());
    config.setHost(muxConnection.getHost());
    config.setPort(muxConnection.getPort());
    // The type is known from the BindRequest
    if (bindRequest.isTransmitter()) {
      // Transmitter plus receiver gives type 2 and transmitter alone gives 1. Without the
      // transmitter flag the type is 3, even when the receiver flag is unset too.
      if (bindRequest.isReceiver()) {
        return MuxConnectionManager.getBindResponse(config, MuxConnectionManager.TRANSCEIVER);
      } else {
        return MuxConnectionManager.getBindResponse(config, MuxConnectionManager.TRANSMITTER);
      }
    } else {
      return MuxConnectionManager.getBindResponse(config, MuxConnectionManager.RECEIVER);
    }
  }
}
