package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

/**
 * Class which helps other java classes to reload themselves 
 * (on errors for example)
 *
 */
public class Reloader {
    
    public static Tracer deflog = TracerManager.getTracer();
    /**
     * Failed attempts accumulate across calls and reset only after a success.
     */
    int reconnectTrials    = 0;
    int maxReconnectTrials = 1000;
    int retryFrequency     = 2000;
    Reloadable objectReloaded = null;
    
    public Reloader(int maxReconnectTrials, int retryFrequency, Reloadable objectReloaded) {
	this.retryFrequency     = retryFrequency;
	this.maxReconnectTrials = maxReconnectTrials;
	this.objectReloaded     = objectReloaded;
    }

    public Reloader(Reloadable objectReloaded) {
	this.objectReloaded = objectReloaded;
    }

    /**
     * Blocks the caller for up to maxReconnectTrials × retryFrequency ms. With the defaults that
     * is 1000 × 2000 ms, about 33 minutes. An interrupt of the caller ends the retries with false.
     */
    public boolean retryReload() {
	deflog.logDebug("retryFrequency=" + retryFrequency) ;
	deflog.logDebug("maxReconnectTrials=" + maxReconnectTrials) ;

	boolean success = false;
	// Once the limit has been reached, later calls return false without trying, because the
	// counter is not reset on failure.
	while ((reconnectTrials < maxReconnectTrials) && (!success)) {
	    try {
		deflog.logDebug("reloading " + objectReloaded.getName());
		objectReloaded.reload();
		success = true;
	    } catch (Exception e) {
		deflog.logDebug("problem to reload " + objectReloaded.getName() + ": " + e);
		++reconnectTrials;
		try { 
		    Thread.currentThread().sleep(retryFrequency);
		} catch (InterruptedException f) {
		    deflog.logDebug(objectReloaded.getName() + " internal error: " + f);
		    Thread.currentThread().interrupt(); // kept for the caller, which is being stopped
		    break;
		}  
	    }
	}

	if (!success) {
           deflog.logDebug("fatal error: cannot reload " + objectReloaded.getName());
	   return false;
	}
	deflog.logDebug(objectReloaded.getName() + ": reloaded correctly");
	reconnectTrials = 0;
	return true;
    }

}
