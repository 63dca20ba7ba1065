package it.sellatec.ellips.capi.util;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

/**
 * The RFC 4519 attribute names, but with the RDNs kept in the order they are written:
 * RFC4519Style reverses them (RFC 4514 writes the last RDN first), this style does not, so
 * "CN=a,O=b" parses to the RDNs CN, O and prints back as "CN=a,O=b".
 */
public class RFC4519InternalStyle extends RFC4519Style {

	public static final X500NameStyle INSTANCE = new RFC4519InternalStyle();

	protected RFC4519InternalStyle() {
	}

	@Override
	public RDN[] fromString(String dirName) {
		// Unlike RFC4519Style.fromString, the RDNs are returned in the order they are written,
		// without reversing.
		return IETFUtils.rDNsFromString(dirName, this);
	}

	@Override
	public String toString(X500Name name) {
		StringBuffer buf = new StringBuffer();
		RDN[] rdns = name.getRDNs();
		// RDNs are written first to last and separated by a bare comma with no space, mirroring
		// fromString.
		for (int i = 0; i < rdns.length; i++) {
			if (i > 0) {
				buf.append(',');
			}
			// Attribute names come from the inherited RFC 4519 table.
			IETFUtils.appendRDN(buf, rdns[i], defaultSymbols);
		}
		return buf.toString();
	}
}
