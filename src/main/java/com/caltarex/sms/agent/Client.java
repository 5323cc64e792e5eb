/*
 * Routes multiplexed traffic for one client connection to Command objects keyed by the mux
 * header's sequence number. Each Command is created on first use through the static commandFactory
 * and stays in the commands table until closeCommand removes it. Close and error events go to
 * every pending Command, and then the worker threads tied to the client socket id are stopped.
 * Concatenated SMS parts go through two static threads per socket id, shared by all Client
 * instances with that id. A ConcatenatedSmsHandler admits parts in segment order and parks
 * out-of-order ones, and an AsynchronousPartProcessor starts the admitted parts. The static
 * command timeout is passed to the handler's caches when a handler is built.
 */
package com.caltarex.sms.agent;

import alcatel.tess.hometop.gateways.concurrent.QueueFactory;
import alcatel.tess.hometop.gateways.concurrent.QueueIF;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxSocket;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.SmsMuxHeader;
import alcatel.tess.hometop.gateways.utils.IntHashtable;
import alcatel.tess.hometop.gateways.utils.LongHashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.sms.ShortMessageManager;
import com.caltarex.sms.config.SmscConfig;
import com.caltarex.sms.toolkit.DoubleCache;

import java.util.ArrayList;
import java.util.Enumeration;

public class Client {

  protected SmscConfig smscConfig = null;
  
  /**
   * Shared by all clients and read when a ConcatenatedSmsHandler is built, so later changes do not
   * reach handlers that already exist.
   */
  protected static long commandTimeout;
  
  /** Sets the timeout value for commands. */
  public static void setCommandTimeout(long t) {
    commandTimeout = t;
  }

  /** Gets the timeout value for commands. */
  public static long getCommandTimeout() {
    return commandTimeout;
  }
  
	/** Gets the timeout value for commands, or <code>t</code> if it is greater than <code>commandTimeout</code>. */
	public static long getCommandTimeout(long t) {
		// Returns the larger of the two values: a configured 5000 with t 8000 gives 8000, and with
		// t 3000 the configured 5000 is returned.
		return commandTimeout >= t ? commandTimeout : t;
	}
  
  /**
   * Must be assigned before data arrives, since makeCommand calls it for every sequence number
   * that has no Command yet.
   */
  protected static CommandFactory commandFactory;

	private SmsAgent agent;
	private long clid;
	private long clientSockId;
	private IntHashtable commands;
	private boolean closed = false;
	private int msgId;
	private long lastAccessedTime; 

	protected static ShortMessageManager shortMessageManager;
	/**
	 * Keyed by client socket id, not by Client, so Client instances that share an id share one
	 * handler thread.
	 */
	private static LongHashtable concatenatedSmsHandlers;
	

	static {
	  concatenatedSmsHandlers = new LongHashtable();
	  // asynchronousPartProcessors is declared further down without an initializer, so the value
	  // assigned here is the one it keeps.
	  asynchronousPartProcessors = new LongHashtable();
	  init();
	}
	
	private static void init() {
	  try {
	    // Loaded by name through reflection; if the class cannot be found or built, the field
	    // stays null with only a debug trace, so callers of getShortMessageManager must cope with
	    // null.
	    shortMessageManager = (ShortMessageManager) Class.forName("com.caltarex.sms.toolkit.SMPPShortMessageManager").newInstance();
	  } catch (Exception e) {
	    debug("Cannot instanciate ShortMessageManager: " + e);
	  }
	}
	
	public static ShortMessageManager getShortMessageManager() {
	  return shortMessageManager;
	}

        public Client(long clid, SmsAgent agent, long clientSockId) {
		commands = new IntHashtable();
		this.clid = clid;
		this.agent = agent;
		msgId = System.identityHashCode(this);
		this.clientSockId = clientSockId;
		// Starts the access clock; each handleESMEData and handleSMSCData call refreshes it.
		lastAccessedTime = System.currentTimeMillis();
	}
    
    public SmscConfig getSmscConfig(int smscId){
      return agent.getSmscConfiguration(smscId);
    }

	public SmsAgent getAgent() {
		return agent;
	}

	public int getCounter() {
		return agent.getCounter();
	}

	public long getId() {
		return clid;
	}

