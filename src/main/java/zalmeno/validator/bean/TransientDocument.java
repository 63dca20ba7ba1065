package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.Closeable;
import java.util.LinkedList;

/**
 * This bean represents a transient document used to collect all referenced information
 * 
 */
public class TransientDocument implements Closeable
{
	private String documentId;
	
	private String shortName = "";
	
	private boolean signed = false;
	
	/** the referenced document contained in the signature; signature status expose the integrity check; 
	 * in many S/MIME signatures multiple documents are signed, for this reason is provided a list of documents themself **/
	private LinkedList<TransientDocument> refsDocs = new LinkedList<TransientDocument> ();
	
	/** the certificate information decoded from document signature **/
	private LinkedList<RefCertificate> certs = new LinkedList<RefCertificate>();

	/** collection of all signers info listed into signature(s) **/
	private LinkedList<SignatureInformation> signerInfo = new LinkedList<SignatureInformation> ();
	
	/** the revocation information decoded from document signature (could be empty)**/
	/** substructure of certificate **/	
	private LinkedList<RefCRL> crls = new LinkedList<RefCRL> ();
	/** substructure of certificate that is derived from certs information **/
	private LinkedList<RefOcsp> ocspresps = new LinkedList<RefOcsp> ();
	
	protected InputHandler inputHandler=null;
	
	public String getId() {
		return documentId;
	}

	public void setId(String documentId) {
		this.documentId = documentId;
	}
	
	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean isSigned) {
		this.signed = isSigned;
	}
	
	public LinkedList<TransientDocument> getRefsDocs() {
		return refsDocs;
	}
	
	/**
	 * Adds each element through addRefDoc, so entries with an id already present are skipped and
	 * the current list is appended to, never replaced; passing an empty list changes nothing.
	 */
	public void setRefsDocs(LinkedList<TransientDocument> refDocList) {
		for(int x=0; x<refDocList.size();x++)
			addRefDoc(refDocList.get(x));
	}
	
	@JsonIgnore
	public void addRefDoc(TransientDocument refDoc) {
		// Duplicates are judged by id only; a null id on an already held entry or on refDoc throws
		// NullPointerException here.
		boolean found = false;
		for(TransientDocument tmp:refsDocs) {
			if(tmp.getId().equals(refDoc.getId())) {
				found = true;
				break;
			}
		}
		if(!found)
			refsDocs.add(refDoc);
	}
	
	public LinkedList<RefCertificate> getCerts() {
		return certs;
	}
	
	public void setCerts(LinkedList<RefCertificate> refCertList) {
		for(int x=0; x<refCertList.size();x++)
			addCert(refCertList.get(x));
	}

	@JsonIgnore
	public void addCert(RefCertificate refCert) {
		// Uses RefCertificate equality, so without an equals override only the same instance
		// counts as a duplicate; the same rule applies to the CRL, OCSP and signer lists.
		if(!certs.contains(refCert))
			certs.add(refCert);
	}
	
	public LinkedList<RefCRL> getCrls() {
		return crls;
	}
	
	public void setCrls(LinkedList<RefCRL> crlList) {
		for(int x=0; x<crlList.size();x++)
			addCrl(crlList.get(x));
	}
	
	@JsonIgnore
	public void addCrl(RefCRL refCrl) {
		if(!crls.contains(refCrl))
			crls.add(refCrl);
	}

	public LinkedList<RefOcsp> getOcspresps() {
		return ocspresps;
	}
	
	public void setOcspresps(LinkedList<RefOcsp> ocspList) {
		for(int x=0; x<ocspList.size();x++)
			addOcspresp(ocspList.get(x));
	}
	
	@JsonIgnore
	public void addOcspresp(RefOcsp refOcsp) {
		if(!ocspresps.contains(refOcsp)) 
			ocspresps.add(refOcsp);
	}
	
	public LinkedList<SignatureInformation> getSignerInfo() {
		return signerInfo;
	}
	
	public void setSignerInfo(LinkedList<SignatureInformation> signatureInformationList) {
		for(int x=0; x<signatureInformationList.size();x++)
			addSignerInfo(signatureInformationList.get(x));
	}
	
	@JsonIgnore
	public void addSignerInfo(SignatureInformation signatureInformation) {
		if(!signerInfo.contains(signatureInformation))
			signerInfo.add(signatureInformation);
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	@Override
	@JsonIgnore
	public void close() {
		// Closes nested referenced documents first, recursively, then this document's own input
		// handler; failures are swallowed by closeQuietly so one failing child does not stop the
		// rest.
		for(TransientDocument refDoc: refsDocs)
			Util.closeQuietly(refDoc);
		if (inputHandler != null)
			Util.closeQuietly(inputHandler);
	}

	/**
	 * Runs close when the object is collected, so a document that was never closed still releases
	 * its handlers; close may therefore run twice and must tolerate it.
	 */
	@Override
	@JsonIgnore
	public void finalize() throws Throwable {
		Util.closeQuietly(this);
		super.finalize();
	}

}
