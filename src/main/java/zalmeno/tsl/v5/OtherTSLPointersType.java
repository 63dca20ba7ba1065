/*
 * Binds PointersToOtherTSL: each OtherTSLPointer child, in document order, becomes one
 * OtherTSLPointerType.
 */
package zalmeno.tsl.v5;


import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtherTSLPointersType")
public class OtherTSLPointersType {

	@XmlElement(name = "OtherTSLPointer", required = true)
	protected List<OtherTSLPointerType> otherTSLPointer;

	/**
	 * The list is created on first call, so a list with no pointers reads as empty, not null. The
	 * returned list is the live field.
	 */
	public List<OtherTSLPointerType> getOtherTSLPointer() {
		if (otherTSLPointer == null) {
			otherTSLPointer = new ArrayList<OtherTSLPointerType>();
		}
		return otherTSLPointer;
	}
}
