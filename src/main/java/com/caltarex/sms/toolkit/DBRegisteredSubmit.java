package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverReportForEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SubmitMessageForEngine;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.DbaseEvent;
import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.DbaseLibSafe;
import com.caltarex.sms.agent.SmsAgent;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPDeliverReportFacade;

import java.util.Vector;

/**
 * Keeps submits that wait for a deliver report. A second connection listens for removal events.
 * Each expired submit yields a timeout deliver report, which a pool thread hands to the proxylet
 * engine.
 */
public class DBRegisteredSubmit extends DBCacheObject
{

  /**
   * Engine used to process deliver reports generated on submit timeout
   */
  SmsProxyletEngine engine = null;


  /**
   * Used to listen to event removal on submit waiting for deliver
   */
  private DbaseLibSafe listenerConnection = null;


  /**
   * Listener object used to wait for notification of submit removal
   */
  private RegisteredSubmitListener rsl = null;


  /**
   * The listener's constructor already runs cleanDB over dblib, so constructing this object blocks
   * for one full scan of the stored entries before the listener thread starts.
   */
  public DBRegisteredSubmit(int port, String hostname, int dbid, SmsProxyletEngine engine)
  {
    super(port, hostname, dbid);
    this.engine = engine;
    
    /**
     * Create dbase connection to listen to events generated when a submit waiting for
     * deliver report times out.
     */
    listenerConnection = new DbaseLibSafe(hostname, port, dbid, 0);
    
    /**
     * Listener object that runs in its own thread. This object can process notification
     * about submit waiting for deliver that haven't returned before a timeout period
     */
    rsl = new RegisteredSubmitListener();
    try
    {
      new Thread(rsl).start();
    }
    catch(IllegalThreadStateException itste)
    {
      Traces.def.logDebug("An exception occured when trying to start thread listening to submits waiting for deliver:" + itste);
    }
  }

  /**
   * Same as the other constructor, with a cache expiration delay for the superclass. That delay
   * also governs which entries cleanDB drops.
   */
  public DBRegisteredSubmit(int port, String hostname, int dbid, int cacheExpirationDelay, SmsProxyletEngine engine)
  {
    super(port, hostname, dbid,cacheExpirationDelay);
    this.engine = engine;

    /**
     * Create dbase connection to listen to events generated when a submit waiting for
     * deliver report times out.
     */
    listenerConnection = new DbaseLibSafe(hostname, port, dbid, 0);
    
    /**
     * Listener object that runs in its own thread. This object can process notification
     * about submit waiting for deliver that haven't returned before a timeout period
     */
    rsl = new RegisteredSubmitListener();
    try
    {
      new Thread(rsl).start();
    }
    catch(IllegalThreadStateException itste)
    {
      Traces.def.logDebug("An exception occured when trying to start thread listening to submits waiting for deliver with timer:" + itste); 
    }
  }

  public void setEngine(final SmsProxyletEngine engine)
  {
    this.engine = engine;
  }


  public SmsProxyletEngine getEngine()
  {
    return engine;
  }


