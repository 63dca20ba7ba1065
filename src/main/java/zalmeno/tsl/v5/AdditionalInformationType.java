package zalmeno.tsl.v5;


import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the OtherInformation entries of a pointer, each an AnyType; TextualInformation entries are
 * not mapped and are skipped.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalInformationType")
public class AdditionalInformationType {

	/**
	 * Each entry is an AnyType even though the list is typed Object. Its content holds territory,
	 * MIME type and the like.
	 */
	@XmlElement(name = "OtherInformation", type = AnyType.class)
	protected List<Object> textualInformationOrOtherInformation;

	/**
	 * Never null: an absent element gives an empty list. This is the live list, so adding to it
	 * changes the object.
	 */
	public List<Object> getTextualInformationOrOtherInformation() {
		if (textualInformationOrOtherInformation == null) {
			textualInformationOrOtherInformation = new ArrayList<Object>();
		}
		return textualInformationOrOtherInformation;
	}
}
