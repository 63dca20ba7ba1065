/*
 * The two key algorithm choices, RSA and EC.
 */
package zalmeno.enroll.constants;

public enum KeyAlgo {

	RSA,
	EC;
}
