/*
 * Parses and builds GSM short-message PDUs held as hex strings, keeping each field in a public
 * member. The string constructor runs decodePDU, which walks the hex with one cursor. It reads the
 * SMSC address, first octet, SUBMIT message reference, address, PID, DCS, timestamp or validity,
 * UDL and user data, in that order. getPDU goes the other way: encodeFlags rebuilds pduType from
 * the flag members, each field is appended in the same order, and getATCommand, getBytes,
 * getLength and toString all derive from that string. setText picks its encoding from the current
 * dcs, so dcs must be chosen before calling it.
 */
package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.utils.Traces;

import java.io.UnsupportedEncodingException;

public class PDU {
  /*
   * PDU fields of a short message
   * 
   * SMSCAddress ASCII current SMSC address if set to null the SMSC address will
   * be read from the SIM
   * 
   * messageReference Integer message tag Interna use only
   * 
   * MessageTypeIndicator Integer SMS type: 0 = SMS Deliver 1 = SMS Submit 2 =
   * SMS Status Report
   * 
   * ReplyPath boolean is reply path exists
   * 
   * UserDataHeaderIndicator boolean
   * 
   * RejectDuplicates boolean only for submit
   * 
   * StatusReportRequest boolean only for submit
   * 
   * StatusReportIndication boolan only for deliver
   * 
   * smscTimestamp timestamp for deliver in 3GPP format
   * 
   * address ASCII recipient address in E164 format for submit SMS originating
   * address in E164 format for deliver SMS
   * 
   * pid Integer protocol ID 0 = short message 64 = Type 0 65 = Replace short
   * message type 1 ... 71 = Replace short message type 7 .... 95 = SM type 3
   * see GSM 03.40 for more info
   * 
   * dcs Integer data coding scheme 0 = GSM 7 bit default 4 = 8 bit data 8 =
   * UCS2 see GSM 03.48 s ection 4 for more info
   * 
   * msgClass Integer message class 0 = Immediate display 1 = ME specific 2 = SIM
   * specific 3 = TE (mostly used by data calls) see GSM 03.48 section 4 for
   * more info
   * 
   * alphabet boolean false = default 7-bit true = 8-bit see GSM 03.48 section 4
   * for more info
   * 
   * validity String 2/14 char long ASCII for submit validity is 0 .. FF the
   * coding depends on the ValidityPeriodFormat
   * 
   * udl Integer user data length
   * 
   * ud Bytes user data see GSM 03.40 for more info
   */

  public int messageReference = 0;
  /**
   * 0 is SMS-DELIVER and 1 SMS-SUBMIT; only these two values get type-specific decoding and
   * encoding, and the no-argument constructor starts at 1.
   */
  public int MessageTypeIndicator = 0;
  public boolean ReplyPath = false;
  public boolean UserDataHeaderIndicator = false;
  public boolean StatusReportRequest = false;
  /**
   * Defaults to true, so a fresh SUBMIT has bit 0x04 set in its first octet until this is cleared.
   */
  public boolean RejectDuplicates = true;
  /**
   * Two-bit value kept in bits 3-4 of pduType; 0 means no validity field is written or read, 2 a
   * one-octet field, 1 or 3 a seven-octet field.
   */
  public int ValidityPeriodFormat = 0;
  public boolean StatusReportIndication = false;
  public boolean MoreMessagesToSend = false;

  /**
   * Null or empty encodes as "00", leaving the SMSC to the SIM.
   */
  public String SMSCAddress;
  public String address;
  public String smscTimestamp;
  public String validity;
  public int pid = 0;
  public int dcs = 0x00;
  public boolean alphabet = false;
  public int msgClass;
  /**
   * Counts septets for 7-bit text and octets for 8-bit and UCS2 data; it is written as one hex
   * octet, so values above 255 produce more than two digits.
   */
  public int udl = 0;
  /**
   * Hex characters, two per octet, appended to the PDU as they stand.
   */
  public String ud = "";

  /**
   * First TPDU octet; encodeFlags rebuilds it from the flag members on each getPDU call.
   */
  private int pduType;

  /**
   * Set only by the string constructor; printFlags shows it, and it stays null for a PDU built
   * field by field.
   */
  private String rawPDU = null;

