/*
 * Lists the three kinds of object a validation can target: signature, certificate or document.
 */
package zalmeno.validator.constants;

public enum ValidationType {

	SIGNATURE,
	CERTIFICATE,
	DOCUMENT;
}