  /**
   * This method is called when the listener is notified that a submit waiting
   * for deliver has expired in the database.
   *
   * @param dbfe a DbaseEvent instance containing the data of a timed out event
   */
  private void handleTimerEvent(DbaseEvent dbfe)
  {
    byte[] rawdata = dbfe.getValue();
    SubmitMessageForEngine submit = null;
    DeliverReportForEngine deliverReport = null;
    // Only values longer than 8 bytes are given to deserializeWithDate. Null or shorter values
    // leave submit null, and the event is only traced.
    if((rawdata != null)&&(rawdata.length > 8))
    {
      submit = (SubmitMessageForEngine)deserializeWithDate(rawdata);
    }
    if(submit == null)
    {
      if(Traces.def.isEnabled(7))
      {
        Traces.def.logDebug("Cannot retrieve submit message from data retrieved in the timer event");
      }
      return;
    }
    
    // The report goes back toward the submit's sender, so source and destination are swapped
    // relative to the submit.
    deliverReport = SMPPShortMessageManager.makeDeliverReport();
    deliverReport.setDestinationAddress(submit.getSourceAddress());
    deliverReport.setSourceAddress(submit.getDestinationAddress());
    String userDataAsString = "Submit waiting for deliver report timed out: " + submit.toString();
    // User data is capped at 254 characters. A 300-character text keeps its first 254.
    if(userDataAsString.length() > 254)
    {
      userDataAsString = userDataAsString.substring(0, 254);
    }
    String id = (String)submit.getAttribute("smpp.msgid");
    // The message id is copied only when the submit carries one. If the facade rejects it, this is
    // traced and the report still goes out without it.
    if(id != null)
    {
      try
      {
        ((SMPPDeliverReportFacade)deliverReport).setSubmitMessageId(id);
      }
      catch(Exception e)
      {
        if(Traces.def.isEnabled(7))
        {
          Traces.def.logDebug("Cannot set message id for timed out deliver report because message id is not valid: " + e);
        }
      }
    }
    deliverReport.setUserData(userDataAsString);
    deliverReport.setSubmitMessage(submit);
    // The timeout attribute set to TRUE marks the report as generated locally rather than
    // received.
    deliverReport.setAttribute(SMPPShortMessageManager.getDeliverReportTimeoutAttributeName(), Boolean.TRUE);
    
    // The report is built before this check. With no engine it is dropped after a trace.
    if(this.engine == null)
    {
      if(Traces.def.isEnabled(7))
      {
        Traces.def.logDebug("No proxylet engine found to process deliver report created from submit timeout");
      }
      return;
    }
    try
    {
      if(Traces.def.isEnabled(4))
      {
        Traces.def.logWarn("Submit waiting for deliver report expired in fast cache. Generating timeout deliver report: " + deliverReport);
      }
      // Proxylets run on an SmsAgent pool thread so that the listener loop is not held up. If no
      // thread can be obtained, the report is only traced and dropped.
      SmsAgent.getThreadPool().start(new DeliverReportProcessor(deliverReport, this.engine));
    }
    catch(Exception e)
    {
      if(Traces.def.isEnabled(7))
      {
        Traces.def.logDebug("An exception occured while trying to get a thread to execute proxylets on timeout deliver report: " + deliverReport, e);
      }
    }
  }


  /**
   * Builds "From: <src> To: <dst> " followed by at most the first 30 characters of user data.
   * Returns null for a null submit.
   */
  private String getSubmitInfo(SubmitMessageForEngine submit)
  {
    if(submit == null)
    {
      return null;
    }
    StringBuffer submitInfo = new StringBuffer();
    submitInfo.append("From: ").append(submit.getSourceAddress()).append(" To: ").append(submit.getDestinationAddress()).append(" ");
    String userData = submit.getUserDataAsString();
    if(userData != null)
    {
      int charactersInUserData = userData.length();
      if(charactersInUserData > 30)
      {
        charactersInUserData = 30;
      }
      
      int i = 0;
      for(i=0; i < charactersInUserData; i++)
      {
        submitInfo.append(userData.charAt(i));
      }
    }
    return submitInfo.toString();
  }
  
  
  /**
   * Runs handleDeliverReport(report, true) away from the listener thread. Exceptions are traced
   * and not rethrown.
   */
  protected static class DeliverReportProcessor implements Runnable
  {
    
    private DeliverReportForEngine deliverReport = null;
    
    
    private SmsProxyletEngine proxyletEngine = null;
    
    
    DeliverReportProcessor(final DeliverReportForEngine deliverReport, final SmsProxyletEngine engine)
    {
      this.deliverReport = deliverReport;
      this.proxyletEngine = engine;
    }
    
    
    public void run()
    {
      try
      {
        if(this.proxyletEngine != null)
        {
          this.proxyletEngine.handleDeliverReport(deliverReport, true);
        }
        else if(Traces.def.isEnabled(7))
        {
          Traces.def.logDebug("No engine available to handle deliver report issued from submit expiration");
        }
      }
      catch(Exception e)
      {
        if(Traces.def.isEnabled(7))
        {
          Traces.def.logDebug("An exception occured while trying to execute proxylets on timeout deliver report: " + deliverReport, e);
        }
      }
    }
    
    
  }
  
  
  
  /**
   * Stops the listener thread and releases both connections. The running listener keeps this
   * instance reachable, so a caller that drops or replaces it calls this first.
   */
  public void finalize()
  {
    rsl.keepRunning = false;
    listenerConnection.disconnect(); // ends a wait in getEvent
    super.finalize();
  }


