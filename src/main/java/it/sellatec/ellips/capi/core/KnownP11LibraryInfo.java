package it.sellatec.ellips.capi.core;

/**
 * Informations about a supported PKCS#11 library
 *
 */
public class KnownP11LibraryInfo {

	/**
	 * Describes a library entry of the devices configuration; the id cannot be changed after
	 * construction.
	 */
	public KnownP11LibraryInfo(String id, String description, String p11lib, String slot, String flags, String timeout) {
		// Values are kept as the strings given, nulls included; slot, flags and timeout are
		// neither parsed nor checked here.
		this.id = id;
		this.description = description;
		this.p11lib = p11lib;
		this.slot = slot;
		this.flags = flags;
		this.timeout = timeout;
	}

	/**
	 * Library id, referred to by the smartcard entries
	 */
	private String id = null;
	/**
	 * Library Description
	 */
	private String description = null;
	/**
	 * Path or name of the PKCS#11 library
	 */
	private String p11lib = null;
	/**
	 * Slot to use
	 */
	private String slot = null;
	/**
	 * Initialization flags
	 */
	private String flags = null;
	/**
	 * Quiet period in ms before the library is loaded again
	 */
	private String timeout = null;

	/**
	 * There is no setter, so the id that smartcard entries refer to stays as built.
	 */
	public String getID() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getp11lib() {
		return p11lib;
	}

	public void setp11lib(String p11lib) {
		this.p11lib = p11lib;
	}

	public String getslot() {
		return slot;
	}

	public void setslot(String slot) {
		this.slot = slot;
	}

	public String getflags() {
		return flags;
	}

	public void setflags(String flags) {
		this.flags = flags;
	}

	public String gettimeout() {
		return timeout;
	}

	public void settimeout(String timeout) {
		this.timeout = timeout;
	}

}
