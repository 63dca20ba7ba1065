package it.sellatec.ellips.capi.ldap;

import java.nio.charset.StandardCharsets;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * The attributes of one LDAP entry.
 */
public class LdapEntry {

	private final String dn;
	private final Attributes attributes;

	LdapEntry(String dn, Attributes attributes) {
		this.dn = dn;
		this.attributes = attributes;
	}

	/**
	 * The value at the given index of an attribute, as bytes. The name is matched ignoring case
	 * and with or without its ";binary" option.
	 * @throws LdapException when the entry has no such attribute or value
	 */
	public byte[] getBinAttribute(int index, String name) throws LdapException {
		// ";binary" is 7 characters. "userCertificate;binary" and "usercertificate" look up the
		// same attribute.
		String base = name.toLowerCase().endsWith(";binary") ? name.substring(0, name.length() - 7) : name;
		try {
			NamingEnumeration<? extends Attribute> all = attributes.getAll();
			while (all.hasMore()) {
				Attribute attr = all.next();
				String id = attr.getID().toLowerCase();
				if (id.equals(base.toLowerCase()) || id.equals(base.toLowerCase() + ";binary")) {
					// An index out of range ends the search and gives the "No value" exception.
					if (index < 0 || index >= attr.size())
						break;
					Object value = attr.get(index);
					// A value held as text is returned in UTF-8.
					return value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (NamingException e) {
			throw new LdapException("Error reading " + name + " of " + dn + ": " + e.getMessage(), e);
		}
		throw new LdapException("No value " + index + " of attribute " + name + " in " + dn);
	}
}