  public PDU(){
    super();
    MessageTypeIndicator = 1;
  }

  /**
   * Parsing happens at once; numeric fields go through hexchar, which maps only digits and
   * uppercase A-F to their values.
   */
  public PDU(String pdu){
    rawPDU = pdu;
    decodePDU();
  }

  protected void decodePDU() {
    String pdu = rawPDU;
    char[] thepdu = pdu.toCharArray();
    int pos = 0;
    // The SMSC length counts octets including the type-of-address octet, so one is subtracted
    // before the digits are read. A length of 0 (the SIM's SMSC) has no type-of-address octet.
    int smscLength = hexchar(thepdu[pos++]) * 16 + hexchar(thepdu[pos++]);
    // '[' has character code 91, so a type-of-address pair "91" parses to the same value as the
    // fallback below, and both make the address start with "+".
    int b = 0;
    smscLength--;
    try {
      if (smscLength >= 0)
        b = Integer.parseInt("" + thepdu[pos++] + thepdu[pos++]);
    } catch (NumberFormatException nfe) {
      b = '[';
    }

    StringBuffer sb = new StringBuffer();
    if (b == '[') {
      sb.append("+");
    }
    // Each octet holds two digits in swapped order, so "21" yields "12"; the final octet is left
    // to the branch below because it may carry an F filler. Example "0491214365": length 4 becomes
    // 3, type 91 gives "+", the loop turns "21" and "43" into "1234", and the last octet "65" adds
    // "56", giving "+123456".
    for (; smscLength > 1; smscLength--) {
      sb.append("" + thepdu[pos + 1] + thepdu[pos]);
      pos = pos + 2;
    }

    if (smscLength == 1) {
      sb.append("" + thepdu[pos + 1]);
      if (Character.isDigit(thepdu[pos]))
        sb.append("" + thepdu[pos]);
      pos = pos + 2;
      smscLength--;
    }
    SMSCAddress = sb.toString();

    // pos is not moved here; each type branch below steps past the octet itself.
    pduType = hexchar(thepdu[pos]) * 16 + hexchar(thepdu[pos + 1]);
    MessageTypeIndicator = pduType & 0x03;

    // "SMS-DELIVER type"
    if (MessageTypeIndicator == 0) {
      // In a DELIVER, bits 0x04 and 0x20 are more-messages and status-report indication; in a
      // SUBMIT the same bits are reject-duplicates and status-report request, while 0x40 and 0x80
      // mean the same in both.
      if ((pduType & 0x04) != 0)
        MoreMessagesToSend = true;
      else
        MoreMessagesToSend = false;
      if ((pduType & 0x20) != 0)
        StatusReportIndication = true;
      else
        StatusReportIndication = false;
      if ((pduType & 0x40) != 0)
        UserDataHeaderIndicator = true;
      else
        UserDataHeaderIndicator = false;
      if ((pduType & 0x80) != 0)
        ReplyPath = true;
      else
        ReplyPath = false;
      pos += 2;
    }

    // "SMS-SUBMIT type"
    else if (MessageTypeIndicator == 1) {
      if ((pduType & 0x04) != 0)
        RejectDuplicates = true;
      else
        RejectDuplicates = false;
      if ((pduType & 0x20) != 0)
        StatusReportRequest = true;
      else
        StatusReportRequest = false;
      if ((pduType & 0x40) != 0)
        UserDataHeaderIndicator = true;
      else
        UserDataHeaderIndicator = false;
      if ((pduType & 0x80) != 0)
        ReplyPath = true;
      else
        ReplyPath = false;     

      // Decode ValidityPeriodFormat
      ValidityPeriodFormat = pduType & 0x18;
      // Example: pduType 0x11 gives 0x10 >> 3 = 2, a one-octet validity field.
      ValidityPeriodFormat = (ValidityPeriodFormat >> 3);
      pos += 2;
      
      // Return the message reference number of the SMS-SUBMIT TPDU
      messageReference = hexchar(thepdu[pos++]) * 16
                         + hexchar(thepdu[pos++]); 
    }

    // Unlike the SMSC length, this counts address digits, not octets, so the loop takes two digits
    // per octet. Example: 0B is 11 digits, read as five full octets plus a final octet whose first
    // character, the filler, is dropped.
    int madLength = hexchar(thepdu[pos++]) * 16 + hexchar(thepdu[pos++]);
    try {
      String temp = "" + thepdu[pos++] + thepdu[pos++];
      b = Integer.parseInt(temp);
    } catch (NumberFormatException nfe) {
      b = '[';
    }
    sb = new StringBuffer();
    if (b == '[')
      sb.append("+");
    for (; madLength > 1; madLength -= 2) {
      sb.append("" + thepdu[pos + 1] + thepdu[pos]);
      pos = pos + 2;
    }
    if (madLength == 1) {
      sb.append("" + thepdu[pos + 1]);
      pos = pos + 2;
    }
    this.address = sb.toString();

    this.pid = hexchar(thepdu[pos++]) * 16 + hexchar(thepdu[pos++]);
    this.dcs = hexchar(thepdu[pos++]) * 16 + hexchar(thepdu[pos++]);
    // The alphabet comes from bit 0x04 only and the class from the two low bits.
    this.alphabet = ((dcs & 0x04) != 0);
    this.msgClass = dcs & 0x03;

    if (MessageTypeIndicator == 0) {
      // Seven octets kept as 14 raw hex characters, not decoded.
      smscTimestamp = rawPDU.substring(pos, pos + 14);
      pos += 14;
    }

    else if (MessageTypeIndicator == 1) {
      // With format 0 nothing is consumed and validity keeps its earlier value.
      if (ValidityPeriodFormat == 2) {
        this.validity = rawPDU.substring(pos, pos + 2);
        pos += 2;
      }

      else if (ValidityPeriodFormat == 1 || ValidityPeriodFormat == 3) {
        this.validity = rawPDU.substring(pos, pos + 14);
        pos += 14;
      }
    }

    // Everything after the UDL octet becomes ud, whatever length the UDL announces.
    this.udl = hexchar(thepdu[pos++]) * 16 + hexchar(thepdu[pos++]);
    char[] shortmessage = new char[thepdu.length - pos];
    System.arraycopy(thepdu, pos, shortmessage, 0, thepdu.length - pos);
    this.ud = new String(shortmessage);
  }

