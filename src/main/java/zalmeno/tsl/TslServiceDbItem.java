/*
 * Builds a database item from one parsed trust-service entry by copying its status string, type
 * URI, status start time and extensions, and taking the first X.509 certificate found among its
 * digital identities. Each service-history instance becomes a child item whose parent is this
 * item, so a history entry without its own certificate reuses the current one. After the fields
 * are set, the whole entry is serialized to UTF-8 JSON with the shared Jackson mapper and kept as
 * raw bytes. The service type is resolved from the stored URI each time it is read.
 */
package zalmeno.tsl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmeno.tsl.v5.DigitalIdentityListType;
import zalmeno.tsl.v5.DigitalIdentityType;
import zalmeno.tsl.v5.ExtensionsListType;
import zalmeno.tsl.v5.ServiceHistoryInstanceType;
import zalmeno.tsl.v5.TSPServiceType;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * Representation of service from Trust Service Status List document.
 * </p>
 */
public class TslServiceDbItem extends ServiceDbItem {
	private final static ObjectMapper OBJECT_MAPPER;
	private final List<ServiceDbItem> history = new ArrayList<ServiceDbItem>();
	private Certificate cert;
	private ExtensionsListType extensions;
	private Date statusStartingTime;
	private TslServiceDbItem parent;
	private String serviceType; // String value from TS specification - english names are not used
	private String serviceStatus; // String value from TS specification - english names are not used
	private boolean validSignature;
	private byte[] rawData;

	static {
		OBJECT_MAPPER = new ObjectMapper();
		OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// Turning this off lets JSON read back with this mapper ignore properties that the target
		// type does not declare.
		OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	}

	public TslServiceDbItem(TSPServiceType type) throws CapiException {
		this(type, false);
	}

	public TslServiceDbItem(TSPServiceType type, boolean validSignature) throws CapiException {
		initCert(type.getServiceInformation().getServiceDigitalIdentity());
		this.extensions = type.getServiceInformation().getServiceInformationExtensions();
		// The calendar value from the parsed entry is converted to a plain Date through a
		// GregorianCalendar.
		this.statusStartingTime = type.getServiceInformation().getStatusStartingTime().toGregorianCalendar().getTime();
		this.serviceType = type.getServiceInformation().getServiceTypeIdentifier();
		this.serviceStatus = type.getServiceInformation().getServiceStatus();

		// Service history is optional: when it is absent, the history list stays empty rather than
		// null.
		if (type.getServiceHistory() != null) {
			for (ServiceHistoryInstanceType t : type.getServiceHistory().getServiceHistoryInstance()) {
				// Children are built before the signature flag is set and keep the default false,
				// so setValidSignature on this item does not reach them.
				history.add(new TslServiceDbItem(t, this));
			}
		}
		this.validSignature = validSignature;
		// Serialization runs last, after parsing has succeeded; any failure is rethrown as a
		// CapiException with code 1003.
		storeRawData(type);
	}

	private void storeRawData(TSPServiceType type) throws CapiException {
		ByteArrayOutputStream stream=null;
		OutputStreamWriter writer = null;

		try {
		stream = new ByteArrayOutputStream();
		writer = new OutputStreamWriter(stream, Charset.forName("UTF-8"));
		OBJECT_MAPPER.writeValue(writer, type);
		stream.flush();
		this.rawData = stream.toByteArray();
		} catch(Exception e){
			throw new CapiException("Unable to import service",1003);
		} finally {
			Util.closeQuietly(writer);
			Util.closeQuietly(stream);
		}
	}

	/**
	 * Builds a history entry: it has no raw data, no history of its own and a false signature
	 * flag.
	 */
	private TslServiceDbItem(ServiceHistoryInstanceType type, TslServiceDbItem parent) throws CapiException {
		// The parent must be assigned before initCert, because that is what makes the certificate
		// fallback possible.
		this.parent = parent;
		initCert(type.getServiceDigitalIdentity());
		this.extensions = type.getServiceInformationExtensions();
		this.statusStartingTime = type.getStatusStartingTime().toGregorianCalendar().getTime();
		this.serviceType = type.getServiceTypeIdentifier();
		this.serviceStatus = type.getServiceStatus();
	}

	/**
	 * The first identity carrying an X.509 certificate wins. If none has one, the parent's
	 * certificate is used; a top-level item has no parent and throws code 1003.
	 */
	private void initCert(DigitalIdentityListType digitalId) throws CapiException {
		for (DigitalIdentityType id : digitalId.getDigitalId()) {
			if (id.getX509Certificate() != null) {
				this.cert = new Certificate(id.getX509Certificate(), false);
				return;
			}
		}
		if (this.cert == null && parent != null) {
			this.cert = parent.getCert();
			return;
		}
		throw new CapiException("Error Certificate not found.",1003);
	}

	@Override
	public String getServiceStatus() {
		return this.serviceStatus;
	}

	@Override
	public TSLServiceTypeIdentifiers getServiceType() {
		return TSLServiceTypeIdentifiers.fromUri(this.serviceType);
	}

	@Override
	public Date getStatusStartingTime() {
		return this.statusStartingTime;
	}

	@Override
	public Certificate getCert() {
		return this.cert;
	}

	@Override
	public ExtensionsListType getExtensions() {
		return this.extensions;
	}

	@Override
	public List<ServiceDbItem> getHistory() {
		return this.history;
	}

	@Override
	public boolean isValidSignature() {
		return this.validSignature;
	}

	@Override
	public void setValidSignature(boolean inValid) {
		this.validSignature = inValid;
	}

	/**
	 * Returns the stored array itself, and null for history items.
	 */
	public byte[] getRowData() {
		return this.rawData;
	}

	public static ObjectMapper getDefaultObjectMapper() {
		return OBJECT_MAPPER;
	}

}
