/*
 * Timing categories, each carrying a one-letter code that getName returns in place of the enum's
 * own name().
 */
package zalmeno.statistics.util;

public enum StatisticKeyEnum {
	TOTAL_TIME("T"),
	SIGN_TIME("F"), 
	MARK_TIME("M"),	
	SERVICE_TIME("B"),
	OCSP_CHECK_TIME("O"),
	CRL_DOWNLOAD_TIME("C"), 
	PREPARING_TIME("P"),
	EXECUTION_TIME("E");
	
	private String code;
	
	private StatisticKeyEnum(String code) {
		this.code = code;
	}
	
	public final String getName(){
		return this.code;
	}
}
