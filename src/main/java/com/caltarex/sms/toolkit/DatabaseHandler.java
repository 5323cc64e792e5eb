package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.sms.SmsHandler;

import java.util.Random;

/**
 * SmsHandler class used to store submit messages into the database.
 */
public class DatabaseHandler implements SmsHandler
{

  /**
   * Default file tracer
   */
  static public Tracer deflog = TracerManager.getTracer();

  public static final int DB_SUBMIT_MSG_ID = 30;

  /**
   * The Connection used to store messages.
   */
  private DBConnection outdbc = null;

  private static Random rand = new Random();

 /**
  * This method is called to process the received SMS.
  * Submit messages are stored in the database, other messages are ignored.
  * 
  * @param r a message to be handled.
  * @return the result of storing a submit, true for other messages.
  */
 public boolean handleMessage(ShortMessage r)
 {       
  if (r instanceof SubmitMessage) {

    // A missing or empty appliRef becomes "<source>_<n>" with n from 0 to 999998, e.g.
    // "1234_4711".
    if (r.getAppliRef() ==null || r.getAppliRef().length()==0) {
        // in case no appliref is given
        int random = rand.nextInt(999999);
        r.setAppliRef(r.getSourceAddress()+"_"+random);
    }

    // open connection for submit
    if (outdbc == null) {
      outdbc = new DBConnection(GWUtils.getDbaseAddress(),GWUtils.getDbasePort(),DB_SUBMIT_MSG_ID);
    }
    return outdbc.storeMessageInDB(r.getChannel(), r);
      
  }
  
  // Messages other than submits are reported as handled without being stored.
  return true;
 }

  /**
   * Called immediately before garbage collection. Disconnect 
   * from the Dbase manager.
   */
  public void finalize() {
    // disconnect dbase (can be null)
    if (outdbc != null) outdbc.disconnect();
      outdbc = null;
  }
}
