/*
 * Binds a list of names: each Name child, in document order, becomes one MultiLangNormStringType.
 */
package zalmeno.tsl.v5;


import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InternationalNamesType")
public class InternationalNamesType {

	@XmlElement(name = "Name", required = true)
	protected List<MultiLangNormStringType> name;

	/**
	 * The list is created on first call, so callers never get null. The returned list is the live
	 * field, and adding to it changes this object.
	 */
	public List<MultiLangNormStringType> getName() {
		if (name == null) {
			name = new ArrayList<MultiLangNormStringType>();
		}
		return name;
	}
}
