/*
 * Base type for a trusted-service entry held by a certificate database, exposing its status, type,
 * certificate, extensions and earlier status history. getAdditionServiceInfoUris gathers the URIs
 * of AdditionalServiceInformation extensions from their parsed map form. ChainEntry uses that list
 * to decide whether a QC service is qualified.
 */
package zalmeno.tsl;

import zalmeno.tsl.v5.ExtensionType;
import zalmeno.tsl.v5.ExtensionsListType;

import it.sellatec.ellips.capi.core.Certificate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class ServiceDbItem extends SignableItem {

	public abstract String getServiceStatus();

	public abstract TSLServiceTypeIdentifiers getServiceType();

	public abstract Date getStatusStartingTime();

	public abstract Certificate getCert();

	public abstract ExtensionsListType getExtensions();


	public abstract List<ServiceDbItem> getHistory();

	/**
	 * Always returns a list, empty when there are no extensions, holding one URI per matching
	 * content element in extension order.
	 */
	public List<String> getAdditionServiceInfoUris() {
		List<String> results = new ArrayList<>();
		ExtensionsListType extensionsListType = getExtensions();
		if (extensionsListType == null) {
			return results;
		}

		List<ExtensionType> list = extensionsListType.getExtension();
		if (list != null && !list.isEmpty()) {
			for (ExtensionType extensionType : list) {
				List<Object> contents = extensionType.getContent();
				for (Object content : contents) {
					String ret;
					if ((ret = getAdditionServiceInfoUri(content)) != null) {
						results.add(ret);
					}
				}
			}
		}

		return results;
	}

	/**
	 * Expects a map with a name and a value map, and inside that a uri map holding the string
	 * under value; any other shape yields null.
	 */
	private String getAdditionServiceInfoUri(Object content) {
		if (!(content instanceof HashMap)) {
			return null;
		}

		if (!isAdditionalServiceInformation((String) ((HashMap) content).get("name"))) {
			return null;
		}

		if (!(((HashMap) content).get("value") instanceof HashMap)) {
			return null;
		}

		HashMap<String, Object> value = (HashMap<String, Object>) ((HashMap) content).get("value");
		if (!(value.get("uri") instanceof HashMap)) {
			return null;
		}

		HashMap<String, Object> uri = (HashMap<String, Object>) value.get("uri");
		return (String) uri.get("value");
	}

	private boolean isAdditionalServiceInformation(final String tag) {
		if ("{http://uri.etsi.org/02231/v2#}AdditionalServiceInformation".equals(tag) ||
				"AdditionalServiceInformation".equals(tag)) {
			return true;
		}
		return false;
	}
}
