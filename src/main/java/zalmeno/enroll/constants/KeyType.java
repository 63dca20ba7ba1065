package zalmeno.enroll.constants;

/**
 * The set of possible key types.
 */
public enum KeyType {
	
	/**
	 * Key types DS, CNS and AUTH as listed.
	 */
	DS,
	CNS,
	AUTH;
	
}
