/*
 * Command-line exercise of an Smsc. main reads flags through ParseArgs and builds an optional
 * SmsMessage. The constructor opens the Smsc through SmscFactory, starts nthreads threads running
 * run(), joins them and disconnects. Each thread registers its own Receiver and sends the message
 * up to nsnd times, sleeping delay ms between passes.
 */
package com.caltarex.sms.cimd;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;

public class Test implements Runnable {

   private static Random rnd = new Random();

   private Smsc smsc;
   private SmsMessage smsToSend;
   private int delay;
   private int nsnd;
   /**
    * Shared by all threads and listeners; any Receiver that gets an error sets it, so every run
    * loop returns on its next pass.
    */
   private boolean isInError = false;

   class Receiver implements SmsListener {
      String thisThread;
      Receiver(String thisThread) {
	 this.thisThread = thisThread;
      }

      public void smsReceived(SmsMessage sms, Smsc smsc, SmsException e) {
	 if (e != null) {
	    log(thisThread,
		Utils.parse(e)+System.getProperty("line.separator")+
		  "received sms "+sms);
	    isInError = true;
	 } else
	    log(thisThread,"received "+sms);
      }
   }
   
   // The constructor.
   public Test(String property, String alias, SmsMessage smsToSend,
	       int nthreads, int nsnd, int delay) throws Exception {

      this.delay = delay;
      this.nsnd = nsnd;
      
      this.smsToSend = smsToSend;

      smsc =  (new SmscFactory (property)).create(alias);
      
      Thread[] threads = new Thread[nthreads];
      for (int i=0;i<threads.length;i++)
	 threads[i] = new Thread(this,"Receiver"+i);
      for (int i=0;i<threads.length;i++)
	 threads[i].start();
      // join returns only after each worker leaves run, either after an error flag or after a
      // thrown exception; disconnect waits for that.
      for (int i=0;i<threads.length;i++)
	 threads[i].join();

      log("Main","disconnecting ...");
      smsc.disconnect();
   }
   
   public void run() {
      try {
	 String threadName = Thread.currentThread().getName();

	 smsc.addSmsListener(new Receiver(threadName));
	 log(threadName,"waiting for incoming sms (asynchronously) ...");

	 int inSent = 0;
         System.out.println(nsnd);
	 // After nsnd sends the loop keeps sleeping, keeping the thread alive for incoming sms.
	 while (true) {
            
	    if (isInError)
	       return;
	    
	    // Sending a Sms.
	    if (inSent < nsnd
		&& smsToSend != null) {
	       
	       log(threadName,"sending "+smsToSend.toString());
	       smsc.sendSms(smsToSend);
	       
	       inSent++;
	    }
	    
	    if (delay > 0)
	       Thread.sleep(delay);
	 }
      } catch (SmsException smsex) {
	 smsex.printStackTrace(System.err);
      } catch (InterruptedException ex) {
	 ex.printStackTrace(System.err);
      }
   }
   
   public static void main (String[] argv) throws Exception {
      ParseArgs pa = new ParseArgs
	 (argv, new String[] {"property",
			      "proto",
			      "from",
			      "to",
			      "txt",
			      "bin",
			      "udh",
			      "nthreads",
                              "nsnd",
			      "delay"});

      // Both are required: getFlagValue throws InvalidParameterException when the flag or its
      // value is absent.
      String property = pa.getFlagValue("property");
      String proto = pa.getFlagValue("proto");
      // Defaults are 1 thread, a 1000 ms delay and 1 send.
      int nthreads = 1;
      if (pa.hasFlag("nthreads"))
	 nthreads = Integer.parseInt(pa.getFlagValue("nthreads"));
      int delay = 1000;
      if (pa.hasFlag("delay"))
	 delay = Integer.parseInt(pa.getFlagValue("delay"));
      int nsnd = 1;
      if (pa.hasFlag("nsnd"))
        nsnd = Integer.parseInt(pa.getFlagValue("nsnd"));
      String from = null;
      if (pa.hasFlag("from"))
	 from = pa.getFlagValue("from");
      String to = null;
      if (pa.hasFlag("to"))
	 to = pa.getFlagValue("to");
      byte[] data = null;
      byte[] udh = null;
      boolean isBinary = false;
      // "txt" wins over "bin", and "udh" is read only together with "bin".
      if (pa.hasFlag("txt"))
	 data = pa.getFlagValue("txt").getBytes();
      else if (pa.hasFlag("bin")) {
	 isBinary = true;
	 data = getBinData(pa.getFlagValue("bin"));
	 if (pa.hasFlag("udh"))
	    udh = getBinData(pa.getFlagValue("udh"));
      }
      SmsMessage smsmsg = null;
      // Without txt or bin no message is built and the threads only listen. A message built
      // without from or to throws NullPointerException in the SmsMessage constructor.
      if (data != null)
	 smsmsg = new SmsMessage(from,to,data,isBinary,udh);

      new Test(property,proto,
	       smsmsg,
	       nthreads, nsnd, delay);
   }

   private static void log(String who, String what) {
      System.out.println(who+" "+what);
   }

   /**
    * Reads a file of hex digit pairs, skipping blank and "#" lines; a line "0A1B" yields the bytes
    * 0x0A and 0x1B.
    */
   private static byte[] getBinData(String in) throws IOException {
      BufferedReader br = new BufferedReader(new FileReader(in));
      String hexbytes = null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      while ((hexbytes = br.readLine()) != null) {
	 // skip blank lines and '#' comment lines
	 if (hexbytes.length() == 0 || hexbytes.charAt(0) == '#')
	    continue;
	 int idx = 0;
	 do {
	    int nextIdx = idx+2;
	    // Each line needs an even length, otherwise the last substring call throws
	    // StringIndexOutOfBoundsException.
	    int byteVal = Integer.parseInt(hexbytes.substring(idx,nextIdx),16);
	    baos.write((byte)byteVal);
	    idx = nextIdx;
	 } while (idx < hexbytes.length());
      }
      baos.flush();
      return baos.toByteArray();
   }
}
