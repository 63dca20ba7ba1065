package zalmeno.tsl.sqllite;

/**
 * One row of the services table of a SqlLiteCdb. The value is held uncompressed; SqlLiteCdb
 * compresses it when writing and decompresses it when reading.
 */
public class SqlLiteEntry {

	private String serviceId;
	private String uriType;
	private String cn;
	private String certType;
	private String valueType;
	private byte[] digest;
	/**
	 * Always uncompressed here. Passing already-compressed bytes would make SqlLiteCdb compress
	 * them a second time on write and return compressed bytes on read.
	 */
	private byte[] value;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getUriType() {
		return uriType;
	}

	public void setUriType(String uriType) {
		this.uriType = uriType;
	}

	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public byte[] getDigest() {
		return digest;
	}

	public void setDigest(byte[] digest) {
		this.digest = digest;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}
}
