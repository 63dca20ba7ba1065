/**
 * JAXB types of the ETSI TS 119 612 trusted list (namespace http://uri.etsi.org/02231/v2#),
 * limited to the elements the CDB update reads. Elements not mapped here are skipped on unmarshal.
 */
@XmlSchema(namespace = "http://uri.etsi.org/02231/v2#", elementFormDefault = XmlNsForm.QUALIFIED)
package zalmeno.tsl.v5;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
