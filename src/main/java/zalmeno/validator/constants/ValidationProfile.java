/*
 * Lists validation profiles, ALL_PROFILES plus four specific ones, each declared with an integer
 * constructor argument from -1 to 20.
 */
package zalmeno.validator.constants;

public enum ValidationProfile {

	ALL_PROFILES(-1),
	QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE(20),
	CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE(15),
	ADVANCED_ELECTRONIC_SIGNATURE_PROFILE(10),
	GRAPHOMETRIC_SIGNATURE_PROFILE(5);

	ValidationProfile(int value) {
		;
	}
}
