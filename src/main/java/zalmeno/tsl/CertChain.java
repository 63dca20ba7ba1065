/*
 * Represents a certificate chain as ChainEntry nodes linked through parent and iterated from
 * startEntry upward. isMatchProfile first requires that the start entry's signature is not
 * corrupted. For the qualified profile, an entry that is trusted and signed must be reached before
 * any entry that isEntryPreTsl accepts. Any other profile requires every non-signer entry to pass
 * isEntryInCdb and be admitted, up to a self-issued root. Each entry's ServiceDbItem list drives
 * these checks.
 */
package zalmeno.tsl;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.tsl.TSLStatus;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CertChain implements Iterable<ChainEntry> {
	
	private ChainEntry startEntry = null;
	
	public CertChain(ChainEntry node){
		startEntry = node;
	}
	
	public boolean overAllOk() {
		if(!startEntry.isCorruptedSignature()){
			return true;
		}
		return false;
	}

	public boolean isMatchProfile(ValidationProfile profile, ValidationDate validationDate) {
		if(!overAllOk())
			return false;
		
		if(ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE.equals(profile))
			return isMatchQualified(validationDate.getDate());
		else 
			return isMatchNotQualified(profile, validationDate.getDate());			
	}
	
	/**
	 * Entries carrying a SignerCertificate item are skipped. Every other entry must pass
	 * isEntryInCdb and be admitted by the profile, and the walk succeeds at the first entry whose
	 * issuer DN equals its subject DN. An empty chain, or one with no such root, gives false.
	 */
	private boolean isMatchNotQualified(ValidationProfile profile, Date validationDateTime) {
		for(ChainEntry entry: this) {			
			List<ServiceDbItem> serviceItemList = entry.getCertDbItem();
			
			if(!isSignerCertificate(serviceItemList)){
				if(!isEntryInCdb(serviceItemList)){
					return false;
				}
				
				if(!entry.isAdmittedByProfile(profile, validationDateTime)){
					return false;
				}
					
				// Check if node is root.
				if(entry.getCert().getIssuerDN().equals(entry.getCert().getSubjectDN()))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Entries failing isEntryInCdb are skipped, and an entry accepted by isEntryPreTsl ends the
	 * walk with false. Each remaining entry must be admitted and trusted at the date, and the
	 * first one with a validly signed item returns true. For example, a leaf holding only a
	 * SignerCertificate item is skipped, an admitted, trusted, unsigned intermediate passes on,
	 * and a signed, trusted root returns true.
	 */
	private boolean isMatchQualified(Date validationDateTime) {
		for(ChainEntry entry: this) {			
			List<ServiceDbItem> serviceItemList = entry.getCertDbItem();
			if(!isEntryInCdb(serviceItemList))
				continue;
			
			if(isEntryPreTsl(serviceItemList)){
				break;
			}
			else{
				if(entry.isAdmittedByProfile(ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, validationDateTime)){
					if(!isEntryTrusted(serviceItemList, validationDateTime))
						return false;
				}
				else 
					return false;	
					
				if(isEntrySigned(serviceItemList))
					return true;
			}			
		}
		return false;
	}
	
	private boolean isEntrySigned(List<ServiceDbItem> serviceItemList) {
		if(serviceItemList.isEmpty())
			return false;
		
		for(ServiceDbItem item: serviceItemList) {
			if(item.isValidSignature())
				return true;
		}
		return false;
	}

	private boolean isSignerCertificate(List<ServiceDbItem> serviceItemList) {
		if(serviceItemList.isEmpty())
			return false;
		
		for(ServiceDbItem item: serviceItemList) {
			if(TSLServiceTypeIdentifiers.SignerCertificate.equals(item.getServiceType())){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isEntryInCdb(List<ServiceDbItem> serviceItemList) {
		if(serviceItemList.isEmpty())
			return false;
		
		for(ServiceDbItem item: serviceItemList) {
			if(isItemInCdb(item))
				return true;
		}
		return false;
	}
	
	/**
	 * SignerCertificate items never count, CaIssuer items count only when validly signed, and
	 * every other type counts.
	 */
	private static boolean isItemInCdb(ServiceDbItem item) {
		TSLServiceTypeIdentifiers serviceType = item.getServiceType();
		
		if(serviceType.equals(TSLServiceTypeIdentifiers.SignerCertificate)
				|| (serviceType.equals(TSLServiceTypeIdentifiers.CaIssuer) && !item.isValidSignature()))
			return false;
		
		return true;
	}
	
	/**
	 * Fea, User, Graphometric and NotarGraphometric items are ignored. Any other non-CaIssuer item
	 * with a valid signature gives false; otherwise one CaIssuer item is enough, so a CaIssuer
	 * plus an unsigned item gives true.
	 */
	private boolean isEntryPreTsl(List<ServiceDbItem> serviceItemList) {
		if(serviceItemList.isEmpty())
			return false;
		
		boolean preTslFound = false;
		for(ServiceDbItem item: serviceItemList) {
			TSLServiceTypeIdentifiers serviceType = item.getServiceType();
			
			if(serviceType.equals(TSLServiceTypeIdentifiers.Fea)
					|| serviceType.equals(TSLServiceTypeIdentifiers.User)
					|| serviceType.equals(TSLServiceTypeIdentifiers.Graphometric)
					|| serviceType.equals(TSLServiceTypeIdentifiers.NotarGraphometric)){
				continue;
			}
			else if(serviceType.equals(TSLServiceTypeIdentifiers.CaIssuer)) {
				preTslFound = true;
			}
			else {
				if(item.isValidSignature())
					return false;
			}
		}
		return preTslFound;
	}
	
	/**
	 * An item's current status is used when it started on or before the date. If it started later,
	 * its history is searched for an entry already started by then. The entry is trusted as soon
	 * as one such status lies outside the UNTRUSTED and REMOVED groups.
	 */
	private boolean isEntryTrusted(List<ServiceDbItem> serviceItemList, Date validationDateTime) {
		if(serviceItemList.isEmpty())
			return false;
		
		for(ServiceDbItem item: serviceItemList) {
			
			if(item instanceof X509ServiceDbItem)	// Per ora vediamo solo quelli non X509.
				continue;
			
			if(item.getStatusStartingTime() != null && item.getStatusStartingTime().after(validationDateTime)){
				for(ServiceDbItem hItem: item.getHistory()){
					if(hItem.getStatusStartingTime() != null && hItem.getStatusStartingTime().after(validationDateTime)){
						continue;
					}											
					if(TSLStatus.isStatusIn(TSLStatus.StatusGroup.UNTRUSTED, hItem.getServiceStatus()) ||
							TSLStatus.isStatusIn(TSLStatus.StatusGroup.REMOVED, hItem.getServiceStatus())){
						continue;
					}						
					return true;
				}				
			}
			else if(!TSLStatus.isStatusIn(TSLStatus.StatusGroup.UNTRUSTED, item.getServiceStatus()) &&
					!TSLStatus.isStatusIn(TSLStatus.StatusGroup.REMOVED, item.getServiceStatus())){
				return true;
			}
		}
		return false;
	}
	public ChainEntry getStartEntry(){
		return startEntry;
	}


	@Override
	public Iterator<ChainEntry> iterator() {
		// The first next returns startEntry and each later call follows parent. hasNext becomes
		// false once current has no parent, or at once when startEntry is null.
		return new Iterator<ChainEntry>() {
			ChainEntry current = null;
			
			@Override
			public boolean hasNext() {
				if(current != null){
					if(current.parent != null)
						return true;
					else
						return false;
				}
				else {
					if(startEntry != null)
						return true;
				}
				return false;
			}

			@Override
			public ChainEntry next() {
				if(current != null){
					current = current.parent;
					return current;
				}
				else if(startEntry != null)
					current = startEntry;
				
				return current;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Remove from CertChain is forbidden");
			}

		};
	}
}
