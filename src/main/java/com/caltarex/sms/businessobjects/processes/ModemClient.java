package com.caltarex.sms.businessobjects.processes;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.sms.SmsHandler;
import com.caltarex.sms.businessobjects.databeans.SMSDeliver;
import com.caltarex.sms.businessobjects.databeans.SMSStatusReport;
import com.caltarex.sms.toolkit.AlphabetTranslator;
import com.caltarex.sms.toolkit.DatabaseHandler;
import com.caltarex.sms.toolkit.PDU;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * smsclient interface for mobile phones.
 */
public class ModemClient extends SMSCClient implements SerialPortEventListener {

  /**
   * buffered reader to get response from modem
   */
  private BufferedReader br;

  /**
   * stream to send message to the modem
   */
  private OutputStream outputStream;

  /**
   * pdu message terminator
   */
  private byte[] msgTerminator = {
    (byte) 0x1a
  };
  private String msgTerminatorString = new String(msgTerminator);

  /**
   * smsc phone number
   */
  private String SMSCAddress;

  /**
   * Pin code to unlock SIM card
   */
  private String PINCode;

  /**
   * Thread used to receive responses from modem; a dispatcher runs as long as it is this one
   */
  private volatile InputDispatcher dispatcher;

  /**
   * fifo of the lines read from the serial link
   */
  private Vector FIFOSerialOutput = new Vector();

  /**
   * response to wait for
   */
  private String expectedOutput;

  /**
   * last received response
   */
  private String lastOutput;

  /**
   * port
   */
  private static CommPortIdentifier portId;

  /**
   * port list
   */
  private static Enumeration portList;

  /**
   * raw port access
   */
  SerialPort serialPort;

  /**
   * the port used by the mobile
   */
  private String serialPortId;
  private int baudrate;
  private int databits;
  private int stopbits;
  private int parity;

  /**
   * The loglevel getted from the configuration file.
   */
  private int loglevel = 0;

  /**
   * Is connected or not
   */
  private boolean connected = false;

  /**
   * Handler used for messages when neither receiving nor transceiving
   */
  private DatabaseHandler dbHandler = null;

  /**
   * ModemClient constructor
   */
  public ModemClient() {
    // Only processes that are not the "Sms Agent" instance get a database handler.
    if (!"Sms Agent".equals(
        System.getProperty("nx.agent.instance.type")))
      dbHandler = new DatabaseHandler();
    else
      dbHandler = null;
  }

  /**
   * Inits serial port options.
   * 
   * @param props the properties
   */
  public void setProperties(Config props) {
    super.setProperties(props);
    // The "Sms Agent" instance is always run as a transceiver, whatever the inherited properties
    // set.
    if ("Sms Agent".equals(
        System.getProperty("nx.agent.instance.type")))
      transceiverConnection = true;
    try {
      // The serial Port number to use (like COM1 under MS-win).
      serialPortId = props.getString("smsclient.serialPortId", null);

      // The associated baudrate
      baudrate = props.getInt("smsclient.baudrate", 9600);

      // The smsc phone number
      SMSCAddress = props.getString("smsclient.SMSCAddress", null);

      // The log level.
      loglevel = props.getInt("smsclient.loglevel", 0);

      // The PIN code to unlock mobile phone. Depends on your mobile phone or your SIM card !
      PINCode = props.getString("smsclient.PINCode", "0000");
    } catch (Exception ex) {
      // A failure here leaves the remaining settings at their prior values. Serial framing is
      // still read below.
      deflog.logErr("Configuration error: " + ex);
    }

    // Unrecognised databits, parity or stopbits names fall back to 8 data bits, no parity and 1
    // stop bit.
    String s = props.getString("smsclient.databits", "DATABITS_8");
    if (s.equals("DATABITS_5"))
      databits = SerialPort.DATABITS_5;
    else if (s.equals("DATABITS_6"))
      databits = SerialPort.DATABITS_6;
    else if (s.equals("DATABITS_7"))
      databits = SerialPort.DATABITS_7;
    else if (s.equals("DATABITS_8"))
      databits = SerialPort.DATABITS_8;
    else
      databits = SerialPort.DATABITS_8;

    s = props.getString("smsclient.parity", "PARITY_NONE");
    if (s.equals("PARITY_NONE"))
      parity = SerialPort.PARITY_NONE;
    else if (s.equals("PARITY_EVEN"))
      parity = SerialPort.PARITY_EVEN;
    else if (s.equals("PARITY_ODD"))
      parity = SerialPort.PARITY_ODD;
    else if (s.equals("PARITY_MARK"))
      parity = SerialPort.PARITY_MARK;
    else if (s.equals("PARITY_SPACE"))
      parity = SerialPort.PARITY_SPACE;
    else
      parity = SerialPort.PARITY_NONE;

    s = props.getString("smsclient.stopbits", "STOPBITS_1");
    if (s.equals("STOPBITS_1"))
      stopbits = SerialPort.STOPBITS_1;
    else if (s.equals("STOPBITS_1_5"))
      stopbits = SerialPort.STOPBITS_1_5;
    else if (s.equals("STOPBITS_2"))
      stopbits = SerialPort.STOPBITS_2;
    else
      stopbits = SerialPort.STOPBITS_1;
  }

