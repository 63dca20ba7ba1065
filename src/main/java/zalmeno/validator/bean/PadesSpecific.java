package zalmeno.validator.bean;

/**
 * This bean contains the PAdES specific information of a signature.
 */
public class PadesSpecific
{
	/**
	 * The /SubFilter of the PDF signature dictionary, e.g. "ETSI.CAdES.detached".
	 */
	private String subFilter;

	public String getSubFilter() {
		return subFilter;
	}

	/**
	 * Stored as given, with no check against the known SubFilter names.
	 */
	public void setSubFilter(String subFilter) {
		this.subFilter = subFilter;
	}
}
