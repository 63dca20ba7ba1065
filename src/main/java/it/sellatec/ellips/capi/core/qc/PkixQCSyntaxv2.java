package it.sellatec.ellips.capi.core.qc;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.qualified.SemanticsInformation;

/**
 * id-qcs-pkixQCSyntax-v2 (RFC 3739): the semantics identifier, e.g. 0.4.0.194121.1.1 for a
 * natural person, and the name registration authorities.
 */
public class PkixQCSyntaxv2 extends QcKnown {

	private String semanticsIdentifier;

	private List<String> nameRegistrationAuthorities;

	PkixQCSyntaxv2(ASN1Encodable info) {
		super(QcStatements.PkixQCSyntaxv2);
		// statementInfo is optional for this statement; when it is absent, both fields stay null.
		if (info == null) {
			return;
		}
		SemanticsInformation si = SemanticsInformation.getInstance(info);
		if (si.getSemanticsIdentifier() != null) {
			semanticsIdentifier = si.getSemanticsIdentifier().getId();
		}
		if (si.getNameRegistrationAuthorities() != null) {
			nameRegistrationAuthorities = new ArrayList<String>();
			for (GeneralName gn : si.getNameRegistrationAuthorities()) {
				// Each general name is kept as Bouncy Castle's text of its value, whatever its
				// kind.
				nameRegistrationAuthorities.add(gn.getName().toString());
			}
		}
	}

	/**
	 * @return the semantics identifier OID, or null when absent
	 */
	public String getSemanticsIdentifier() {
		return semanticsIdentifier;
	}

	/**
	 * @return the authorities' names, or null when absent
	 */
	public List<String> getNameRegistrationAuthorities() {
		return nameRegistrationAuthorities;
	}

	@Override
	public String getValue() {
		// Never null: an absent identifier gives the empty string.
		return semanticsIdentifier != null ? semanticsIdentifier : "";
	}
}
