/*
 * Maps each trust service type to its type URI and a short name, with lookup in either direction.
 * The first group uses standard trusted-list service type URIs. The group after the NON STANDARD
 * marker holds library-defined types: CertDb assigns SignerCertificate and CaIssuer to
 * certificates found in no list. ChainEntry maps Fea, User, Graphometric and NotarGraphometric to
 * validation profiles.
 */
package zalmeno.tsl;

public enum TSLServiceTypeIdentifiers {

	AdESGeneration("http://uri.etsi.org/TrstSvc/Svctype/AdESGeneration", "AdESGeneration"),
	REM_Q("http://uri.etsi.org/TrstSvc/Svctype/EDS/REM/Q", "REM_Q"),
	RAnothavingPKIid("http://uri.etsi.org/TrstSvc/Svctype/RA/nothavingPKIid", "RAnothavingPKIid"),
	IdVnothavingPKIid("http://uri.etsi.org/TrstSvc/Svctype/IdV/nothavingPKIid", "IdVnothavingPKIid"),
	Archiv("http://uri.etsi.org/TrstSvc/Svctype/Archiv", "RA"),
	unspecified("http://uri.etsi.org/TrstSvc/Svctype/unspecified", "RA"),
	RA("http://uri.etsi.org/TrstSvc/Svctype/RA", "RA"),
	TLIssuer("http://uri.etsi.org/TrstSvd/Svctype/TLIssuer", "TLIssuer"),
	CRL("http://uri.etsi.org/TrstSvc/Svctype/Certstatus/CRL", "CRL"),
	ACA("http://uri.etsi.org/TrstSvc/Svctype/ACA", "ACA"),
	SignaturePolicyAuthority("http://uri.etsi.org/TrstSvc/Svctype/SignaturePolicyAuthority", "SignaturePolicyAuthority"),
	PKC("http://uri.etsi.org/TrstSvc/Svctype/CA/PKC", "PKC"),
	TSA("http://uri.etsi.org/TrstSvc/Svctype/TSA", "TSA"),
	QESValidation_Q("http://uri.etsi.org/TrstSvc/Svctype/QESValidation/Q", "QESValidation_Q"),
	NationalRootCA_QC("http://uri.etsi.org/TrstSvc/Svctype/NationalRootCA-QC", "NationalRootCA_QC"),
	OCSP("http://uri.etsi.org/TrstSvc/Svctype/Certstatus/OCSP", "OCSP"),
	TSS_AdESQCandQES("http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-AdESQCandQES", "TSS_AdESQCandQES"),
	PSES_Q("http://uri.etsi.org/TrstSvc/Svctype/PSES/Q", "PSES_Q"),
	EDS_Q("http://uri.etsi.org/TrstSvc/Svctype/EDS/Q", "EDS_Q"),
	OCSP_QC("http://uri.etsi.org/TrstSvc/Svctype/Certstatus/OCSP/QC", "OCSP_QC"),
	QC("http://uri.etsi.org/TrstSvc/Svctype/CA/QC", "QC"),
	QTST("http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST", "QTST"),
	TSS_QC("http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-QC", "TSS-QC"),
	IdV("http://uri.etsi.org/TrstSvc/Svctype/IdV", "IdV"),

	//NON STANDARD
	SignerCertificate("http://aruba.it/SignerCertificate", "SignerCertificate"),
	Fea("http://aruba.it/Fea", "Fea"),
	User("http://aruba.it/User", "User"),
	CaIssuer("http://aruba.it/CaIssuer", "CaIssuer"),
	Graphometric("http://aruba.it/Graphometric", "Graphometric"),
	NotarGraphometric("http://aruba.it/NotarGraphometric", "NotarGraphometric"),;


	/**
	 * Compared exactly by fromUri, so case and any trailing text are significant.
	 */
	private String uri;
	private String shortName;

	private TSLServiceTypeIdentifiers(final String uri, final String shortName) {
		this.uri = uri;
		this.shortName = shortName;
	}

	public final String getUri() {
		return uri;
	}

	/**
	 * Scans constants in declaration order and returns null when nothing matches, including for a
	 * null argument.
	 */
	public static TSLServiceTypeIdentifiers fromUri(final String uri) {
		for (TSLServiceTypeIdentifiers val : values()) {
			if (val.getUri().equals(uri)) {
				return val;
			}
		}

		return null;
	}

	/**
	 * Short names are not unique: Archiv, unspecified and RA all use RA, so that name resolves to
	 * Archiv, the first declared. A null argument reaches equals on the stored name, which returns
	 * false, so it yields null.
	 */
	public static TSLServiceTypeIdentifiers fromShortName(final String shortName) {
		for (TSLServiceTypeIdentifiers val : values()) {
			if (val.getShortName().equals(shortName)) {
				return val;
			}
		}

		return null;
	}

	public final String getShortName() {
		return shortName;
	}
}
