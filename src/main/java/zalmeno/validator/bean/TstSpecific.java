/*
 * Holds two flags for a TstSpecific record, relatedToDoc and archiveTst; both start false and
 * change only through their setters, with no other state or logic.
 */
package zalmeno.validator.bean;

/**
 * This bean contains all specific TST information.
 * 
 *
 */
public class TstSpecific
{
	
	private boolean relatedToDoc = false;
	
	private boolean archiveTst = false;
	
	public TstSpecific() {
		
	}

	public boolean isRelatedToDoc() {
		return relatedToDoc;
	}

	public void setRelatedToDoc(boolean relatedToDoc) {
		this.relatedToDoc = relatedToDoc;
	}

	public boolean isArchiveTst() {
		return archiveTst;
	}

	public void setArchiveTst(boolean archiveTst) {
		this.archiveTst = archiveTst;
	}

}