  public String encodeSMSCAddress() {
    if (SMSCAddress == null || SMSCAddress.length() == 0) {
      return "00"; // use current SIM.
    }
    boolean international = false;
    String SMSC = SMSCAddress;
    if (SMSC.startsWith("+")) {
      international = true;
      SMSC = SMSC.substring(1);
      SMSC += 'F';
    } else {
      SMSC += 'F';
    }
    // A filler F is always appended, so the length octet is the digit octets plus one for the
    // type-of-address octet. Example "+123456": "123456F" has 7 characters, 7/2 + 1 = 4, giving
    // "04", "91", then "21", "43", "65"; the loop stops before the lone F. For "+12345" the last
    // pair is "F5".
    String outString = leadingZero(2, Integer.toHexString((SMSC.length()) / 2 + 1));

    outString += international ? "91" : "81";

    for (int i = 0; i < (SMSC.length() - 1); i += 2) {
      outString += SMSC.charAt(i + 1);
      outString += SMSC.charAt(i);
    }
    return outString;
  }

  public String encodeADDRESS() {
    if (address == null || address.length() == 0)
      return "";
    boolean international = false;
    String numbers = address;
    int len = numbers.length();
    if (numbers.startsWith("+")) {
      international = true;
      numbers = numbers.substring(1);
      numbers += 'F';
      len--;
    } else
      numbers += 'F';

    // The length is the digit count without "+", not an octet count: "+12345" gives "05", "91",
    // "21", "43", "F5".
    String outmad = leadingZero(2, Integer.toHexString(len));

    outmad += international ? "91" : "81";

    for (int i = 0; i < (numbers.length() - 1); i += 2) {
      outmad += numbers.charAt(i + 1);
      outmad += numbers.charAt(i);
    }
    return outmad;
  }

