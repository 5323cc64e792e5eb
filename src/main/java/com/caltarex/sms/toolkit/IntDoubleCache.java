package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.utils.IntHashtable;

/**
 * IntHashtable with set capacity:
 * Use 2 level to prevent memory leak.
 * - On put is stored on 1st level
 * - On get if not 1st level, get 2nd level and, if refreshCache is set, store on 1st level
 * - Clean is made by pushing 1st level to 2nd level, and creating a new empty 1st level.
 *   ==> we embed the less used element (as if those hasn't been re-queried, they couldn't be in the 1st level).
 * - IntHashtable are faster thanks to their usage of int instead of integer.
 */
public class IntDoubleCache extends Thread {
	
	/** Checking period. */
	protected long cleanFreq = 1200000;
	/** Thread execution status. */
	protected boolean running = false;
	
	/** Current cache. */
	protected IntHashtable firstLevelCache = new IntHashtable();
	/** Previous cache. */
	protected IntHashtable secondLevelCache = new IntHashtable();
	
	/**
	 * When true, a hit found only in the second level is copied to the first, so it survives the
	 * next rotation.
	 */
	protected boolean refreshCache;
	/**
	 * @param cleanFrequency The cleanup frequency read in the configuration file
	 * @param cacheName
	 *        The cache name
	 * @param refreshCache
	 *        Whether entries found in the 2nd level are put back in the 1st level
	 */
	public IntDoubleCache(long cleanFrequency, String cacheName, boolean refreshCache) {
		this.setName(cacheName);
		this.cleanFreq = cleanFrequency;
		this.refreshCache = refreshCache;
	}

	/**
	 * Adds a new entry to the cache associated to the given key.
	 * 
	 * @param key
	 *        The cache key
	 * @param value
	 *        The cache value
	 */
	public void put(int key, Object value) {
    // Only the first level is written. get checks it first, so an older second-level value for the
    // key is shadowed.
    firstLevelCache.put(key, value);		
	}


	/**
	 * @return The size of the 1st level or if 0, the size of the 2nd level
	 */
	public int size() {
		// This is not the total entry count. The second level is counted only while the first is
		// empty.
		int size = firstLevelCache.size();
		if (size != 0)
			return size;
		return secondLevelCache.size();
	}

	/*
	 * Gets the entry associated to the given key from the cache.
	 * @param key
	 *        The cache key
	 */
	public Object get(int key) {
    Object result = firstLevelCache.get(key);
		if (result == null) {
      result = secondLevelCache.get(key);
      if (refreshCache) firstLevelCache.put(key, result);
    }
		return result;
	}

	/**
	 * Removes the entry associated to the given key from the cache.
	 * @param key
	 *        The cache key 
	 */
	public Object remove(int key) {
		// Both levels are cleared, so a stale copy cannot come back through get.
		Object result = firstLevelCache.remove(key);
		if (result == null) 
			result = secondLevelCache.remove(key);
		else{
		 // also remove the corresponding entry from the old cache
			secondLevelCache.remove(key);
		}
		return result;
	}


	/**
	 * Method called to stop elements cleanup
	 */
	public void stopCleaning() {
		running = false;
	}
	

	/**
	 * Periodically pushes the 1st level to the 2nd level and starts a new empty 1st level,
	 * dropping the previous 2nd level.
	 */
	public void run() {
		// Rotation happens at once and then every cleanFreq ms. An entry that is not read lives
		// one to two periods, e.g. 20 to 40 minutes with the default of 1,200,000 ms.
		running = true;
		while (running) {
			// clean expired elements in the cache
			synchronized (secondLevelCache) {
				secondLevelCache = firstLevelCache;				
			}
			synchronized (firstLevelCache) {
				firstLevelCache = new IntHashtable();
			}
			try {
				// An interruption is printed and the loop goes on. Only stopCleaning ends it,
				// after the current sleep.
				Thread.sleep(cleanFreq);
			}
			catch (Exception ie) {ie.printStackTrace();}
		}
		
	}
}
