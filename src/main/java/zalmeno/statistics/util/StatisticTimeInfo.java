/*
 * Single wall-clock timer; getDiffInSec gives end minus start in milliseconds, or 0 if end wasn't
 * called or precedes start.
 */
package zalmeno.statistics.util;

public class StatisticTimeInfo {
	private long startTime = 0L;
	private long endTime = 0L;
	
	
	public long getStartTime() {
		return startTime;
	}
	
	public void start(){
		startTime = System.currentTimeMillis();
	}
	
	public void end(){
		endTime = System.currentTimeMillis();
	}
	
	public long getDiffInSec(){
		if(endTime - startTime > 0)
			return endTime - startTime;
		else
			return 0L;
	}
}
