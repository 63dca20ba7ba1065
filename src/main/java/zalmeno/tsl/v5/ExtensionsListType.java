/*
 * Binds a ServiceInformationExtensions element: each Extension child, in document order, becomes
 * one ExtensionType.
 */
package zalmeno.tsl.v5;


import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtensionsListType")
public class ExtensionsListType {

	@XmlElement(name = "Extension", required = true)
	protected List<ExtensionType> extension;

	/**
	 * The list is created on first call, so an absent Extension gives an empty list, not null.
	 * Changes to it change this object.
	 */
	public List<ExtensionType> getExtension() {
		if (extension == null) {
			extension = new ArrayList<ExtensionType>();
		}
		return extension;
	}
}