  /**
   * This class works in background and listens to database table deletion
   * in order to react when a submit with awaiting deliver report has not
   * received a delivery report in time.
   */
  protected class RegisteredSubmitListener implements Runnable
  {

      RegisteredSubmitListener()
      {
           cleanDB();
      }
      
    volatile boolean keepRunning = true;

    /**
     * Removes entries older than getExpirationDelay() seconds without producing any deliver
     * report. The dblib lock is held for the whole scan, so timer events cannot interleave with
     * it.
     */
    private void cleanDB(){
    	long now = System.currentTimeMillis();
      try
      {
        synchronized(dblib)
        {
          Vector keys = dblib.list(null);
          byte[] key = null;
          byte[] rawdata = null;
          
          for(int i = 0; i < keys.size(); i++)
          {
            key = (byte[])keys.get(i);
            rawdata = dblib.get(key);
            try
            {
            	// Age is in whole seconds. An entry stored 125,000 ms ago gives 125 and is removed
            	// only if the delay is below 125, so equal ages are kept.
            	long submitLifeTime = (now-DBCacheObject.getDate(rawdata))/1000L;
                    
              if(submitLifeTime > getExpirationDelay())
              {
            	    
                dblib.remove(key);
                if(Traces.def.isEnabled(7))
                {
                  Traces.def.logDebug("Fast cache cleaning. Removed old expired submit waiting for deliver from database without notification. Msg id: " + (key != null ? new String(key) : ""));
                }
              }

            }
            catch(DbaseException e)
            {
              // Status -13 is traced as already handled elsewhere. Any other failure is traced
              // with its cause. Either way the scan moves on to the next key.
              if(e.getStatus() == -13){
                  if(Traces.def.isEnabled(7))
                  {
                    Traces.def.logDebug("Cannot retrieved expired submit waiting for deliver. Timeout has been processed by someone else");
                  }
              }
              else{
	              if(Traces.def.isEnabled(7))
	              {
	                Traces.def.logDebug("Cannot retrieved expired submit waiting for deliver. Trouble is: " + e);
	              }
              }
            }
            catch(Exception e){
            	if(key != null)
          		Traces.def.logDebug("Exception occured while trying to remove expired entry with key: "+ Coder.bytesToHexString(key), e);
            	else
            		Traces.def.logDebug("Exception occured while trying to remove expired entry with null key", e);	
            }
          }
        }
          
      }catch ( Exception ex)
      {
        Traces.def.logDebug("Exception occured while trying to remove expired entries" ,ex);
      }

      
    	
    }
    
    /**
     * The scan runs twice: once in the constructor and again here after a 10 s delay. After that,
     * removal events are processed.
     */
    public void run()
    {
        // initial delay before the first cleaning
        try{
        	Thread.sleep(10000);
        }
        catch (Exception ex){
        	//nothing 
        }

        cleanDB();

        DbaseEvent dbfe = null;
        byte[] key = null;

        // listen for removal notifications
        while(keepRunning)
        {
          try
          {
        	  // Once subscribed, the inner loop takes events until an exception leaves it or
        	  // keepRunning is cleared.
        	  listenerConnection.listen(16);
            while(keepRunning)
            {
              dbfe = listenerConnection.getEvent();
              // Locks dblib like cleanDB does, so a scan and a timer event never touch the same
              // entry at the same time.
              synchronized(dblib)
              {
                key = dbfe.getKey();
                if(key != null)
                {
                  try
                  {
                    // Removal comes before the report. If the remove throws, handleTimerEvent is
                    // skipped, so only the party that removes the entry generates a report.
                    dblib.remove(key);
                    handleTimerEvent(dbfe);
                  }
                  catch(DbaseException e)
                  {
                    if (e.getStatus() != -13){
                      Traces.def.logWarn("An exception occured while trying to remove expired submit waiting for deliver", e);
                    }
                  }
                }
              }
            }
          }
          catch(Exception e)
          {
            if(Traces.def.isEnabled(7))
            {
              Traces.def.logDebug("An exception occured while listening to timeout on submit waiting for deliver table", e);
            }
            // sleep 2s if exception occured to avoid using 100% CPU if an exception keeps occuring
            try
            {
              Thread.sleep(2000);
            }
            catch(Exception ignored)
            {
              
            }
          }
        }
        listenerConnection.disconnect();
    }
    
  }
}
