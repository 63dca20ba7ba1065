/*
 * Wraps a time stamp token carried in an archive-timestamp-v3 unsigned attribute. When the token's
 * own unsigned attributes hold an ATS hash index v3, it exposes that index as an ATSHashIndexV3.
 * fromUnsignedAttribute builds one instance per matching attribute, and each constructor parses
 * its token and then looks up the index.
 */
package zalmeno.dts;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;

public class ArchiveTimeStampV3 extends TimeStampToken {

	/**
	 * CMS Attribute ArchiveTimeStampV3 
	 */
	public static final ASN1ObjectIdentifier  id_aa_ets_archiveTimestampV3   = new ASN1ObjectIdentifier("0.4.0.1733.2.4");
	
	/**
	 * Stays null when the token has no unsigned attributes or none with the hash index OID.
	 */
	private ATSHashIndexV3 atsHashIndex;

	/**
	 * Get ArchiveTimeStampV3 from a list of archive timestamp unsigned attributes
	 * @param unsignedAtts
	 * @return the archive timestamps found, or null if there are none
	 * @throws IOException 
	 * @throws CapiException 
	 */
	public static LinkedList<ArchiveTimeStampV3> fromUnsignedAttribute(AttributeTable unsignedAtts) throws IOException, CapiException {
		ASN1EncodableVector attributes = unsignedAtts.getAll(id_aa_ets_archiveTimestampV3);
		// Returns null rather than an empty list when nothing matches, so callers must check for
		// null.
		if (attributes.size()==0)
			return null;
		else {
			LinkedList<ArchiveTimeStampV3> atsts = new LinkedList<ArchiveTimeStampV3>();
			for (int i = 0; i < attributes.size(); i++){
				Attribute atv3Att = Attribute.getInstance(attributes.get(i));
				ASN1Set atsIiSet = atv3Att.getAttrValues();	
				// Only the first value of each attribute is used. Its DER encoding is parsed as a
				// token, and parse failures propagate as CapiException.
				atsts.add(new ArchiveTimeStampV3((atsIiSet.getObjectAt(0).toASN1Primitive().getEncoded())));
			}		
			return atsts;
		}
	}
	
	public ArchiveTimeStampV3(byte[] bytes) throws CapiException  {
		super(bytes);
		// tst is the inherited token set by the superclass constructor from the given bytes.
		AttributeTable unsignedAtts = tst.getUnsignedAttributes();
		if(unsignedAtts == null || unsignedAtts.size() <= 0)
			return;
		Attribute atsHIndexAtt = unsignedAtts.get(ATSHashIndexV3.id_aa_ATSHashIndex_v3);
		if (atsHIndexAtt != null){
			atsHashIndex = new ATSHashIndexV3(atsHIndexAtt.getAttrType(), atsHIndexAtt.getAttrValues());
		} else {
			return;
		}
	}
	
	public ATSHashIndexV3 getAtsHashIndexV3() {
		return atsHashIndex;
	}
	
}
