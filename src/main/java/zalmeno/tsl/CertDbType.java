package zalmeno.tsl;

/**
 * enumeration of possible implementations of the certificate database interface available in the library
 */
public enum CertDbType {

	/**
	 * Selected through CertDbBuilder.setType; any other value makes build() return null.
	 */
	SQLLITE,

	MEMORY

}
