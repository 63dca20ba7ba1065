package it.sellatec.ellips.capi.tsl;

/**
 * Holds the service status URIs of an ETSI trusted list and sorts them into four groups that
 * isStatusIn checks against.
 */
public class TSLStatus {

	/** Service has been granted a supervision/accreditation status and is not ceased or revoked (i.e. is within the current service
		status period of the service lifecycle) */

	public static final String accredited = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited";

	/** 	Being under a voluntary cessation phase having as result that the service is no longer granted a supervision/accreditation
		status (i.e. no longer within the current service status period of the service lifecycle)
	*/
	public static final String accreditationceased = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationceased";

	/** Accreditation has been revoked: either persistently (i.e. after a fixed period of being ceased), being not anymore supervised/
	    accredited and with the intent to eventually completely remove its status information, or temporary (i.e. it is under revocation)
	    with the intent to possibly restore its status later. */
	public static final String accreditationrevoked = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationrevoked";
	/**
	 * No description is given for this status; by default it sits in untrustedStates, so
	 * isStatusIn reports it as UNTRUSTED.
	 */
	public static final String undersupervision = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";
	/** Service has been granted a (supervision/accreditation) status after an assessment or a recognition at national level and is
	    not ceased or revoked (i.e. is within the current service status period of the service lifecycle). */
	public static final String granted = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted";
	/** Service has been granted a (supervision/accreditation) status after an assessment or a recognition at national level but is
	    being ceased or revoked. */
	public static final String deprecatedatnationallevel = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/deprecatedatnationallevel";
	/** Service is not a qualified service requiring supervision/accreditation but is currently recognised at national level. */
	public static final String recognisedatnationallevel = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/recognisedatnationallevel";

	/**
	 * The group arrays repeat the URI text instead of referring to the constants, so editing a
	 * constant does not move it out of, or into, any group.
	 */
	private static String[] trustedStates = { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited",
		      "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted" };

	private static String[] warningStates = { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/recognisedatnationallevel",
	      "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/deprecatedatnationallevel" };

	/** Service was granted status by a supervisory/accreditation body which ceased supervising/accrediting its services. */
	public static final String supervisionceased = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionceased";
	/** Supervision/accreditation authority cessation of its services is published in advance providing notice of up coming service
	    cessation as by applicable national law. */
	public static final String supervisionincessation = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionincessation";
	/** Supervisory/accreditation authority no more supervising/accrediting this kind of services because supervised/accredited ones
	    have been removed due to having their status revoked. */
	public static final String supervisionrevoked = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionrevoked";
	/** Supervisory status set by the applicable national law (for Member State level supervision services or non-EU supervision/
	    accreditation system). */
	public static final String setbynationallaw = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/setbynationallaw";
	/** The service (not the service provider) corresponding to the entry on the TL has been withdrawn, that is it is not anymore
	    considered being part of the service portfolio of the provider. */
	public static final String withdrawn = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn";

	/**
	 * Six statuses count as untrusted by default. undersupervision and setbynationallaw are here,
	 * not in the trusted group.
	 */
	private static String[] untrustedStates = { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationrevoked",
		      "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision",
		      "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionceased",
		      "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionincessation",
		      "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionrevoked",
		      "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/setbynationallaw"};

	/**
	 * accreditationceased and withdrawn form the REMOVED group rather than UNTRUSTED.
	 */
	private static String[] removeStates = { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationceased",
		      "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn"};

	/**
	 * Lists all twelve constants. With the default arrays each one belongs to exactly one group: 2
	 * trusted, 2 warning, 6 untrusted and 2 removed.
	 */
	public static final String[] serviceStatusList = {
		  TSLStatus.accredited,
	      TSLStatus.accreditationceased,
	      TSLStatus.accreditationrevoked,
	      TSLStatus.undersupervision,
	      TSLStatus.granted,
	      TSLStatus.deprecatedatnationallevel,
	      TSLStatus.recognisedatnationallevel,
	      TSLStatus.supervisionceased,
	      TSLStatus.supervisionincessation,
	      TSLStatus.supervisionrevoked,
	      TSLStatus.setbynationallaw,
	      TSLStatus.withdrawn};


	public enum StatusGroup
	{
		TRUSTED,
		WARNING,
		UNTRUSTED,
		REMOVED
	}

	/**
	 * Returns true only for an exact, case-sensitive match with an entry of the chosen group; an
	 * empty group gives false. A null status, a null group, or a group array set to null throws
	 * NullPointerException.
	 */
	public static boolean isStatusIn(StatusGroup group, String status)
	{
		String list[] = null;
		switch (group) {
		case TRUSTED:
			list = trustedStates;
			break;
		case WARNING:
			list = warningStates;
			break;
		case UNTRUSTED:
			list = untrustedStates;
			break;
		case REMOVED:
			list = removeStates;
			break;
		}
		// compareTo returning 0 is the same test as equals for two non-null strings.
		for(String s : list)
			if (s.compareTo(status)== 0)
				return true;
		return false;
	}

	/**
	 * Each setter replaces a whole group for every caller in the process. The array is kept by
	 * reference, so later changes the caller makes to it are seen by isStatusIn.
	 */
	public static void setUntrustedStates(String[] state)
	{
		untrustedStates = state;
	}
	public static void setTrustedStates(String[] state)
	{
		trustedStates = state;
	}

	public static void setWarningStates(String[] state)
	{
		warningStates = state;
	}

	public static void setRemoveStates(String[] state)
	{
		removeStates = state;
	}
}
