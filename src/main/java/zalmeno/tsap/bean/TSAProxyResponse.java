package zalmeno.tsap.bean;

/**
 * The TSA proxy's answer: the DER encoded RFC 3161 TimeStampResponse (Base64 in JSON).
 */
public class TSAProxyResponse {

	/**
	 * Null when the JSON lacks the field; TSAPClient.timestamp then throws IOException.
	 */
	private byte[] timeStampResponse;

	public byte[] getTimeStampResponse() {
		return timeStampResponse;
	}

	public void setTimeStampResponse(byte[] timeStampResponse) {
		this.timeStampResponse = timeStampResponse;
	}
}