  /**
   * Starts from the type bits alone, so any flag not set below is zero; a SUBMIT also gets the
   * validity format ORed in at bits 3-4. msgClass is refreshed from dcs along the way.
   */
  protected void encodeFlags() {
    pduType = this.MessageTypeIndicator;
    // Set the pdu flags
    if (MessageTypeIndicator == 1) {
      pduType = setFlag(pduType, 0x80, ReplyPath);
      pduType = setFlag(pduType, 0x40, UserDataHeaderIndicator);
      pduType = setFlag(pduType, 0x20, StatusReportRequest);
      pduType = setFlag(pduType, 0x04, RejectDuplicates);
      int b = ValidityPeriodFormat << 3;
      pduType = setFlag(pduType, b, true);
    } else if (MessageTypeIndicator == 0) {
      pduType = setFlag(pduType, 0x80, ReplyPath);
      pduType = setFlag(pduType, 0x40, UserDataHeaderIndicator);
      pduType = setFlag(pduType, 0x20, StatusReportIndication);
      pduType = setFlag(pduType, 0x04, MoreMessagesToSend);
    }
    this.msgClass = this.dcs & 0x03;
  }

  /**
   * true ORs the mask in; false clears every bit of the mask.
   */
  protected int setFlag(int pduType, int flag, boolean setFlag) {
    if (setFlag) {
      pduType |= flag;
    } else if (!setFlag) {
      pduType &= ~flag;
    }
    return pduType;
  }

  /**
   * Only bit 0x04 is tested, so a UCS2 dcs of 0x08 reports false.
   */
  public boolean is8bit() {
    return ((this.dcs & 0x04) == 0x04);
  }

  public void setEightBit() {
    alphabet = true;
    dcs = setFlag(dcs, 0x04, alphabet);
  }

  public void setSevenBit() {
    alphabet = false;
    // Mask 0x0C clears both the 8-bit and the UCS2 bit and keeps the class bits.
    dcs = setFlag(dcs, 0x0C, alphabet);
  }

  public void setUCS2() {
    // Sets bit 0x08 alone; all other DCS bits, class included, are cleared.
    dcs = 0x08;
  }

  /**
   * Example: 167 becomes "a7", uppercased later by getPDU; it is written only when
   * ValidityPeriodFormat is non-zero.
   */
  public void setValidity(int val) {
    this.validity = leadingZero(2, Integer.toHexString(val));
  }

  public void setData(byte[] data) {
    udl = data.length;
    ud = "";
    int temp;
    for (int i = 0; i < udl; i++) {
      temp = data[i];
      // Bytes are signed, so -1 becomes 255 and prints as "ff".
      if (temp < 0)
        temp += 256;
      ud += leadingZero(2, Integer.toHexString(temp));
    }
  }

  public void setData(String data) {
    // Length in octets, two hex characters each.
    udl = data.length() / 2;
    ud = data;
  }

  public void setData(String data, int length) {
    // length is stored without a check against data, so the caller supplies septets or octets as
    // the dcs requires.
    udl = length;
    ud = data;
  }

