/*
 * Holds one subject name as a type and value, and rejects at construction any type that isn't a
 * GeneralName choice.
 */
package zalmeno.enroll.bean;

import it.sellatec.ellips.capi.core.CapiException;

public class GeneralNames {
	
	private String name;
	private String value;
	
	public GeneralNames(String name, String value) throws CapiException {
		this.name = name;
		this.value = value;
		// Each choice is accepted by its name or its tag number 0 to 8, such as dNSName or 2.
		// Anything else, case variants included, throws code 1003. name must not be null, and
		// value is not checked.
		if (!this.name.equals("otherName") && !this.name.equals("0")  &&
				!this.name.equals("rfc822Name") && !this.name.equals("1") &&
				!this.name.equals("dNSName") && !this.name.equals("2") &&
				!this.name.equals("x400Address") && !this.name.equals("3") &&
				!this.name.equals("directoryName") && !this.name.equals("4") &&
				!this.name.equals("ediPartyName") && !this.name.equals("5") &&
				!this.name.equals("uniformResourceIdentifier") && !this.name.equals("6") &&
				!this.name.equals("iPAddress") && !this.name.equals("7") &&
				!this.name.equals("registeredID") && !this.name.equals("8") ) {
			throw new CapiException("Unsupported subject name: " + this.name, 1003);
		}
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
	
	

}