  /**
   * Binds and initialises the modem for receiver or transceiver connections.
   * 
   * @throws SMSCLinkException if the modem cannot be bound or initialised
   */
  public void start() throws SMSCLinkException {
    if (transceiverConnection || receiverConnection) {
      // A receiver or a transceiver: binds and initialises the modem
      try {
        bind();

        // initModem returns false only when the PIN command answers ERROR.
        if (!initModem()) { throw new SMSCLinkException(
            "Cannot initialize GSM modem"); }
      } catch (RuntimeException e) {
        deflog.logErr("Cannot start Modem Client: " + e + ".", e);
        throw e;
      }
    }
  }

  /**
   * Stops the client and closes the serial port.
   */
  public void stop() {
    super.stop();
    unbind();
  }

  /**
   * Reload is a full stop then start, so the port is closed and the whole bind and init sequence
   * repeats.
   */
  public void reload() throws SMSCLinkException {
    stop();
    start();
  }

  public String getName() {
    return "ModemClient";
  }

  /**
   * Bind method invoked by the start method. it initializes the serial
   * link and the dispatcher thread and set the modem connected if a port was
   * opened.
   */
  protected void bind() throws SMSCLinkException {
    // The dispatcher runs before any port is opened, so it is already draining the queue when the
    // first data event arrives. It replaces the dispatcher of an earlier bind, which then ends.
    dispatcher = new InputDispatcher();
    dispatcher.setName("InputDispatcher");
    dispatcher.start();

    portList = CommPortIdentifier.getPortIdentifiers();
    int counter = 0;

    if (!portList.hasMoreElements()) {
      deflog.logWarn("Cannot see any ports");
    }

    if (!portList.hasMoreElements()) {
      deflog.logErr("Can not find any port");
    }

    // Only a serial port whose name equals serialPortId exactly is opened. The loop stops at the
    // first successful open, and with no match bind throws.
    while ((connected == false) && (portList.hasMoreElements())) {
      portId = (CommPortIdentifier) portList.nextElement();
      if (deflog.isEnabled(7) && loglevel > 2)
        deflog.logDebug("Port=" + portId.getName());

      if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
        // find specific port
        if (portId.getName().equals(serialPortId)) {
          connected = openSerialConnection();
        }
      }
    }

