/*
 * Represents one segment of a concatenated SMS waiting to be processed. It pairs the FullCommand
 * that will handle the segment with the SMPP part and the segment numbers given at construction.
 * getPartId, getConcatenatedSmsId and getNextPartId build string keys from the arrival addresses,
 * the reference number and the sequence number. A caller can use them to find this part, its whole
 * message, or the part that should follow. The StopCommand subclass is a marker object passed
 * along with real parts.
 */
package com.caltarex.sms.agent;

import com.caltarex.proxylet.sms.smpp.SMPPShortMessage;

public class SmsPartCommand
{
  private FullCommand command;
  private SMPPShortMessage sms;
  private String sourceAddress;
  private String destinationAddress;
  private boolean isCompleted = false;
  
  private int msgRefNum;
  private int totalSegments;
  private int segmentSeqNum;
  private long creationTime;
  private boolean stopCommand = false;
  
  /**
   * SmsPartCommand Constructor
   * @param command
   * @param sms
   * @param segmentRefInfo message reference number, total segments and segment sequence number
   */
  public SmsPartCommand (FullCommand command, SMPPShortMessage sms, int[] segmentRefInfo)
  {
    this.command = command;
    this.sms = sms;
    // The keys use the addresses the part arrived with: proxylets may rewrite them later.
    if (sms != null) {
      this.sourceAddress = sms.getSourceAddress ();
      this.destinationAddress = sms.getDestinationAddress ();
    }
    // segmentRefInfo must hold at least three entries, in the order reference, total, sequence. A
    // shorter array throws ArrayIndexOutOfBoundsException and a null array throws
    // NullPointerException.
    this.msgRefNum = segmentRefInfo[0];
    this.totalSegments = segmentRefInfo[1];
    this.segmentSeqNum = segmentRefInfo[2];
    this.creationTime = System.currentTimeMillis ();
  }
  
  public int getMsgRefNum () { return this.msgRefNum; }
  public int getTotalSegments () { return this.totalSegments; }
  public int getSegmentSeqNum () { return this.segmentSeqNum; }
  public boolean isCompleted () { return this.isCompleted; }
  public void setIsCompleted (boolean isCompleted) { this.isCompleted = isCompleted; }
  public boolean isLastPart () 
  {
    // The sequence number is compared with the total, so part 3 of 3 is the last part. The
    // StopCommand's 0 of 0 also counts as last.
    return this.segmentSeqNum == this.totalSegments;
  }
  
  public void startProcessing ()
  {
    this.command.startSmsPartProcessing (this.sms);
  }
  
  public String getPartId ()
  {
    StringBuffer sb = new StringBuffer ();
    // With source A, destination B, reference 7 and sequence 2, this yields A##B##7##2. If sms was
    // null, both addresses are appended as the text null.
    sb.append (this.sourceAddress)
      .append ("##")
      .append (this.destinationAddress)
      .append ("##")
      .append (this.msgRefNum)
      .append ("##")
      .append (this.segmentSeqNum);
    return sb.toString ();
  }
  
  public String getConcatenatedSmsId ()
  {
    StringBuffer sb = new StringBuffer ();
    // The sequence number is left out, giving A##B##7 in the same example, so every part of one
    // message shares this key.
    sb.append (this.sourceAddress)
      .append ("##")
      .append (this.destinationAddress)
      .append ("##")
      .append (this.msgRefNum);
    return sb.toString ();
  }
  
  public String getNextPartId () 
  {
    StringBuffer sb = new StringBuffer ();
    // Builds the same key as getPartId with the sequence plus one, e.g. A##B##7##3 for part 2. For
    // the last part it names a sequence number that no part has.
    sb.append (this.sourceAddress)
      .append ("##")
      .append (this.destinationAddress)
      .append ("##")
      .append (this.msgRefNum)
      .append ("##")
      .append (this.segmentSeqNum + 1);
    return sb.toString ();
  }
  
  public long getCreationTime () { return this.creationTime; }
  
  public boolean isStopCommand () 
  {
    return this.stopCommand;
  }
  
  public void setStopCommand (boolean isStopCmd)
  {
    this.stopCommand = isStopCmd;
  }
  
  public static class StopCommand extends SmsPartCommand 
  {
    public StopCommand ()
    {
      // Marker object with null command and sms, so startProcessing throws
      // NullPointerException on it. Check isStopCommand first.
      super (null, null, new int [] {0,0,0});
      setStopCommand (true);
    }
  }
}
