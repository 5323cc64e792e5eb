package com.caltarex.sms.businessobjects.processes;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.sms.SmsHandler;
import com.caltarex.sms.toolkit.DBConnection;
import com.caltarex.sms.toolkit.DBListener;
import com.caltarex.sms.toolkit.DBListenerMonitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;

public class SubmitTableListener implements DBListener {

   public static Tracer deflog = TracerManager.getTracer();

   private DBListenerMonitor monitor = null;

   private static final String HANDLE_MSG_TRIES = "handleMsgTries";

   private static final int MAX_TRIES = 3;

   public static final int DB_SUBMIT_MSG_ID = 30;

   private Hashtable smsHandlers = new Hashtable();

   private DBConnection dbc = null;

   public SubmitTableListener() {

      this.monitor = new DBListenerMonitor(DB_SUBMIT_MSG_ID);
      this.monitor.registerListener(this);
      this.monitor.start();

      dbc = new DBConnection(GWUtils.getDbaseAddress(), GWUtils.getDbasePort(), DB_SUBMIT_MSG_ID);

   }

   public void addHandler(String channelName, SmsHandler smsHandler) {
      this.smsHandlers.put(channelName, smsHandler);
   }

   public void removeHandler(String channelName, SmsHandler smsHandler) {
      if (smsHandler == (SmsHandler)this.smsHandlers.get(channelName))
         this.smsHandlers.remove(channelName);
   }

   public void handleDBRemoveEvent(byte[] key, byte[] data) {

   }

   public void handleDBUpdateEvent(byte[] key, byte[] data) {
      handleDBCreateEvent(key, data);
   }

   public void handleDBCreateEvent(byte[] key, byte[] data) {

      deflog.logDebug("Received create event on SUBMIT MSG TABLE with key: " + new String(key));

      // if there's no handler to process the messages, then we should not try to deliver them
      // and leave them in the queue ...
      if (this.smsHandlers.size() == 0) {
         deflog.logDebug("No sms handler to process the message");
         return;
      }

      ByteArrayInputStream in;
      ObjectInputStream ois;
      try {
         in = new ByteArrayInputStream(data);
         ois = new ObjectInputStream(in);
         ShortMessage message = (ShortMessage) ois.readObject();
         in.close();
         if (!(message instanceof SubmitMessage)) {
            return;
         }

         // check the message has a channel set
         String channel = message.getChannel();
         if (channel == null || "".equals(channel)) {
            deflog.logDebug("Message has invalid channel in the Submit Message DB. Deleting from DB");
            // remove the message from the database
            dbc.remove(key);
            return;
         }
         
         SmsHandler smsHandler = (SmsHandler) this.smsHandlers.get(channel);
         if (smsHandler == null ){
            deflog.logWarn("No sms client configure to handle sms on channel: "+channel);
            return;
         }
         
         if (smsHandler.handleMessage(message)) {
            deflog.logDebug("Message properly consumed. Deleting from DB.");
            // message consumed, it can be removed from the SubmitMsg database
            dbc.remove(key);
         } else {
            // message not consumed
            // check the number of trials of handling the message
            Integer trials = (Integer) message.getAttribute(HANDLE_MSG_TRIES);
            int tries = ((trials == null) ? 0 : trials.intValue());
            if (tries < MAX_TRIES) {
               tries++;
               message.setAttribute(HANDLE_MSG_TRIES, new Integer(tries));
               // save the message in the database to increment the number of tries
               // to handle the message
               dbc.updateMessageInDB(key, message);
               deflog.logWarn("Message not properly consumed. Will try again later " + (MAX_TRIES - tries + 1) + " times");
            } else {
               // in case maximum number of processing is reached, we should
               // dump the message
               deflog.logWarn("Message processing failed " + MAX_TRIES + " times. Maximum number of attempts has been reached. Deleting message.");
               // remove the message from the submit message db
               dbc.remove(key);
            }
         }
      } catch (ClassCastException e) {
         // Invalid message stored in database. Delete it
         deflog.logWarn("Invalid message in database (ClassCastException). Deleting message" + e);
         dbc.remove(key);
      } catch (ClassNotFoundException e) {
         // Invalid message stored in database. Delete it
         deflog.logWarn("Invalid message in database (ClassNotFoundException). Deleting message" + e);
         dbc.remove(key);
      } catch (IOException e) {
         // Corrupt or truncated message stored in database. Delete it
         deflog.logWarn("Invalid message in database (IOException). Deleting message" + e);
         dbc.remove(key);
      }

   }

}
