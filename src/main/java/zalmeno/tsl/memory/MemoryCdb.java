package zalmeno.tsl.memory;

import zalmeno.tsl.AtrDbItem;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbItemFilter;
import zalmeno.tsl.ServiceDbItem;
import zalmeno.tsl.TSLServiceTypeIdentifiers;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Class represents simple in memory implementation of CbDB
 */
public class MemoryCdb extends CertDb {

	/**
	 * Maps a service id, derived from the certificate subject, to every item imported under it. An
	 * id can hold several items.
	 */
	private final HashMap<String, ArrayList<ServiceDbItem>> items;
	private List<AtrDbItem> blackList;
	private List<AtrDbItem> whiteList;

	public MemoryCdb(NetworkConfig networkConfig) {
		super(networkConfig);
		items = new HashMap<String, ArrayList<ServiceDbItem>>();
		blackList = new ArrayList<AtrDbItem>();
		whiteList = new ArrayList<AtrDbItem>();
	}

	@Override
	protected List<ServiceDbItem> getServiceItems(String serviceKey) {
		throwExceptionIfClosed();

		// Returns null, not an empty list, for an unknown key.
		if (items.get(serviceKey) == null) {
			return null;
		}

		return items.get(serviceKey);
	}

	@Override
	public void importService(ServiceDbItem service) throws CapiException {
		throwExceptionIfClosed();
		// add items if service kay doesn't not exist
		final String key = calculateServiceIdFromSubject(service.getCert(),service.getCert().getSubjectDN());

		if (items.get(key) == null)
			items.put(key, new ArrayList<ServiceDbItem>());

		// clean signature and add to list
		service.setValidSignature(false);
		// Every imported item starts with an invalid signature, whatever flag it arrived with.
		items.get(key).add(service);
	}

	@Override
	public int getServiceCount() {

		int cnt = 0;
		// foreach items
		for (String key : items.keySet())

			cnt += items.get(key).size();

		return cnt;

	}

	@Override
	public List<ServiceDbItem> queryServiceItems(CertDbItemFilter filter) {

		List<ServiceDbItem> fil = new LinkedList<ServiceDbItem>();

		// A serviceId filter searches only that key; an unknown id gives an empty list.
		if (filter != null && filter.serviceId != null) {
			return filterList(items.get(filter.serviceId), filter);
		} else {

			for (String key : items.keySet())

				fil.addAll(filterList(items.get(key), filter));
		}

		return fil;
	}

	@Override
	public List<ServiceDbItem> queryServiceItems(Certificate certificate) {
		// Search for matching key from TSP name fiend
		return getServiceItems(calculateServiceIdFromSubject(certificate, certificate.getSubjectDN()));
	}

	@Override
	public List<AtrDbItem> getAtrWhiteList() {
		if (whiteList == null)
			return new ArrayList<AtrDbItem>();

		return whiteList;
	}

	@Override
	public void removeServiceItem(Certificate certificate) throws CapiException {
		throwExceptionIfClosed();
		final String key = calculateServiceIdFromSubject(certificate, certificate.getSubjectDN());
		// Removes every item stored under the certificate's key, not just one.
		items.remove(key);
	}

	@Override
	public boolean isAtrInWhitelist(String atr) {

		// All ATR lookups compare without regard to case, and getAtr must not return null.
		for (AtrDbItem item : whiteList) {

			if (item.getAtr().equalsIgnoreCase(atr))
				return true;

		}

		return false;
	}

	@Override
	public void replaceAtrWhitelist(List<String> list) {
		// The lists are replaced rather than changed in place, so a list returned earlier by the
		// getter is no longer kept up to date.
		whiteList = replaceAtrList(list);
	}

	@Override
	public List<AtrDbItem> getAtrBlackList() {

		if (blackList == null)
			return new ArrayList<AtrDbItem>();

		return blackList;
	}

	@Override
	public void addAtrToWhiteList(String atr) {
		addAtrToList(whiteList, atr);
	}