    if (!connected) throw new SMSCLinkException("Can not initialise GSM modem.");
  }

  /**
   * Unbind method: closes the port if open and ends the dispatcher; bind starts them again.
   */
  protected void unbind() {
    if (connected) serialPort.close();
    connected = false;
    dispatcher = null;
  }

  /**
   * override default sendAllPartsToSMSC. If neither receiving nor
   * transceiving, hands the message to the database handler (if any).
   * 
   * @param msg the message.
   * @return true if ok.
   */
  protected boolean sendAllPartsToSMSC(SubmitMessage msg) {
    // Links that neither receive nor transceive hand the message to the database handler. Without
    // a handler they report success without sending.
    if (transceiverConnection || receiverConnection) {
      return super.sendAllPartsToSMSC(msg);
    } else {
      if (dbHandler != null) { return dbHandler.handleMessage(msg); }
      return true;
    }
  }

  /**
   * method that sends basic initialization commands to the modem.
   * 
   * @return true if ok.
   */
  private boolean initModem() {
    int delay = 3000;
    int delay_initpin = 5000;

    // turns Command Echo mode OFF
    sendCommand("ATE0\r", "OK", 5);

    // Send me error message
    sendCommand("AT+CMEE=1\r", "OK", 5);

    // Checks that the modem is registered to network
    String s = sendCommand("AT+CREG?\r", "OK", 5);
    // These are plain substring tests on the whole "+CREG: n,stat" reply, so several of them can
    // match the same reply.
    if (s.indexOf("0,") >= 0) {
      deflog.logInfo("Network registration unsolicited result code disabled.");
    }
    if (s.indexOf("1,") >= 0) {
      deflog.logInfo("Network registration unsolicited result code enabled.");
    }
    // The else-if chain reads only the first status that matches. ",0" is tested first and
    // triggers a power cycle, a PIN entry and a new registration query.
    if (s.indexOf(",0") >= 0) {
      deflog.logInfo("Modem is not registered to the network.");

      // Re-init modem parameters
      sendCommand("AT+CPOF\r", "OK", 5, 3000);
      sendCommand("AT+CFUN=1\r", "OK", 5);
      sendCommand("ATE0\r", "OK", 5);
      sendCommand("AT+CMEE=1\r", "OK", 5, 5000);

      // Send PIN code
      s = sendCommand("AT+CPIN=" + PINCode + "\r", "OK", 5, delay_initpin);
      if (s.indexOf("ERROR") >= 0) {
        deflog.logErr("error while sending PIN code. Verify the PIN code before retrying!");
        return false;
      }

      s = sendCommand("AT+CREG?\r", "OK", 5);
    } else if (s.indexOf(",1") >= 0) {
      deflog.logInfo("Modem is registered to the (home) network.");
    } else if (s.indexOf(",2") >= 0) {
      deflog.logInfo("Modem is not registered to the network. Searching operator.");
    } else if (s.indexOf(",3") >= 0) {
      deflog.logInfo("Modem registration to the network denied.");
    } else if (s.indexOf(",4") >= 0) {
      deflog.logInfo("Modem registration to the network: unknown status.");
    } else if (s.indexOf(",5") >= 0) {
      deflog.logInfo("Modem is registered to the network: roaming.");
    }

    try {
      // Fixed 10-second pause (2000 * 5 ms) before the message format is queried.
      Thread.currentThread().sleep(2000 * 5);
    } catch (Exception ex) {
    }

    // Check message format: switch from text mode to PDU mode
    s = sendCommand("AT+CMGF?\r", "OK", 5, delay);
    if (s.indexOf("+CMGF: 1") >= 0) {
      // PDU mode
      sendCommand("AT+CMGF=0\r", "OK", 5);
    }

    // NEW MESSAGE INDICATION SETTINGS
    if (receiverConnection || transceiverConnection) {
      s = sendCommand("AT+CNMI?\r", "OK", 5, delay);
      // Receiver and transceiver links want new messages pushed as +CMT lines. Any other link only
      // wants "2,0,0,0," present in the current setting.
      if (s.indexOf("2,2,0,0,1") < 0) {
        sendCommand("AT+CNMI=2,2,0,0,1\r", "OK", 5);
      }
    } else {
      s = sendCommand("AT+CNMI?\r", "OK", 5, delay);
      if (s.indexOf("2,0,0,0,") < 0) {
        sendCommand("AT+CNMI=2,0,0,0,1\r", "OK", 5);
      }
    }
    return true;
  }

  /**
   * Actually send sms - depending on alphabet which is used.
   */
  protected boolean sendToSMSC(SubmitMessage msg, String text, int index,
      int count) {
    if (!transmitterConnection && !transceiverConnection) {
      deflog
          .logDebug("this is not a transmitter nor a transceiver connection. Ignoring request.");
      return true;
    }

    // Transmitter-only links bind lazily here and close the port again after each send below.
    if (!connected) {
      try {
        bind();
      } catch (SMSCLinkException e) {
        logOutgoing(msg, 1, e.getMessage(), index, count);
        return false;
      }
    }

    if (deflog.isEnabled(7) && loglevel > 1)
      deflog.logDebug("SMS_SEND_REQUEST: segment=" + text);

    PDU pdu = new PDU();

    // PDU mode
    pdu.pid = msg.getPID();
    pdu.dcs = msg.getDCS();
    pdu.UserDataHeaderIndicator = msg.getUserDataHeaderIndicator();
    pdu.ReplyPath = msg.getReplyPath();
    pdu.StatusReportRequest = msg.getStatusReportRequest();
    pdu.RejectDuplicates = msg.getRejectDuplicates();

    pdu.ValidityPeriodFormat = 0x02;
    pdu.validity = "00";
    pdu.SMSCAddress = SMSCAddress;

    Enumeration dest = msg.getDestinationAddresses();
    String ret = null;
    String message;
    if (dest != null) {
      while (dest.hasMoreElements()) {
        pdu.address = (String) dest.nextElement();
        // send with default alphabet
        message = (text == null) ? msg.getUserDataAsString() : text;
        setThisMsg(msg, message, pdu);
        ret = sendPDUMessage(pdu.getATCommand());
        // An "OK" reply counts as success and an "ERROR" reply aborts the remaining destinations.
        // Any other reply, including the empty one after a timeout, is only logged and sending
        // continues.
        if ((ret != null) && (ret.indexOf("OK") >= 0)) {
          logOutgoing(msg, 0, null, index, count);
        } else if ((ret != null) && (ret.indexOf("ERROR") >= 0)) {
          logOutgoing(msg, 1, "error in MODEM:sendToSMSC: " + ret, index, count);
          return false;
        } else {
          deflog.logWarn("unknown status while sending SMS to "
              + msg.getDestinationAddress() + ": " + ret);
        }
      }
    } else {
      pdu.address = msg.getDestinationAddress();
      // send with default alphabet
      message = (text == null) ? msg.getUserDataAsString() : text;
      setThisMsg(msg, message, pdu);
      ret = sendPDUMessage(pdu.getATCommand());
      if ((ret != null) && (ret.indexOf("OK") >= 0)) {
        logOutgoing(msg, 0, null, index, count);
      } else if ((ret != null) && (ret.indexOf("ERROR") >= 0)) {
        logOutgoing(msg, 1, "error in MODEM:sendToSMSC: " + ret, index, count);
        return false;
      } else {
        deflog.logWarn("unknown status while sending SMS to "
            + msg.getDestinationAddress() + ": " + ret);
      }
    }

    // closes serial port plug if not in transceiver mode
    if (!receiverConnection && !transceiverConnection) {
      // Only receiver and transceiver links keep the port open between sends.
      serialPort.close();
      deflog.logDebug("Closing serial link connection.");
      connected = false;
    }
    return true;
  }

  private void setThisMsg(ShortMessage msg, String message, PDU pdu) {

    // Type 1 is sent through setText unless a user data header forces byte data. Type 0 is always
    // sent as data.
    if (msg.getType() == 1) {
      if (msg.getUserDataHeaderIndicator()) {
        // has UDH: must always send bytes
        if (msg.getDCS() == 0) {
          // default alphabet: must send compressed data
          pdu.setData(message, message.length() * 8 / 14);
        } else {
          pdu.setData(message);
        }
      } else {
        // no UDH : text can be sent as is
        pdu.setText(message);
      }
    } else if (msg.getType() == 0) {
      pdu.setData(message);
    }

  }

  /**
   * Decodes the PDU incoming data and returns the message in the appropriate
   * format depending on its alphabet.
   */
  protected ShortMessage convertToNiceMessage(String data) {
    deflog.logInfo("INCOMING MSG: " + data);
    PDU pdu = new PDU(data);

    ShortMessage msg;
    if (pdu.StatusReportIndication) {
      msg = new SMSStatusReport();
    } else {
      msg = new SMSDeliver();
    }

    msg.setPID((short) pdu.pid);
    msg.setDCS((short) pdu.dcs);
    msg.setUserDataHeaderIndicator(pdu.UserDataHeaderIndicator);
    msg.setReplyPath(pdu.ReplyPath);
    msg.setSourceAddress(pdu.address);
    // Incoming messages are always addressed to this connection's own number.
    msg.setDestinationAddress(connectionPhoneNumber);

    short alphabet = msg.getAlphabet();
    // Alphabet 1 keeps the raw user data as type 0. Alphabets 0 and 2 are decoded to text as type
    // 1. Any other alphabet leaves the user data unset.
    if (alphabet == 1) {
      msg.setUserData(pdu.ud);
      msg.setType(0);
    } else if (alphabet == 0) {
      msg.setUserData(AlphabetTranslator.gsm2iso(AlphabetTranslator
          .decode7bituncompressed(pdu.ud.toCharArray())));
      msg.setType(1);
    } else if (alphabet == 2) {
      msg.setUserData(AlphabetTranslator.decodeUCS2(pdu.ud));
      msg.setType(1);
    }

    logIncoming(pdu.address, connectionPhoneNumber, pdu.address,
        0, null);

    return msg;
  }

  /**
   * method that actually sends a command to the modem. This command
   * can be provided with expected 'OK' status or not.
   */
  private String sendCommand(String cmd, String expectedOutput, int timeout) {
    try {
      Thread.currentThread().sleep(100);
    } catch (Exception e) {
    }

    // never write the PIN code to the logs
    String loggedCmd = cmd.startsWith("AT+CPIN=") ? "AT+CPIN=****" : cmd;
    try {
      if (deflog.isEnabled(7) && (loglevel > 0))
        deflog.logDebug(">: " + loggedCmd);
      outputStream.write(cmd.getBytes());
    } catch (IOException e) {
      // the command never reached the modem: answered at once as an error
      deflog.logWarn("Error while sending command: " + loggedCmd + ": " + e);
      return "ERROR: " + e;
    }
    // A null expected output means the command is sent without waiting, and null is returned.
    // sendPDUMessage relies on this for the first half of a PDU send.
    if (expectedOutput == null) return null;

    this.expectedOutput = expectedOutput;
    // This thread pauses until it is notified by the
    // InputDispatcher thread or 10 seconds expire, whichever comes
    // first
    synchronized(this.expectedOutput) {
      try
      {
	// The monitor is the expectedOutput string object itself, and InputDispatcher notifies that
	// same object, so both sides must hold the same reference. The wait ends on notify or after 10
	// seconds; the timeout parameter plays no part in it.
	this.expectedOutput.wait(10000);
      }
      catch (InterruptedException ex) {
	deflog.logWarn("InterruptedException while waiting for answer");
      }
    }

    String retvalue = lastOutput;
    lastOutput = null;
    // Nothing was matched before the wait ended, so callers get an empty string rather than null.
    // Their indexOf checks then simply find nothing.
    if (retvalue == null) return "";
    if (retvalue.indexOf("ERROR") >= 0) {
      deflog.logWarn("Error while sending command: " + loggedCmd);
    }
    if ((loglevel > 2) && deflog.isEnabled(7))
      deflog.logDebug("\ngot answer(" + loggedCmd + "): " + retvalue);
    return retvalue;
  }

  private String sendCommand(String cmd, String expectedOutput, int timeout,
      int delay) {
    String toBeReturned = sendCommand(cmd, expectedOutput, timeout);
    try {
      Thread.currentThread().sleep(delay);
    } catch (Exception e) {
    }
    return toBeReturned;
  }

  private String sendPDUMessage(String cmd) {
    StringTokenizer tokenizer = new StringTokenizer(cmd);
    sendCommand(tokenizer.nextToken() + "\r", null, 0);
    // The command from PDU.getATCommand is split at whitespace. The first token is sent with a
    // carriage return and no wait. The second is sent ended by the 0x1a terminator and waits for
    // "OK".
    return sendCommand(tokenizer.nextToken() + msgTerminatorString, "OK", 0);
  }

  /**
   * Open the serial port to communicate with the mobile phone
   */
  private boolean openSerialConnection() {
    try {
      // Waits up to 2000 ms for the port to become free before PortInUseException.
      serialPort = (SerialPort) portId.open("MODEMLinkApp", 2000);
    } catch (PortInUseException e) {
      deflog.logErr("Error opening serial port: " + e);
      return false;
    }
    try {
      br = new BufferedReader(new InputStreamReader(serialPort.getInputStream()));
      outputStream = serialPort.getOutputStream();
    } catch (IOException e) {
      deflog.logErr("Error opening serial port: " + e);
      return false;
    }
    try {
      serialPort.addEventListener(this);
    } catch (TooManyListenersException e) {
      deflog.logErr("Too many listeners for this port: " + e);
      return false;
    }
    // Without this flag no DATA_AVAILABLE events reach serialEvent, and replies are never queued.
    serialPort.notifyOnDataAvailable(true);

    try {
      serialPort.setSerialPortParams(baudrate, databits, stopbits, parity);
    } catch (UnsupportedCommOperationException e) {
      deflog.logErr("Error opening serial port: " + e);
      return false;
    }

    return true;
  }

  /**
   * event raised when data available from the serial link.
   */
  public void serialEvent(SerialPortEvent event) {
    switch (event.getEventType()) {
    case SerialPortEvent.DATA_AVAILABLE:
      String nextString = "";
      try {
        while (br.ready()) {
          nextString = br.readLine();

          if (nextString.equals("")) {
            continue;
          } else {
            // Carriage returns inside a line become spaces. Empty lines are dropped before
            // reaching the queue.
            nextString = nextString.replace('\r', ' ');
            if (deflog.isEnabled(7) && loglevel > 0)
              deflog.logDebug("<:" + nextString);
            FIFOSerialOutput.addElement(nextString);
          }
        }
      } catch (IOException e) {
        deflog.logErr("Problem while reading from serial port: " + e);
      }
      break;
    default:
      break;
    }
  }

  private class InputDispatcher extends Thread {
    public InputDispatcher() {
    }

    public void run() {
      String next = null;
      String old = "";

      while (dispatcher == this) {
        try {
          Thread.currentThread().sleep(500);
        } catch (InterruptedException ex) {
          deflog.logWarn("InterruptedException while waiting for answer");
        }

        if (!FIFOSerialOutput.isEmpty()) {
          if (deflog.isEnabled(7) && loglevel > 2)
            deflog.logDebug("FIFOSerialOutput: " + FIFOSerialOutput);

          if (deflog.isEnabled(7) && loglevel > 2)
            deflog.logDebug("expectedOutput: " + expectedOutput);

          // removeElement removes the first equal entry, which is the element just read.
          next = (String) FIFOSerialOutput.firstElement();
          FIFOSerialOutput.removeElement(next);
	  
	  while (next != null) {
	    if (deflog.isEnabled(7) && loglevel > 1)
	      deflog.logDebug("InputDispatcher:< " + next);
	    // With new message indication 2,2,0,0,1 an incoming SMS arrives as a "+CMT:" header line
	    // followed by a separate PDU line. The dispatcher polls every 500 ms until that second
	    // line is queued.
	    if (next.indexOf("+CMT:") >= 0) {
	      if (deflog.isEnabled(7) && loglevel > 1)
		deflog.logDebug("received msg: " + next);
	      // waits for the PDU himself
	      while (FIFOSerialOutput.isEmpty()) {
		if (deflog.isEnabled(7) && loglevel > 2)
		  deflog.logDebug("waiting for message PDU.");

		try {
		  Thread.currentThread().sleep(500);
		} catch (InterruptedException ex) {
		  deflog.logWarn("InterruptedException while waiting for answer");
		}
	      }
	      next = (String) FIFOSerialOutput.firstElement();
	      FIFOSerialOutput.removeElement(next);
	      
	      // Hand the decoded message over
	      receivedMessage(convertToNiceMessage(next));
	      
	      // So we can re-use the variable "next" next time around
	      if (!FIFOSerialOutput.isEmpty()) {
		  next = (String) FIFOSerialOutput.firstElement();
		  FIFOSerialOutput.removeElement(next);
	      } else {
		  next = null;
	      }
	    } else {
	      // accumulates lines until expected output
	      old += (old.equals("")?"":"\n") + next;
	      // Lines are joined with "\n" until one contains the expected text or "ERROR". The whole
	      // block, including any status lines before it, becomes lastOutput.
	      if ((next.indexOf(expectedOutput) >= 0)|| (next.indexOf("ERROR") >= 0)) {
		lastOutput = old;
		old = "";
		// Wake up the "expected output" waiter
                synchronized (expectedOutput)
	        {
	          expectedOutput.notify();
	        }
	      }
	      if (!FIFOSerialOutput.isEmpty()) {
	        next = (String) FIFOSerialOutput.firstElement();
	      } else {
	        next = null;
	      }
	      // Remove it
	      if (next != null ) {
	          FIFOSerialOutput.removeElement(next);
	      }
	    }
	  }
        }
      }
    }
  }

  protected void handleReceivedMessage(ShortMessage sm) {
    // Apply all possible handlers on sms (added by proxylets)
    try {
      // A single try surrounds the loop, so the first handler that throws stops all later handlers
      // for that message.
      for (int i = 0; i < smsHandlers.size(); i++) {
	((SmsHandler) smsHandlers.get(i)).handleMessage(sm);
      }
    } catch (Exception ex) {
      deflog.logWarn("An exception occured while trying to apply "
		     + "sms handlers on sms: " + ex, ex);
    }
  }

  /**
   * Not implemented.
   */
  protected boolean sendDeliver(DeliverMessage msg) {
    // Always reports success without sending anything.
    return true;
  }

}
