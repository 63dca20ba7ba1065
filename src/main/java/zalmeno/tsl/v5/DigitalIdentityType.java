package zalmeno.tsl.v5;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A digital identity; only the X509Certificate choice is mapped, the others give null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigitalIdentityType")
public class DigitalIdentityType {

	/**
	 * Null when the identity holds only another choice, such as a subject name, so callers skip
	 * such entries.
	 */
	@XmlElement(name = "X509Certificate")
	protected byte[] x509Certificate;

	/**
	 * The DER bytes of the certificate (base64-decoded by JAXB), or null.
	 */
	public byte[] getX509Certificate() {
		return x509Certificate;
	}
}
