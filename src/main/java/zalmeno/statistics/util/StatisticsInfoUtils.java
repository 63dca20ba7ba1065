/*
 * Keeps a table of timers for each thread in one static map, keyed by thread name followed by
 * thread id, such as main1. initStatisticInfo must come first: it creates the table with a running
 * TOTAL_TIME timer, and until it runs, start and end find no table and do nothing. start appends a
 * new running timer under a key, end stops the last timer under that key, and clearHeaders
 * detaches and returns the whole table.
 */
package zalmeno.statistics.util;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;

public class StatisticsInfoUtils {
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static HashMap<String, HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>>> statisticInfoByThread = new HashMap<String, HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>>>();

	public static void initStatisticInfo() throws CapiException {		
		String threadKey = Thread.currentThread().getName() + Thread.currentThread().getId();
		
		HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> statisticInfoItem = new HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>>();
		StatisticTimeInfo statisticTimeInfo = new StatisticTimeInfo();
		statisticTimeInfo.start();
		ArrayList<StatisticTimeInfo> statisticTimeInfoList = new ArrayList<StatisticTimeInfo>();
		statisticTimeInfoList.add(statisticTimeInfo);
		statisticInfoItem.put(StatisticKeyEnum.TOTAL_TIME, statisticTimeInfoList);
		
		// A table already present for this key is logged as an error and then replaced by the put
		// below, so its timers are lost.
		if(statisticInfoByThread.containsKey(threadKey)){
			logger.error("Tabella gi\u00e0 presente per il thread " + threadKey + ". Viene resettata");
		}
		// put, remove and the lookup of getStatisticInfo, which start and end use, are synchronized
		// on the map.
		synchronized (statisticInfoByThread) {
			statisticInfoByThread.put(threadKey, statisticInfoItem);
		}		
	}

	/**
	 * Returns the thread's own table, not a copy, so start and end change it in place; null when
	 * no table exists.
	 */
	public static HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> getStatisticInfo() {
		String threadKey = Thread.currentThread().getName() + Thread.currentThread().getId();
		HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> ret = null;
		try {
			synchronized (statisticInfoByThread) {
				ret = statisticInfoByThread.get(threadKey);
			}
		} catch(Exception e) {
		}
		return ret;
	}

	public static void start(StatisticKeyEnum key) {
		HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> statisticInfoItem = getStatisticInfo();
		if(statisticInfoItem != null){
			StatisticTimeInfo statisticTimeInfo = new StatisticTimeInfo();
			statisticTimeInfo.start();
			// Repeated start calls for one key keep every timer in the list, one per measured
			// interval.
			if(statisticInfoItem.containsKey(key)){
				ArrayList<StatisticTimeInfo> statisticTimeInfoList = statisticInfoItem.get(key);
				statisticTimeInfoList.add(statisticTimeInfo);
			}
			else{
				ArrayList<StatisticTimeInfo> statisticTimeInfoList = new ArrayList<StatisticTimeInfo>();
				statisticTimeInfoList.add(statisticTimeInfo);
				statisticInfoItem.put(key, statisticTimeInfoList);
			}
		}
	}

	public static void end(StatisticKeyEnum key) {
		HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> statisticInfoItem = getStatisticInfo();
		if(statisticInfoItem != null){
			if(statisticInfoItem.containsKey(key)){
				// Only the most recently started timer for the key is stopped, so pairs for one
				// key must not nest. Calling start, start, end, end ends the second timer twice
				// and leaves the first with endTime 0, which reports 0. A key that was never
				// started is left alone.
				StatisticTimeInfo statisticTimeInfo = statisticInfoItem.get(key).get(statisticInfoItem.get(key).size() - 1);
				statisticTimeInfo.end();
			}
		}
	}

	/**
	 * Removes the thread's table and returns it, or null if none. TOTAL_TIME's timer is stopped
	 * only if end(TOTAL_TIME) was called before.
	 */
	public static HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> clearHeaders() {
		HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> ret = null;
		String threadKey = Thread.currentThread().getName() + Thread.currentThread().getId();
		try {
			if(statisticInfoByThread.containsKey(threadKey)){
				synchronized (statisticInfoByThread) {
					ret = statisticInfoByThread.remove(threadKey);
				}
			}
		} catch(Exception e) {
			logger.info("Tabella delle statistiche non disponibile", e);
		}
		return ret;
	}
}
