package zalmeno.dts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class ATSHashIndexV3 extends Attribute {
	
	public static final ASN1ObjectIdentifier id_aa_ATSHashIndex_v3       = new ASN1ObjectIdentifier("0.4.0.19122.1.5");

	/**
	 * @param at AttributeType. Should match the id_aa_ATSHashIndex_v3 OID value
	 * @param av AttrValues
	 */
	public ATSHashIndexV3(ASN1ObjectIdentifier at, ASN1Set av) {
		super(at, av);
	}
	
	/**
	 * The attribute value is a sequence of hash algorithm, certificate hashes, CRL hashes and
	 * unsigned attribute hashes. The hash algorithm is optional (default SHA-256), so the
	 * three hash lists are read from the end of the sequence.
	 */
	public AlgorithmIdentifier getHashIndAlgorithm() throws IOException {
		// Only the first attribute value is read; an empty set throws
		// ArrayIndexOutOfBoundsException.
		ASN1Encodable[] bases = getAttrValues().toArray();
		ASN1Sequence seq = ASN1Sequence.getInstance(bases[0]);
		if (seq.size() < 4) {
			return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		}
		return AlgorithmIdentifier.getInstance(seq.getObjectAt(0).toASN1Primitive().getEncoded());
	}
	
	public List<byte[]> getCertificatesHashIndex(){
		List<byte[]> out = new ArrayList<byte[]>();
		ASN1Encodable[] bases = getAttrValues().toArray();
		ASN1Sequence seq = ASN1Sequence.getInstance(bases[0]);
		ASN1Sequence seqCerts = ASN1Sequence.getInstance(seq.getObjectAt(seq.size() - 3));
		for(ASN1Encodable enc : seqCerts) {
			// Every element must be a DEROctetString, otherwise a ClassCastException is thrown.
			out.add(((DEROctetString)enc).getOctets());
		}
		return out;
	}
	
	public List<byte[]> getCrlsHashIndex(){
		List<byte[]> out = new ArrayList<byte[]>();
		ASN1Encodable[] bases = getAttrValues().toArray();
		ASN1Sequence seq = ASN1Sequence.getInstance(bases[0]);
		ASN1Sequence seqCrls = ASN1Sequence.getInstance(seq.getObjectAt(seq.size() - 2));
		for(ASN1Encodable enc : seqCrls) {
			out.add(((DEROctetString)enc).getOctets());
		}
		return out;
	}
	
	public List<byte[]> getUnsignedAttrValuesHashIndex(){
		List<byte[]> out = new ArrayList<byte[]>();
		ASN1Encodable[] bases = getAttrValues().toArray();
		ASN1Sequence seq = ASN1Sequence.getInstance(bases[0]);
		ASN1Sequence seqUAValues = ASN1Sequence.getInstance(seq.getObjectAt(seq.size() - 1));
		for(ASN1Encodable enc : seqUAValues) {
			out.add(((DEROctetString)enc).getOctets());
		}
		return out;
	}
}