	@Override
	public void removeAtrWhitelist(String atr) {

		final AtrDbItem whiteListAtrItem = getWhiteListAtrItem(atr);

		removeAtr(whiteList, whiteListAtrItem);

	}

	@Override
	public boolean isAtrInBlacklist(String atr) {

		for (AtrDbItem item : blackList) {

			if (item.getAtr().equalsIgnoreCase(atr))
				return true;

		}

		return false;
	}

	@Override
	public AtrDbItem getWhiteListAtrItem(String atr) {

		for (AtrDbItem item : whiteList) {

			if (item.getAtr().equalsIgnoreCase(atr)) {

				return item;

			}

		}

		return null;
	}

	@Override
	public AtrDbItem getBlackListAtrItem(String atr) {

		for (AtrDbItem item : blackList) {

			if (item.getAtr().equalsIgnoreCase(atr)) {

				return item;

			}

		}

		return null;
	}

	@Override
	public void replaceAtrBlacklist(List<String> list) {

		blackList = replaceAtrList(list);
	}

	private List<AtrDbItem> replaceAtrList(List<String> list) {

		List<AtrDbItem> newList = new ArrayList<AtrDbItem>();
		AtrDbItem item = null;
		// A null list throws NullPointerException. Duplicates in the input are kept.
		for (String atr : list) {
			item = new AtrDbItem();
			item.setAtr(atr);
			newList.add(item);
		}

		return newList;
	}

	@Override
	public void addAtrToBlackList(String atr) {
		this.addAtrToList(blackList, atr);
	}

	private void addAtrToList(List<AtrDbItem> list, String atr) {

		// Adding an ATR that is already present in any case does nothing.
		for (AtrDbItem a : list) {

			if (a.getAtr().equalsIgnoreCase(atr))
				return;

		}

		AtrDbItem at = new AtrDbItem();
		at.setAtr(atr);
		list.add(at);
	}

	@Override
	public void removeAtrBlacklist(String atr) {

		final AtrDbItem blackListAtrItem = getBlackListAtrItem(atr);
		removeAtr(blackList, blackListAtrItem);

	}

	private void removeAtr(List<AtrDbItem> list, AtrDbItem item) {

		if (item != null)
			list.remove(item);

	}

	/**
	 * Filters service database items according to the given filter.
	 *
	 * @param list   List of {@link ServiceDbItem} objects to be filtered.
	 * @param filter Instance of {@link CertDbItemFilter} used for filtering.
	 *
	 * @return List of filtered {@link ServiceDbItem} objects matching the given
	 *         filter.
	 */
	private List<ServiceDbItem> filterList(List<ServiceDbItem> list, CertDbItemFilter filter) {

		List<ServiceDbItem> filtered = new LinkedList<ServiceDbItem>();

		if (list == null)
			return filtered;

		// A null filter returns the stored list itself, not a copy, so callers can change the
		// database through it.
		if (filter == null)
			return list;

		// An item is kept unless it fails a check. The checks are: a valid signature is required
		// but missing, the certificate type differs, or the service type differs from the one
		// parsed from the URI, or the certificate name lacks the filter's common name.
		for (ServiceDbItem item : list) {

			// copy if ok
			if (!((filter.validSignature && item.isValidSignature() == false)
					|| (filter.certType != null && item.getCert().getCertificateType() != filter.certType)
					|| (filter.uriType != null && item.getServiceType() != TSLServiceTypeIdentifiers.fromUri(filter.uriType))
					|| (filter.commonName != null
							&& !item.getCert().getName().toLowerCase().contains(filter.commonName.toLowerCase()))))
				filtered.add(item);
		}

		return filtered;
	}

	@Override
	public void close() {
		// clear cache
		items.clear();
		// The close flag makes throwExceptionIfClosed reject later lookups, imports and removals.
		// The count and query methods do not check it, so after close they see an empty map.
		close = true;
	}

}
