/*
 * Kinds of certificate, from UNKNOWN through self-signed and end entity to CA.
 */
package it.sellatec.ellips.capi.core;

public enum CertificateType {
	UNKNOWN,
	SELFSIGNED,
	END_ENTITY,
	INTERMEDIATE_CA,
	ROOT_CA;
}
