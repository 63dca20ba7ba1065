/*
 * Names the two container kinds a document can use: SELF or ASIC.
 */
package zalmeno.validator.constants;

public enum ContainerFormat {
	SELF,
	ASIC;
}