	/**
	 * Close the client connection requested by the agent
	 */
	public synchronized void close(boolean closeAgent) {
		// The closed flag turns repeat calls into no-ops, so agent.closeClient runs at most once
		// per client.
		if (closed)
			return;
		closed = true;

		// Only with closeAgent true is the agent asked to drop this client; in both cases every
		// pending command is notified afterwards.
		if (closeAgent)
			agent.closeClient(this);

		// Each pending command gets clientClosed before the table is cleared, so no command is
		// dropped without notice.
		Enumeration e = commands.elements();
		while (e.hasMoreElements()) {
			((Command) e.nextElement()).clientClosed();
		}
		// purge the pending commands in this clients
		commands.clear();
	}

	public PxSocket makeSocket(int flags, int muxflags) {
		return agent.makeSocket(clid, flags, muxflags);
	}

	public void sendServerClose(int cliSockId) {
		agent.sendServerClose(clid, cliSockId);
	}

	public void sendCloseError(int cliSockId, boolean byce) {
		agent.sendCloseError(clid, cliSockId, byce);
	}

	public int size() {
		int tmp;
		synchronized (commands) {
			tmp = commands.size();
		}
		return tmp;
	}

	private Command getCommand(int cmdId) {
		Command tmp;
		synchronized (commands) {
			tmp = (Command) commands.get(cmdId);
		}
		return tmp;
	}

	private Command makeCommand(int cliSockId, int cmdId) {
		// A second Command made for the same cmdId replaces the first one in the table.
		Command cmd = commandFactory.makeCommand(cliSockId, cmdId, this);
		synchronized (commands) {
			commands.put(cmdId, cmd);
		}
		return cmd;
	}

	public void closeCommand(Command cmd) {
		synchronized (commands) {
			// Removal is by command id, so a Command must keep the id it was registered under.
			commands.remove(cmd.getCmdId());
		}
	}

	// handle messages from the esme
	public void handleESMEData(byte[] b, int off, int len, SmsMuxHeader header) {
		Command esmecmd;
		// The channel id names the client socket and the sequence number keys the Command, so an
		// SMSC response with the same sequence number reaches the Command this request created.
		int cliSockId = header.getChannelId();
		int cmdId = header.getSequenceNo();
		lastAccessedTime = System.currentTimeMillis();

		esmecmd = getCommand(cmdId);
		if (esmecmd == null) {
			esmecmd = makeCommand(cliSockId, cmdId);
		}
		esmecmd.handleESMEData(b, off, len, header);
	}

	public void handleClientClose() {
		synchronized (commands) {
			// The table lock is held for the whole loop, so no other thread adds or removes a
			// command while commands are notified.
			Enumeration e = commands.elements();
			while (e.hasMoreElements()) {
				((Command) e.nextElement()).handleClientClose();
			}
		}
		if (Traces.def.isEnabled(4))
			Traces.def.logWarn("HandleClientClose");
		// Stops this socket id's part threads after the commands are told, so later parts for the
		// id start fresh threads.
		killPartProcessors();
	}

	// handle messages from the smsc
	public void handleSMSCData(byte[] b, int off, int len, SmsMuxHeader header) {
		Command smsccmd;
		int cliSockId = header.getChannelId();
		int cmdId = header.getSequenceNo();
		lastAccessedTime = System.currentTimeMillis();

		smsccmd = getCommand(cmdId);
		if (smsccmd == null) {
			smsccmd = makeCommand(cliSockId, cmdId);
		}
		smsccmd.handleSMSCData(b, off, len, header);
	}

	public void handleServerClose() {
		synchronized (commands) {
			Enumeration e = commands.elements();
			while (e.hasMoreElements()) {
				((Command) e.nextElement()).handleServerClose();
			}
		}
		if (Traces.def.isEnabled(4))
			Traces.def.logWarn("HandleServerClose");
		killPartProcessors();
	}

	public void handleCloseError() {
		// simulate a client close for all pending commands.
		synchronized (commands) {
			Enumeration e = commands.elements();
			while (e.hasMoreElements()) {
				((Command) e.nextElement()).handleClientClose();
			}
		}
		if (Traces.def.isEnabled(4))
			Traces.def.logWarn("HandleCloseError");
		killPartProcessors();
	}

