package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

// Producer/Consumer based on a ring-buffer.
// Puts are synchronized with the consumer, in either producer mode.
// The consumer is asynchronous (running in a separate thread).
public abstract class ProducerConsumer extends Thread {

    public static Tracer deflog = TracerManager.getTracer();
    protected Object[]   objectQueue;
    protected String     queueName;
    protected boolean    queueIsEmty   = true;
    protected int        nextPutIndex  = 0;
    protected int        nextGetIndex  = 0;
    protected boolean    keepRunning   = true;
    protected boolean    multiProducer = false;

    /**
     * maxQueueSize must be at least 1, or the first put fails on an empty array.
     */
    public ProducerConsumer(String name, int maxQueueSize, boolean multiProducer) {
	super();
	this.queueName     = name;
	this.setName(name);
	this.multiProducer = multiProducer;
	objectQueue        = new Object[maxQueueSize];
	for (int i = 0; i < objectQueue.length; ++i) objectQueue[i] = null;
    }

    
    // Switch between single and multiple producer mode.
    public void setMultiproducer(boolean multiProducer) {
	this.multiProducer = multiProducer;
    }

    // Put object into circular queue
    public   boolean queueThis(Object obj) {
	// The single-producer path assumes only one thread ever calls queueThis.
	if (!multiProducer) {
	    return asynchronousPut(obj);
	} else {
	    return synchronousPut(obj);
	}
    }

    private synchronized boolean synchronousPut(Object obj) {
	// A slot the consumer has not yet cleared means the ring is full, so the object is dropped and
	// false is returned.
	if (objectQueue[nextPutIndex] != null) {
	    deflog.logWarn(queueName + ": too many messages in queue. Ignoring message.");	
	    return false; // To many messages in queue. Ignore it.
	}

	objectQueue[nextPutIndex] =  obj;
	++nextPutIndex;
	if (nextPutIndex == objectQueue.length) nextPutIndex = 0;
	// If thread was waiting, wake it
	if (queueIsEmty) {
	    // If the queue was empty, reset the fact that 
	    // we are going to deal with the last put in time;
	    // Notify thread
	    queueIsEmty = false;
	    // The consumer is notified only after it has marked the queue empty, so consecutive puts
	    // do not notify it again.
	    notify();
	}

	return true;
    }

    private synchronized boolean asynchronousPut(Object obj) {
	if (objectQueue[nextPutIndex] != null) {
	    deflog.logWarn(queueName + ": too many messages in queue. Ignoring message.");	
	    return false; // To many messages in queue. Ignore it.
	}

	objectQueue[nextPutIndex] =  obj;
	++nextPutIndex;
	if (nextPutIndex == objectQueue.length) nextPutIndex = 0;
	// If thread was waiting, wake it
	if (queueIsEmty) {
	    // If the queue was empty, reset the fact that 
	    // we are going to deal with the last put in time;
	    synchronized (this) {
		// Notify thread
		queueIsEmty = false;
		notify();
	    }
	}

	return true;
    }
    

    protected abstract boolean consume(Object obj);

    // Dequeue message asynchronously
    public void run() {
	while (keepRunning) {
	    // The get index wraps at the top of the loop, after the increment below.
	    if (nextGetIndex == objectQueue.length) nextGetIndex = 0;
	    if (objectQueue[nextGetIndex] == null) {
		synchronized (this) {
		    queueIsEmty = true;
		    try {
			if (objectQueue[nextGetIndex] == null) wait();
		    } catch (InterruptedException e) {
			deflog.logDebug("Unexpected interruption in QueueDispatcher thread");
		    }
		}
		continue; // the slot is checked again, whatever woke the thread
	    }

	    // The return value of consume is ignored. The slot is cleared only after consume returns,
	    // so producers cannot overwrite an object that is still in use.
	    consume(objectQueue[nextGetIndex]);
	    objectQueue[nextGetIndex] = null;                // Done. Mark current object as consumed
	    ++nextGetIndex;
	}
    }
}
