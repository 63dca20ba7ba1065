/*
 * Holds one trust service entry from a trusted list: its name, certificates, status and type URIs,
 * an identifier and additional service-information URIs. It also maps that entry to a list of
 * CertDBItem usages. The constructor sets every string except the name to empty and both lists to
 * empty, so the getters return null only if a setter is given null. getEllipsUsagesForService
 * reads only the type and the additional info, so both must be set before it is called.
 */
package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.certdb.CertDBItem;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TSPService
{
	private String                                       name;
	private LinkedList<X509Certificate>                  certificates;
	private LinkedList<String>                           additionalServiceInfo;
	private String                                       status;
	private String                                       type;
	private String                                       tslId;

	public TSPService(String name)
	{
		this.name = name;
		status = "";
		type = "";
		tslId = "";
		certificates = new LinkedList<X509Certificate>();
		additionalServiceInfo = new LinkedList<String>();
	}

	public String getName()
	{
		return name;
	}

	protected void setCertificates(LinkedList<X509Certificate> certificates)
	{
		this.certificates = certificates;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes a caller makes show up in this
	 * service.
	 */
	public LinkedList<X509Certificate> getCertificates()
	{
		return certificates;
	}

	protected void setStatus(String status)
	{
		this.status = status;
	}

	public String getStatus()
	{
		return status;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Returns the stored list itself, not a copy; getEllipsUsagesForService reads this same list.
	 */
	public LinkedList<String> getAdditionalServiceInfo()
	{
		return additionalServiceInfo;
	}

	public void setAdditionalServiceInfo(LinkedList<String> additionalServiceInfo)
	{
		this.additionalServiceInfo = additionalServiceInfo;
	}

	public String getTslId()
	{
		return tslId;
	}

	public void setTslId(String tslId)
	{
		this.tslId = tslId;
	}

	/**
	 * Builds a new list on each call from the type URI, so callers may change it freely. A null
	 * type throws NullPointerException, because Java cannot switch on a null String. Example: a
	 * CA/QC service whose info holds only ForeSeals yields [SEAL_SIGNATURE, FEA_SIGNATURE].
	 */
	public List<CertDBItem.EllipsUsage> getEllipsUsagesForService()
	{
		List<CertDBItem.EllipsUsage> ellipsUsages = new ArrayList<>();
		switch (this.getType()) {
		case "http://uri.etsi.org/TrstSvc/Svctype/CA/QC":
			LinkedList<String> additionalServiceInfo = this.getAdditionalServiceInfo();
			// The order of checks matters: the test for both URIs must come before the single-URI
			// tests. Otherwise an entry with both would match the ForeSignatures test and get
			// QUALIFIED_SIGNATURE_ONLY.
			if (additionalServiceInfo.isEmpty())
				ellipsUsages.add(CertDBItem.EllipsUsage.QUALIFIED_SIGNATURE);

			else if (additionalServiceInfo.contains("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures") && additionalServiceInfo.contains("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals"))
				ellipsUsages.add(CertDBItem.EllipsUsage.QUALIFIED_SIGNATURE);

			else if (additionalServiceInfo.contains("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures"))
				ellipsUsages.add(CertDBItem.EllipsUsage.QUALIFIED_SIGNATURE_ONLY);

			else if (additionalServiceInfo.contains("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals"))
				ellipsUsages.add(CertDBItem.EllipsUsage.SEAL_SIGNATURE);

			else ellipsUsages.add(CertDBItem.EllipsUsage.GENERIC_TRUSTED_ROOT);

			// Added after whichever branch above ran, so every CA/QC service gets exactly two
			// usages.
			ellipsUsages.add(CertDBItem.EllipsUsage.FEA_SIGNATURE);
			break;
		// Both time-stamp service types fall through to the same two usages.
		case "http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST":
		case "http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-QC":
			ellipsUsages.add(CertDBItem.EllipsUsage.QUALIFIED_TIME_STAMP);
			ellipsUsages.add(CertDBItem.EllipsUsage.FEA_SIGNATURE);
			break;
		case "http://uri.etsi.org/TrstSvc/Svctype/IdV":
			ellipsUsages.add(CertDBItem.EllipsUsage.CNS_AUTHENTICATION);
			break;
		// Any other service type yields an empty list.
		default:
		}
		return ellipsUsages;
	}
}