	public void handleProxyError(SmsMuxHeader header, boolean byce) {
		Command cmd;
		int cliSockId = header.getChannelId();
		int cmdId = header.getSequenceNo();

		cmd = getCommand(cmdId);

		// With no Command for the sequence number, the close error is still sent back on the
		// client socket.
		if (cmd == null) {
			if (Traces.def.isEnabled(4))
				Traces
						.def
						.logWarn("Ignoring Proxy error on clientSocketId: "
								+ cliSockId + " : no matching Command");
			sendCloseError(cliSockId, byce);
		} else {
			cmd.handleProxyError(byce);
		}
	}

	private static void debug(String message) {
		Traces.def.logDebug(message);
	}

	private void warn(String message) {
		Traces.def.logWarn(message);
	}

    /**
     * Worker that starts sms parts in the order they were added; there is one per client socket
     * id, fed by ConcatenatedSmsHandler.
     */
    private static class AsynchronousPartProcessor implements Runnable {
        private ArrayList partsToProcess;
        protected boolean keepRunning;
        /**
         * Monitor used only for wait and notify; the list itself is guarded by its own lock.
         */
        private Object lock;
        private long clientSockId;
        
        private AsynchronousPartProcessor(long clientSockId) {
            partsToProcess = new ArrayList();
            keepRunning = true;
            lock = new Object();
            this.clientSockId = clientSockId;
        }
        
        
        /**
         * Appends under the list lock and then notifies the monitor, so a run loop that is waiting
         * wakes up.
         */
        public void add(SmsPartCommand cmd) {
            synchronized(partsToProcess) {
                partsToProcess.add(cmd);
            }
            synchronized(lock) {
                lock.notify();
            }
        }
        
        public void run() {
            SmsPartCommand currentCommand;
            while (keepRunning) {
                try {
	                synchronized (lock) {
	                    // Waits only when the list is empty; after a wake-up or an interrupt the
	                    // outer loop checks keepRunning again.
	                    if (partsToProcess.size() == 0) {
	                        try {
	                            lock.wait();
	                        } catch (InterruptedException e) {
	                            continue;
	                        }
	                    }
	                }
                    
	                // Drains everything queued, taking the list lock once per item, so add is not
	                // blocked while a part is processed.
	                while (partsToProcess.size() > 0) {
	                    currentCommand = null;
	                	synchronized (partsToProcess) {
	                		currentCommand = (SmsPartCommand) partsToProcess.remove(0);
	                	}
	                    if (currentCommand.isStopCommand()) {
	                        // A stop command ends the outer loop, but the inner loop still drains
	                        // any entries queued behind it.
	                        keepRunning = false;
	                    } else {
	                    	currentCommand.startProcessing();
	                    }
	                }
                } catch (Exception e) {
                    // The exception is logged and the loop goes on, so one failing part does not
                    // end the thread.
                    Traces.def.logWarn("An unexpected exception occured while processing sms part asynchronously: " + e);
                }
            }
        }
    }
    
    /**
     * Keyed by client socket id; entries are added in handleConcatenatedPart and removed by
     * killPartProcessors.
     */
    private static LongHashtable asynchronousPartProcessors;
    
    /**
     * Orders the parts of concatenated messages for one client socket id. It handles each part
     * both before and after it completes (isCompleted), and hands a part to the
     * AsynchronousPartProcessor only when the part is admitted or its predecessor has completed.
     */
    private static class ConcatenatedSmsHandler implements Runnable {

        private QueueIF smsPartQueue;
        protected boolean keepRunning;
        private long clientSockId;
        
        // keys : partId / value : SmsPartCommand
        private DoubleCache waitingParts = null;
        // keys : concatenated sms id / value : ConcatenatedPartsCounter
        private DoubleCache sessions = null;
        
        private ConcatenatedSmsHandler(long clientSockId) {
            smsPartQueue = QueueFactory.create("buffer", 1024);
            keepRunning = true;
            // Both caches take the command timeout current at construction, and their names are
            // built from the socket id.
            waitingParts = new DoubleCache(getCommandTimeout(), "" + clientSockId + "-waitingParts", false);
            sessions = new DoubleCache(getCommandTimeout(), "" + clientSockId + "-sessions", false);
            this.clientSockId = clientSockId;
        }
        
        /**
         * If the thread is interrupted while queueing, the part is dropped with only a warning.
         */
        private void handlePart(SmsPartCommand cmd) {
            try {
                smsPartQueue.put(cmd);
            } catch (InterruptedException e) {
                Traces.def.logWarn("An unexpected exception occured while trying to handle concatenated sms part");
            }
        }
        
