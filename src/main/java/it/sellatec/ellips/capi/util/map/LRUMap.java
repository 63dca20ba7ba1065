/*
 * Keeps a size-bounded map in access order and evicts the least recently used entry once an insert
 * pushes the size past maxSize. Both get and put go through logAccess, which does the real insert
 * for put and logs the operation, its duration and the size only when verboseLog is set.
 */
package it.sellatec.ellips.capi.util.map;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

public class LRUMap<K, V> extends LinkedHashMap<K, V> {

	/**
	 * Static, so setLogger on any instance replaces the logger for all of them; it must be set
	 * before verboseLog is enabled.
	 */
	private static Logger logger;

	private int maxSize;
	private boolean verboseLog = false;

	public LRUMap(final int maxSize) {
		// Access order (true) makes each get move its key to the newest end; e.g. with maxSize 2,
		// put A, put B, get A, put C evicts B.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		boolean toRet = false;
		if (this.size() > maxSize) {
			toRet = true;
		}
		return toRet;
	}

	@Override
	public V get(Object key) {
		V toRet = super.get(key);
		logAccess("get", key, toRet);
		return toRet;
	}

	@Override
	public V put(K key, V value) {
		logAccess("put", key, value);
		return value;
	}

	/* Helper method for logging operations */
	private void logAccess(String operation, Object key, V value) {

		long startTime = System.currentTimeMillis();
		String wasFound = "Found";

		if ("get".equals(operation)) {
			wasFound = ((value == null) ? "Not Found" : "Found");
		}

		if ("put".equals(operation)) {
			super.put((K) key, value);
		}

		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		int cacheSize = this.size();
		if (verboseLog)
			logger.info(operation + ": " + key + " was " + wasFound + " in "
					+ duration + " milliseconds. Cache Size: " + cacheSize);
	}

	public boolean isVerboseLog() {
		return verboseLog;
	}

	public void setVerboseLog(boolean verboseLog) {
		this.verboseLog = verboseLog;
	}

	public void setLogger(Logger l) {
		LRUMap.logger = l;
	}
}
