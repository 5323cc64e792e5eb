package com.caltarex.sms.toolkit;

import java.util.Hashtable;

/**
 * Hashtable with set capacity, the Object-keyed twin of IntDoubleCache:
 * Use 2 level to prevent memory leak.
 * - On put is stored on 1st level
 * - On get if not 1st level, get 2nd level and, if refreshCache is set, store on 1st level
 * - Clean is made by pushing 1st level to 2nd level, and creating a new empty 1st level.
 *   ==> we embed the less used element (as if those hasn't been re-queried, they couldn't be in the 1st level).
 */
public class DoubleCache extends Thread {
	
	/** Checking period. */
	protected long cleanFreq = 1200000;
	/** Thread execution status. */
	protected volatile boolean running = false;
	
	/**
	 * Current cache. The levels are volatile because run replaces them while other threads read
	 * and write them.
	 */
	protected volatile Hashtable firstLevelCache = new Hashtable();
	/** Previous cache. */
	protected volatile Hashtable secondLevelCache = new Hashtable();
	
	/**
	 * When true, a hit found only in the second level is copied to the first, so it survives the
	 * next rotation.
	 */
	protected boolean refreshCache;
	/**
	 * @param cleanFrequency The cleanup frequency, in ms
	 * @param cacheName
	 *        The cache name
	 * @param refreshCache
	 *        Whether entries found in the 2nd level are put back in the 1st level
	 */
	public DoubleCache(long cleanFrequency, String cacheName, boolean refreshCache) {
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
	public void put(Object key, Object value) {
		// Only the first level is written. get checks it first, so an older second-level value for
		// the key is shadowed.
		firstLevelCache.put(key, value);
	}


	/**
	 * Gets the entry associated to the given key from the cache.
	 * @param key
	 *        The cache key
	 */
	public Object get(Object key) {
		Object result = firstLevelCache.get(key);
		if (result == null) {
			result = secondLevelCache.get(key);
			// A miss in both levels stores nothing.
			if (refreshCache && result != null) firstLevelCache.put(key, result);
		}
		return result;
	}

	/**
	 * Removes the entry associated to the given key from the cache.
	 * @param key
	 *        The cache key 
	 */
	public Object remove(Object key) {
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
		// one to two periods.
		running = true;
		while (running) {
			// clean expired elements in the cache
			secondLevelCache = firstLevelCache;
			firstLevelCache = new Hashtable();
			try {
				// An interruption is printed and the loop goes on. Only stopCleaning ends it,
				// after the current sleep.
				Thread.sleep(cleanFreq);
			}
			catch (Exception ie) {ie.printStackTrace();}
		}
		
	}
}