        /**
         * Segment 1 is always admitted; a later segment needs a session whose processed count is
         * exactly one lower, so a counter at 2 admits segment 3 and parks segment 4.
         */
        private boolean mayProcessPart(SmsPartCommand cmd) {
            if (cmd.getSegmentSeqNum() == 1) {
                return true;
            }
            ConcatenatedPartsCounter counter = (ConcatenatedPartsCounter) sessions.get(cmd.getConcatenatedSmsId());
            if (counter == null)
                return false;
            if (cmd.getSegmentSeqNum() == counter.getProcessedParts() + 1)
                return true;
            return false;
        }
        
        public void run() {
            SmsPartCommand cmd = null;
            while (keepRunning) {
                try {
                    cmd = null;
                    try {
                        // Blocks until a part arrives; an interrupt loops back to check
                        // keepRunning again.
                        cmd = (SmsPartCommand) smsPartQueue.take();
                    } catch (InterruptedException e) {
                        continue;
                    }
                    // The stop command ends the loop without touching the caches.
                    if (cmd.isStopCommand()) {
                        keepRunning = false;
                        continue;
                    }
                    ConcatenatedPartsCounter counter;
                    if (!cmd.isCompleted()) {
                        // A part that may not run yet is parked under its part id until its
                        // predecessor completes and names it through getNextPartId.
                        if (mayProcessPart(cmd)) {
                            AsynchronousPartProcessor asyncProcessor = (AsynchronousPartProcessor) asynchronousPartProcessors.get(clientSockId);
                            // If killPartProcessors has already removed the processor, the
                            // admitted part is dropped.
                            if (asyncProcessor != null) {
                                asyncProcessor.add(cmd);
                            }
                        } else {
                            waitingParts.put(cmd.getPartId(), cmd);
                        }
                    } else {
                        // Completion of the last part ends the session: it is removed, the part is
                        // counted and, at trace level 7, the count is checked against the total.
                        if (cmd.isLastPart()) {
                            counter = (ConcatenatedPartsCounter) sessions.remove(cmd.getConcatenatedSmsId());
                            // Without a session, for example when segment 1 never completed here,
                            // the last part is only logged.
                            if (counter == null) {
                                Traces.def.logWarn("Cannot retrieve session related to concatenated sms with id: " + cmd.getConcatenatedSmsId());
                                continue;
                            }
                            counter.processedPart(cmd);
                            if (Traces.def.isEnabled(7)) {
                                if (counter.allPartsProcessed()) {
                                    Traces.def.logDebug("Concatenated sms has been fully processed: " + cmd.getConcatenatedSmsId());
                                } else {
                                    Traces.def.logDebug("Trouble received last part of concatenated sms. But some parts have not been processed. Total segments: " + counter.getTotalSegments() + ". Processed: " + counter.getProcessedParts());
                                }
                            }
                        } else {
                            counter = (ConcatenatedPartsCounter) sessions.get(cmd.getConcatenatedSmsId());
                            // Only segment 1 opens a session, with its count at 1; a first
                            // completed part with a higher segment number opens none and is only
                            // logged.
                            if (counter == null) {
                                if (cmd.getSegmentSeqNum() != 1) {
                                    if (Traces.def.isEnabled(7))
                                        Traces.def.logDebug("First processed sms part a sar_seq_num different from 1: " + cmd.getSegmentSeqNum());
                                } else {
                                    counter = new ConcatenatedPartsCounter(cmd);
                                    sessions.put(cmd.getConcatenatedSmsId(), counter);
                                }
                            } else {
                                counter.processedPart(cmd);
                            }
                            // Whether or not a session exists, a parked successor is released
                            // straight to the processor.
                            SmsPartCommand nextCmd = (SmsPartCommand) waitingParts.remove(cmd.getNextPartId());
                            if (nextCmd != null) {
                                AsynchronousPartProcessor asyncProcessor = (AsynchronousPartProcessor) asynchronousPartProcessors.get(clientSockId);
                                if (asyncProcessor != null) {
                                    asyncProcessor.add(nextCmd);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Traces.def.logWarn("An unexpected exception occured while processing concatenated sms part: " + e, e);
                }
            }
            // Cache cleaning for both caches stops only after the loop has ended.
            waitingParts.stopCleaning();
            sessions.stopCleaning();
        }
        
    }
    
    /**
     * Counts the completed segments of one concatenated message; it starts at 1 because it is
     * created when segment 1 completes.
     */
    private static class ConcatenatedPartsCounter {
        private int processedParts;
        private int msgRefNum;
        private int totalSegments;
        
        public ConcatenatedPartsCounter(SmsPartCommand cmd) {
            msgRefNum = cmd.getMsgRefNum();
            totalSegments = cmd.getTotalSegments();
            processedParts = 1;
        }
        
        public void processedPart(SmsPartCommand cmd) {
            // An out-of-order segment is only logged, and the count still goes up by one.
            if (cmd.getSegmentSeqNum() != processedParts + 1) {
                if (Traces.def.isEnabled(7))
                    Traces.def.logDebug("Sms part is not valid. Found segment_seq_num to: " + cmd.getSegmentSeqNum() + ". Expected: " + (processedParts + 1));
            }
            processedParts++;
            return;
        }
        
        public boolean allPartsProcessed() {
            // True once the count reaches the total, for example 3 processed out of 3 segments.
            return totalSegments <= processedParts;
        }

        public int getTotalSegments() {
            return totalSegments;
        }
        
        public int getProcessedParts() {
            return processedParts;
        }
    }
    
    public void handleConcatenatedPart(SmsPartCommand cmd) {
        // Both threads for this socket id start on the first part; later Client instances with the
        // same id reuse them. The tables are static, so their lock, not this client's, guards the
        // second look-up.
        ConcatenatedSmsHandler concatenatedSmsHandler = (ConcatenatedSmsHandler) concatenatedSmsHandlers.get(clientSockId);
        // The first look-up takes no lock; only a miss takes the table lock.
        if (concatenatedSmsHandler == null) {
            synchronized (concatenatedSmsHandlers) {
                concatenatedSmsHandler = (ConcatenatedSmsHandler) concatenatedSmsHandlers.get(clientSockId);
                if (concatenatedSmsHandler == null) {
                    concatenatedSmsHandler = new ConcatenatedSmsHandler(clientSockId);
                    concatenatedSmsHandlers.put(clientSockId, concatenatedSmsHandler);
                    new Thread(concatenatedSmsHandler).start();
                }
                // The processor is checked only when the handler was missing, so both threads are
                // started in the same lock hold.
                AsynchronousPartProcessor asyncProcessor = (AsynchronousPartProcessor) asynchronousPartProcessors.get(clientSockId);
                if (asyncProcessor == null) {
                    asyncProcessor = new AsynchronousPartProcessor(clientSockId);
                    asynchronousPartProcessors.put(clientSockId, asyncProcessor);
                    new Thread(asyncProcessor).start();
                }
            }
        }
        // Returns once the part is queued; ordering and processing happen on the worker threads.
        concatenatedSmsHandler.handlePart(cmd);
    }
    
    private void killPartProcessors() {
        // The entries are removed first, so the next part for this socket id starts fresh threads
        // instead of reaching the stopping ones.
        ConcatenatedSmsHandler concatenatedSmsHandler = (ConcatenatedSmsHandler) concatenatedSmsHandlers.remove(clientSockId);
        // One stop marker is shared by both threads, which only check isStopCommand on it.
        SmsPartCommand stopCommand = new SmsPartCommand.StopCommand();
        if (concatenatedSmsHandler != null) {
            if (Traces.def.isEnabled(6))
                Traces.def.logInfo("Closing the Client : Will stop ConcatenatedSmsHandler thread");
            // keepRunning is cleared before the marker is sent; the marker also wakes a thread
            // blocked in take or wait.
            if (concatenatedSmsHandler.keepRunning) {
	            concatenatedSmsHandler.keepRunning = false;
	            concatenatedSmsHandler.handlePart(stopCommand);
            }
        }
        AsynchronousPartProcessor asyncProcessor = (AsynchronousPartProcessor) asynchronousPartProcessors.remove(clientSockId);
        if (asyncProcessor != null) {
            if (Traces.def.isEnabled(6))
                Traces.def.logInfo("Closing the Client : Will stop AsynchronousPartProcessor thread");
            if (asyncProcessor.keepRunning) {
            	asyncProcessor.keepRunning = false;
            	asyncProcessor.add(stopCommand);
            }
        }
    }
}