  public void setText(String text) {
    udl = text.length();

    byte[] data = null;
    if (Traces.def.isEnabled(7))
      Traces.def.logDebug("Setting sms text: " + text);

    // The 8-bit test comes first, so a dcs that passes both tests is encoded as UTF-8; setEightBit
    // keeps the other dcs bits.
    if (AlphabetTranslator.is8bit((short) dcs)) {
      setEightBit();
      try {
        data = text.getBytes("UTF-8");
      } catch (UnsupportedEncodingException uee) {
        Traces.def.logWarn("Encoding not supported: UTF-8");
        // On this failure udl ends at 0 and ud keeps its previous value.
        udl = 0;
        return;
      }
      if (data != null) {
        StringBuffer sb = new StringBuffer();
        String temp;
        for (int i = 0; i < data.length; i++) {
          // Masking with 0xFF removes sign extension, and a single digit gets a leading zero, so
          // each byte yields exactly two hex characters.
          temp = Integer.toHexString(data[i] & 0xFF);
          if (temp.length() == 1)
            sb.append('0').append(temp);
          else if (temp.length() == 2)
            sb.append(temp);
        }
        ud = sb.toString();
        udl = ud.length() / 2;
        Traces.def.logDebug("UTF8 text set: " + ud);
      }
    } else if (AlphabetTranslator.isUCS2((short) dcs)) {
      setUCS2();
      try {
        data = text.getBytes("ISO-10646-UCS-2");
      } catch (UnsupportedEncodingException uee) {
        Traces.def.logWarn("Encoding not supported: ISO-10646-UCS-2");
        udl = 0;
        return;
      }
      if (data != null) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
          sb.append(Coder.byteToHexString(data[i]));
        }
        ud = sb.toString();
        udl = ud.length() / 2;
        Traces.def.logDebug("UCS2 text set: " + ud);
      }
    } else {
      // If string2gsm7bit returns null, udl stays at the character count and ud is left unchanged.
      udl = text.length();
      data = AlphabetTranslator.string2gsm7bit(text);
      if (data != null) {
        udl = data.length; // septets: an extended character takes two
        setSevenBit();
        ud = new String(AlphabetTranslator.encode7bituncompressed(data));
      }
      Traces.def.logDebug("Default alphabet text set: " + ud);
    }
  }

  public String printFlags() {
    StringBuffer sb = new StringBuffer();
    sb.append("Decoding PDU: " + rawPDU);
    // getPDU(true) runs encodeFlags, so the pduType and message class printed after it are the
    // rebuilt values.
    sb.append("\nFriendly PDU: " + getPDU(true));
    sb.append("\nSMS-C Adress: " + this.SMSCAddress);
    sb.append("\npduType: 0x" + leadingZero(2, Integer.toHexString(pduType)));
    sb.append("\nMessage Type Indicator: " + MessageTypeIndicator);
    // SMS SUBMIT TYPE
    if (MessageTypeIndicator == 1) {
      sb.append(" (SMS-SUBMIT type)");
      sb.append("\nReject Duplicates: " + RejectDuplicates);
      sb.append("\nValidity Period Format: " + ValidityPeriodFormat);
      sb.append("\nStatus Report Request: " + StatusReportRequest);
      sb.append("\nUser Data Header Indicator: " + UserDataHeaderIndicator);
      sb.append("\nReply Path: " + ReplyPath);
      sb.append("\nmessage Reference: " + messageReference);
      sb.append("\nDestination address: " + address);
      sb.append("\nPID: 0x" + leadingZero(2, Integer.toHexString(pid)));
      sb.append("\nDCS: 0x" + leadingZero(2, Integer.toHexString(dcs)));
      sb.append("\nMessage class: " + msgClass);
      sb.append("\nAlphabet: " + (is8bit() ? "8-bit" : "Default 7-bit"));
      sb.append("\nvalidity: " + validity);
      // SMS DELIVER TYPE
    } else if (MessageTypeIndicator == 0) {
      sb.append(" (SMS-DELIVER type)");
      sb.append("\nMore Messages to Send: " + MoreMessagesToSend);
      sb.append("\nStatus Report Indication: " + StatusReportIndication);
      sb.append("\nUser Data Header Indicator: " + UserDataHeaderIndicator);
      sb.append("\nReply Path: " + ReplyPath);
      sb.append("\nOriginating address: " + address);
      sb.append("\nPID: 0x" + leadingZero(2, Integer.toHexString(pid)));
      sb.append("\nDCS: 0x" + leadingZero(2, Integer.toHexString(dcs)));
      sb.append("\nMessage class: " + msgClass);
      sb.append("\nAlphabet: " + (is8bit() ? "8-bit" : "Default 7-bit"));
      sb.append("\nSMS-C timestamp: " + smscTimestamp);
    }
    sb.append("\nUser Data Length: " + udl + (is8bit() ? " octets" : " septets"));
    sb.append("\nUser Data: " + ud);
    // Any dcs without bit 0x04, UCS2 included, is shown through the 7-bit decoder.
    if (!is8bit()) {
      char[] temp = AlphabetTranslator.decode7bituncompressed(ud.toCharArray());
      sb.append("\nUser Data (decoded): " + AlphabetTranslator.gsm2iso(temp));
    }
    sb.append("\n");
    return (sb.toString());
  }

  public String getATCommand() {
    String thePDU = getPDU(false);
    char[] pdu = thePDU.toCharArray();
    // The first octet counts the SMSC field's octets, so the AT+CMGS length leaves out those
    // octets and the length octet itself. Example: a 20-octet PDU starting "04" gives 20 - 5 = 15.
    int meth = hexchar(pdu[0]) * 16 + hexchar(pdu[1]);
    int pduLength = thePDU.length() / 2 - (meth + 1);
    return ("AT+CMGS=" + pduLength + "\n" + thePDU);
  }

  // Only for sending PDUs.
  public String getPDU(boolean doDebug) {
    // Flags are rebuilt first so pduType matches the member fields.
    encodeFlags();
    StringBuffer pdu = new StringBuffer(encodeSMSCAddress());
    // With doDebug a "|" separates fields for reading; getBytes and getLength drop any such
    // characters.
    if (doDebug)
      pdu.append("|");
    pdu.append(leadingZero(2, Integer.toHexString(pduType)));
    if (doDebug)
      pdu.append("|");
    if (MessageTypeIndicator == 1) {
      pdu.append(leadingZero(2, Integer.toHexString(messageReference)));
      if (doDebug)
        pdu.append("|");
    }
    pdu.append(encodeADDRESS());
    if (doDebug)
      pdu.append("|");
    pdu.append(leadingZero(2, Integer.toHexString(pid)));
    if (doDebug)
      pdu.append("|");
    pdu.append(leadingZero(2, Integer.toHexString(dcs)));
    if (doDebug)
      pdu.append("|");
    // A SUBMIT writes validity only when a format is set; a DELIVER writes the stored timestamp
    // instead.
    if (MessageTypeIndicator == 1 && ValidityPeriodFormat != 0) {
      pdu.append(validity);
    } else if (MessageTypeIndicator == 0) {
      pdu.append(smscTimestamp);
    }
    if (doDebug)
      pdu.append("|");
    pdu.append(leadingZero(2, Integer.toHexString(udl)));
    if (doDebug)
      pdu.append("|");
    pdu.append(ud);
    // Uppercase output matches what hexchar maps when the string is parsed back.
    return pdu.toString().toUpperCase();
  }

  public String toString() {
    return (getPDU(false));
  }

  static int numtext(int val) {
    if (val > 9) {
      // Example: 11 gives 11 + 'A' - 10 = 'B'.
      return (val + 'A' - 10);
    } else {
      return (val + '0');
    }
  }

  static int hexchar(char l) {
    // Uppercase letters sit seven codes past '9' + 1, so 'A' (65) becomes 65 - 48 - 7 = 10;
    // lowercase letters do not land on 10-15.
    l = (char) (l - '0');
    if (l > 9)
      l = (char) (l - 7);
    return l;
  }
  protected String leadingZero(int size, String toWork) {
    // Pads on the left only; a longer string comes back unchanged.
    while (size > toWork.length()) {
      toWork = "0" + toWork;
    }
    return toWork;
  }

  public byte[] getBytes() {
    String thePDU = toString();
    String bytes = new String();
    for (int i=0;i<thePDU.length();i++) {
      if (thePDU.charAt(i)!='|') {
        bytes += thePDU.charAt(i);
      }
    }
    byte[] bPdu = new byte[bytes.length()/2];
    for (int i=0;i<bytes.length();i+=2) {
       // Each pair of hex characters becomes one byte, SMSC field included.
       int j=Integer.parseInt(bytes.substring(i,i+2),16);
       bPdu[i/2]=(byte) j;
    }
    return bPdu;
  }  

  
  /**
   * Yields the same count as getATCommand's AT+CMGS length, subtracting the encoded SMSC field's
   * characters instead of reading its length octet.
   */
  public int getLength() {
    String thePDU = toString();
    String bytes = new String();
    for (int i=0;i<thePDU.length();i++) {
      if (thePDU.charAt(i)!='|') {
        bytes += thePDU.charAt(i);
      }
    }
    // The encoded SMSC field, length octet included, is not part of the TPDU.
    return ((bytes.length()-encodeSMSCAddress().length())/2);
  }
}
