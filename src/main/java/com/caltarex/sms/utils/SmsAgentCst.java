/*
 * Constants for the SMS agent: a database status code, textual true and false criteria, SMPP
 * esm_class bit masks, and property key names.
 */
package com.caltarex.sms.utils;

public interface SmsAgentCst {

  public static final int DB_SUBMIT_WAITING_FOR_REPORT = 32;

  public static final String TRUE_CRITERION = "[true]";
  public static final String FALSE_CRITERION = "[false]";

  /**
   * The mask 0x3C keeps bits 2 to 5 of the esm class, so UDHI (0x40) and reply path (0x80) flags
   * do not change the message type.
   */
  public static final byte ESM_CLASS_MSG_TYPE = 0x3C; // Mask to apply on the esm class
  public static final byte DELIVERY_RECEIPT = 0x04;
  public static final byte UDHI_BYTE = 0x40;
  public static final byte REPLY_PATH_BYTE = (byte) 0x80;
  public static final byte SMSC_DELIVERY_RECEIPT_ALL = 0x01;
  public static final String SMS_AGENT = "Sms Agent";
  public static final String AGENT_INSTANCE_TYPE = "nx.agent.instance.type";
  public static final String RUN_DELIVER_PXLET = "run.deliver.pxlet";
}
