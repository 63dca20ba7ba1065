/*
 * Keeps certificates in a password-protected signed INI file and builds and checks issuer chains
 * against it. Each certificate is one object, keyed by the Base64 of its subject plus a numeric
 * index. Instances come from getInstance, either freshly opened or cached per file path in a
 * 10-entry map that is also handed to a background refresher thread. verifyChain walks issuers
 * locally, using findObjectKeys, verifyAgainstIssuers and the status-merging helpers;
 * fetchIssuersOnLine and resolveChainOnLine download caIssuer certificates when the local issuers
 * run out. store writes the file, and refresh reloads it when the file's timestamp is newer than
 * the last load or store.
 */
package it.sellatec.ellips.capi.certdb;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.Version;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.http.bc.Base64;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.ini.IniFileException;
import it.sellatec.ellips.capi.util.ini.SignedIniFile;
import it.sellatec.ellips.capi.util.map.LRUMap;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.util.encoders.DecoderException;
import org.slf4j.Logger;

@Deprecated
public class CertDB
{

	private static Logger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Bounded to 10 entries and filled only by getInstance with fixPwd true. The same map object
	 * is passed to CertDBRefresher, and getInstance locks on it while creating an entry.
	 */
	private static LRUMap<String,CertDB> instanceCache = new LRUMap<String,CertDB>(10);

	/**
	 * The refresher thread and its control object are set and cleared together, only inside the
	 * class-synchronized start and stop methods.
	 */
	private static Thread updateThread = null;
	private static CertDBRefresher updateControl = null;


	private String filePath = null;

	private SignedIniFile iniFile = null;

	/**
	 * Raw password bytes used both to load and to store the signed file. changePwd replaces them
	 * and restores the old bytes if the store fails.
	 */
	private byte[] password = null;

	/**
	 * Timestamp of the file as seen at the last creation, load or store. refresh compares it with
	 * the file's current timestamp.
	 */
	private long lastModified = -1;
	
	/**
	 * Lower-cased caIssuer URLs that resolveChainOnLine failed to resolve. Nothing in this class
	 * clears the list, so within one instance a URL that failed once is never downloaded again.
	 */
	private List<String> triedIssuerUrls = new LinkedList<String>();

	/**
	 * Built through blankedString so the source char array is zeroed once the String exists.
	 */
	public static final String CDB_DEFAULT_KEY = blankedString(new char[]{'P','L','A','C','E','H','O','L','D','E','R','_','K','E','Y','_','0','0'});


	// builds the string and blanks the source characters afterwards
	private static String blankedString(char[] chars)
	{
		// The String is created before the finally block runs, so zeroing the array does not
		// change the returned value.
		try {
			return new String(chars);
		}
		finally {
			// Clears exactly 18 positions. An array shorter than 18 makes the finally block throw
			// ArrayIndexOutOfBoundsException, and a longer one keeps its tail.
			for (int i = 0; i < 18; i++) {
				chars[i] = '\0';
			}
		}
	}


	/**
	 * Delegates with the fourth argument false. The constructor body shown does not read that
	 * argument.
	 */
	private CertDB(String stFilePath, String stPwd, boolean cdbInit) throws CertDBException
	{
		this(stFilePath, stPwd, cdbInit, false);
	}


	private CertDB(String stFilePath, String stPwd, boolean cdbInit, boolean useFixPwd) throws CertDBException
	{
		// The password is converted first because the cdbInit branch below already needs it to
		// store a new file. A conversion failure becomes code 80000.
		try {
			password = Util.getBytes(stPwd);
		}
		catch (CapiException e) {
			log.debug(e.getMessage(), e);
			throw new CertDBException(e.getMessage(), 80000);
		}
		filePath = stFilePath;
		try {
			// With cdbInit set, an existing file is left untouched. A missing file is written as
			// an empty signed INI whose header is built from the format "100" and the library
			// version.
			if (cdbInit) {
				File f = new File(stFilePath);
				if (f.exists()) {
					log.debug("cdb already present ...");
				}
				else {
					log.debug("creating new cdb ...");
					iniFile = new SignedIniFile(String.format(Constants.CERT_DB_HEADER, "100", Version.getVersion()));
					iniFile.store(stFilePath, password);
					log.debug("new cdb was created");
					lastModified = new File(filePath).lastModified();
				}
			}
			// When the file was just created, iniFile is already set, so loadIniFile does nothing
			// and the empty in-memory file is used as is.
			loadIniFile();
		}
		catch (IniFileException e) {
			throw CertDBException.fromIniFileException(e);
		}
		catch (UnrecoverableKeyException e) {
			throw new CertDBException("Wrong password or altered", 80001);
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException, its superclass, or 80004
			// would never be reported. Other I/O, library and unexpected errors all map to 80005.
			throw new CertDBException("File not found", 80004);
		}
		catch (IOException e) {
			throw new CertDBException("I/O error", 80005);
		}
		catch (CapiException e) {
			throw new CertDBException(e.getMessage(), 80005);
		}
		catch (Exception e) {
			throw new CertDBException(e.getMessage(), 80005);
		}
	}


	/**
	 * Calling this again while a refresher is running does nothing. The thread is a daemon, so it
	 * does not keep the JVM alive.
	 */
	synchronized public static void startUpdateControl()
	{
		if (updateControl == null) {
			updateControl = new CertDBRefresher(instanceCache);
			updateThread = new Thread(updateControl);
			updateThread.setDaemon(true);
			updateThread.start();
		}
	}


	synchronized public static void stopUpdateControl() throws InterruptedException
	{
		if (updateControl != null) {
			updateControl.stop();
			// join waits until the refresher's run method returns. The class lock is held
			// throughout, so startUpdateControl blocks until the old thread has ended, and
			// clearing the fields lets the next start launch a new one.
			updateThread.join();
			updateControl = null;
			updateThread = null;
		}
	}


	public static CertDB getInstance(String stFilePath, String stPwd, boolean cdbInit, boolean fixPwd) throws CertDBException
	{
		// Without fixPwd, every call opens a new, uncached instance.
		if (!fixPwd) {
			return new CertDB(stFilePath, stPwd, cdbInit);
		}
		CertDB certDB;
		// The first lookup takes no lock. The lookup is repeated under the cache lock so that two
		// threads racing on the same path do not both construct an instance. A cached instance
		// keeps the password and cdbInit it was first opened with; on later calls stPwd and
		// cdbInit are ignored.
		certDB = instanceCache.get(stFilePath);
		if (certDB != null) {
			return certDB;
		}
		synchronized (instanceCache) {
			certDB = instanceCache.get(stFilePath);
			if (certDB != null) {
				return certDB;
			}
			certDB = new CertDB(stFilePath, stPwd, cdbInit);
			instanceCache.put(stFilePath, certDB);
		}
		return certDB;
	}


	/**
	 * Lazy accessor. Load failures are only logged and the field is returned as it stands, so
	 * callers can receive null when the file cannot be read.
	 */
	private SignedIniFile getIniFile()
	{
		if (iniFile != null) {
			return iniFile;
		}
		try {
			loadIniFile();
		}
		catch (IOException e) {
			log.error(e.getMessage());
		}
		catch (UnrecoverableKeyException e) {
			log.error(e.getMessage());
		}
		catch (IniFileException e) {
			log.error(e.getMessage());
		}
		catch (CapiException e) {
			log.error(e.getMessage());
		}
		catch (Exception e) {
			log.error(e.getMessage());
		}
		return iniFile;
	}


	/**
	 * Synchronized on the instance and loads only while iniFile is null. refresh sets the field to
	 * null first to force a reload. lastModified is taken right after the load so that refresh can
	 * detect later changes.
	 */
	private synchronized void loadIniFile()
			throws IOException, UnrecoverableKeyException, IniFileException, CapiException, UnsupportedEncodingException, java.lang.InstantiationException,
			java.lang.InstantiationException, java.lang.IllegalAccessException
	{
		if (iniFile == null) {
			iniFile = new SignedIniFile(filePath, password, CertDBItem.class);
			lastModified = new File(filePath).lastModified();
		}
	}


	/**
	 * Items already owned by another CertDB are rejected, as are items of type 0 or 8.
	 */
	public void add(CertDBItem item) throws CertDBException
	{
		if (item.getParent() != null && item.getParent() != this) {
			throw new CertDBException("Cannot add Item, already in another DB", 80010);
		}
		if (item.getType() == 0) {
			throw new CertDBException("Cannot add item, type is UNKNOWN", 80012);
		}
		if (item.getType() == 8) {
			throw new CertDBException("Cannot add item, type is SUSPECT", 80008);
		}
		synchronized (iniFile) {
			String cert = item.getIniPropertyStringValue("cert");
			// Duplicates are detected by exact equality of the stored "cert" property string, not
			// by parsing the certificates.
			if (getIniFile().containsProperty("cert", cert)) {
				throw new CertDBException("Certificate already present", 80011);
			}
			// Takes the lowest free index for the subject. For example, if keys "<b64>-0" and
			// "<b64>-1" exist, the loop stops at i = 2. This keeps a subject's keys contiguous
			// from 0, which findObjectKeys depends on.
			int i = 0;
			String skey = buildObjectName(item, i);
			while (getIniFile().containsObject(skey)) {
				i++;
				skey = buildObjectName(item, i);
			}
			// The ID and parent are set before the object is stored, so later update and delete
			// calls on this item find it under the same key.
			item.setId(skey);
			item.setParent(this);
			getIniFile().setObject(skey, item);
		}
	}


	/**
	 * The object name depends only on the subject and the index, never on the certificate content,
	 * so different certificates with one subject share a key prefix.
	 */
	static String buildObjectName(CertDBItem item, int i)
	{
		return buildSubjectKey(item.getSubject(), i);
	}


	/**
	 * UTF-8 is a charset every JVM must support, so the catch branch, which would return null, is
	 * not reached in practice.
	 */
	private static String buildSubjectKey(String stSubject, int n)
	{
		String skey = null;
		try {
			skey = new String(Base64.encode(stSubject.getBytes("UTF-8"))) + "-" + n;
		}
		catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
		}
		return skey;
	}


	/**
	 * Removes by the item's ID without checking that the item belongs to this DB.
	 */
	public void delete(CertDBItem item) throws CertDBException
	{
		synchronized (iniFile) {
			boolean isInt = true;
			try {
				Integer.parseInt(item.getID());
			}
			catch (NumberFormatException nfe) {
				isInt = false;
			}
			// IDs that parse as an int are normalised through Integer, so "007" is removed as "7".
			// Subject keys such as "<b64>-0" fail to parse and are removed verbatim.
			if (isInt) {
				getIniFile().removeObject((new Integer(item.getID())).toString());
			}
			else {
				getIniFile().removeObject(item.getID());
			}
		}
	}


	/**
	 * Returns false when the certificate is not present by content, or when parsing it throws
	 * CapiException.
	 */
	public boolean update(CertDBItem item) throws CertDBException
	{
		try {
			synchronized (iniFile) {
				if (contains(item.getCert(false)) == null) {
					return false;
				}
				// The item is written back under its existing ID, so it must already carry one
				// from add or loadItem.
				getIniFile().setObject(item.getID(), item);
			}
			return true;
		}
		catch (CapiException e) {
			return false;
		}
	}


	/**
	 * Passing 127 as the usage disables usage filtering in the two-argument list.
	 */
	public CertDBItem[] list(int type) throws CertDBException
	{
		return list(type, 127);
	}


	/**
	 * Reads every object key and filters. Usage must share a bit with the item's usage unless it
	 * is 127. Type is matched as a bitmask: list(6) keeps items of types 2 and 4, while list(7)
	 * also keeps type 1. An item with usage 4 is skipped when usage 3 is asked for, because 3 & 4
	 * is 0.
	 */
	public CertDBItem[] list(int type, int usage) throws CertDBException
	{
		log.debug("getting object list ... ");
		String[] keys = getIniFile().getObjectList2();
		log.debug("selecting items list ... ");
		Vector<CertDBItem> vlist = new Vector<CertDBItem>();
		// Each item goes through loadItem, so it comes back with this DB as parent and its key as
		// ID.
		for (int i = 0; i < keys.length; i++) {
			CertDBItem it = loadItem(keys[i]);
			// 127 selects every usage
			if (usage != 127 && (usage & it.getUsage()) == 0) {
				log.debug("list: skipped usage for " + it.getName());
			}
			else if ((type & it.getType()) > 0) {
				vlist.addElement(it);
			}
		}
		log.debug("returning items list ... ");
		// The Vector is copied into an array of exactly the selected size; an empty DB gives an
		// empty array.
		CertDBItem[] items = new CertDBItem[vlist.size()];
		for (int i = 0; i < vlist.size(); i++) {
			items[i] = vlist.elementAt(i);
		}
		return items;
	}


	public int getSize()
	{
		return getIniFile().size();
	}


	/**
	 * Public entry that appends to the caller's list. fetchIssuersOnLine also calls it recursively
	 * for each downloaded issuer.
	 */
	public void onLineVerify(NetworkConfig net, byte[] signingCert, java.util.List<CertDBItem> list) throws CapiException
	{
		fetchIssuersOnLine(net, signingCert, list);
	}


	/**
	 * The certificate is re-encoded to DER before chain building. An encoding failure becomes
	 * CapiException 30005.
	 */
	public CertDBItem[] onLineVerify(NetworkConfig net, CertDBItem signingCert) throws CapiException
	{
		byte[] b;
		try {
			b = signingCert.getCertificate().getInternalCert().getEncoded();
		}
		catch (CertificateEncodingException e) {
			log.error(e.getMessage(), e);
			throw new CapiException("Invalid certificate", 30005, e);
		}
		return buildOnLineChain(net, b);
	}

	public CertDBItem[] onLineVerify(NetworkConfig net, byte[] b) throws CapiException
	{
		return buildOnLineChain(net, b);
	}


	/**
	 * Takes both the signer certificate and the network configuration from the validation
	 * parameters.
	 */
	public CertDBItem[] onLineVerify(ValidationContextParameters params) throws CapiException
	{
		byte[] b;
		try {
			b = params.getSignerCertificate().getCert().getInternalCert().getEncoded();
		}
		catch (CertificateEncodingException e) {
			log.error(e.getMessage(), e);
			throw new CapiException("Invalid certificate", 30005, e);
		}
		return buildOnLineChain(params.getConfig().getNetConfiguration(), b);
	}


	/**
	 * The returned array holds the issuers verifyChain found locally, followed by any issuers
	 * downloaded afterwards, in the order they were appended.
	 */
	private CertDBItem[] buildOnLineChain(NetworkConfig net, byte[] b) throws CapiException
	{
		List<CertDBItem> list = new ArrayList<CertDBItem>();
		fetchIssuersOnLine(net, b, list);
		return list.toArray(new CertDBItem[list.size()]);
	}


	/**
	 * First tries a purely local chain. verifyChain appends each local issuer it finds to list,
	 * even when a later step fails.
	 */
	private void fetchIssuersOnLine(NetworkConfig net, byte[] b, java.util.List<CertDBItem> list) throws CapiException
	{
		try {
			// The three Certificate parses are only done when debug logging is on.
			if (log.isDebugEnabled()) {
				log.debug("verify chain element: " + new Certificate(b).getName() + ", " + new Certificate(b).getOcspUrl() + ", " + Arrays.toString(new Certificate(b).getCdpURLs()));
			}
			verifyChain(b, null, list);
		}
		catch (CapiException e) {
			// continue from the last issuer downloaded so far
			Certificate cert;
			if (!list.isEmpty())
				cert = new Certificate(list.get(list.size() - 1).getCert(true));
			else
				cert = new Certificate(b);
			// Going online is impossible without a caIssuer URL, and a self-issued certificate,
			// whose issuer DN equals its subject DN, has no issuer to fetch. In both cases the
			// original chain error is rethrown.
			if (Util.isNullOrEmpty(cert.getCaIssuer())) {
				throw e;
			}
			if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
				throw e;
			}
			// Any download outcome other than status "OK" with non-null data rethrows the original
			// chain error, not a network error.
			UrlClient uc = new UrlClient(net, log);
			UrlReturn ur = uc.downloadUrl(cert.getCaIssuer(), null, null);
			if ((ur == null) || (ur.getStatus() == null) || (!ur.getStatus().equals("OK")) || (ur.getData() == null)) {
				throw e;
			}
			else {
				// canImport throws if the downloaded certificate is already in the DB, and it
				// checks the issuer's own issuer if that one is present.
				CertDBItem ii = canImport(ur.getData());
				try {
					// The current certificate must verify with the downloaded one's key; otherwise
					// the original error is rethrown and the downloaded item is dropped.
					cert.verify(ii.getCert(true));
				}
				catch (Exception ex0) {
					log.debug(ex0.getMessage(), ex0);
					throw e;
				}
				// Source 4 marks the item as downloaded online.
				ii.setSource(4);
				list.add(ii);
				byte[] bb;
				try {
					bb = ii.getCertificate().getInternalCert().getEncoded();
				}
				catch (CertificateEncodingException ex1) {
					log.error(ex1.getMessage(), ex1);
					throw new CapiException("Invalid certificate", 30005, ex1);
				}
				// Recursion runs before add. If any higher level fails, the exception propagates
				// and this level's issuer is never stored; if the whole chain resolves, items are
				// added from the top down as the recursion unwinds.
				onLineVerify(net, bb, list);
				add(ii);
			}
		}
	}


	/**
	 * Returns true only when the walk reaches a self-issued certificate. Downloaded issuers are
	 * appended to list in order but never added to the DB, and list keeps the partial chain on
	 * failure.
	 */
	public boolean resolveChainOnLine(NetworkConfig net, byte[] b, LinkedList<CertDBItem> list) throws CapiException
	{
		boolean ret = false;
		String caIssuer = "";
		try {
			Certificate cert = new Certificate(b);
			// Detail reason 0 is the success marker: the catch below turns it into true. Reasons 1
			// and 2 are failures.
			if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
				throw new CapiException("this is self-signed certificate", 30005, 0);
			}
			caIssuer = cert.getCaIssuer();
			if (Util.isNullOrEmpty(caIssuer)) {
				throw new CapiException("current certificate has not caIssuer information: incomplete chain", 30005, 1);
			}
			// Tried URLs are compared in lower case, while the download below uses the URL as
			// written in the certificate.
			caIssuer = caIssuer.toLowerCase();
			// A URL already recorded as failed returns false at once and is not recorded again.
			if (this.triedIssuerUrls.contains(caIssuer))
				return false;
			byte[] rBis = null;
			UrlClient uc = new UrlClient(net, log);
			// Every error during download or PEM/Base64 decoding is swallowed here. It shows up
			// only as a null rBis, which becomes detail reason 2.
			try {
				UrlReturn ur = uc.downloadUrl(cert.getCaIssuer(), null, null);
				if ((ur == null) || (ur.getStatus() == null) || (!ur.getStatus().equals("OK")) || (ur.getData() == null) || (ur.getData().length == 0)) {
					throw new CapiException("unable to download the caIssuer certificate", 30005, 1);
				}
				rBis = Util.getBytesFromPemOrBase64(ur.getData());
			}
			catch (Exception e) {}
			if (rBis == null) {
				throw new CapiException("unable to download the caIssuer certificate", 30005, 2);
			}
			CertDBItem item = canImport(rBis);
			cert.verify(item.getCert(true));
			// Loop detection compares the DER bytes of the new issuer with every certificate
			// already in list, and stops if a certificate would repeat.
			for (int i = 0; i < list.size(); i++) {
				byte[] b1 = list.get(i).getCert(true);
				byte[] b2 = item.getCert(true);
				if (Arrays.equals(b1, b2)) {
					throw new CapiException("caIssuer certificate is not as expected: chain loop!", 30005, 1);
				}
			}
			list.add(item);
			// The result of the deeper call becomes this level's result.
			ret = resolveChainOnLine(net, item.getCert(true), list);
		}
		catch (CapiException e) {
			// CertDBException failures, such as an issuer already being in the DB or failing
			// verification, are not logged at info level.
			if (e.getDetailReason() == 0) {
				ret = true;
			}
			else if (!(e instanceof CertDBException)) {
				log.info(e.getMessage() + " -> " + caIssuer);
			}
		}
		catch (DecoderException e) {
			log.info("unable to decode caIssuer certificate " + caIssuer);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// remember the failed url so that it is not downloaded again
		if (!ret && !this.triedIssuerUrls.contains(caIssuer))
			this.triedIssuerUrls.add(caIssuer);
		// On failure every level records its own URL. For leaf -> A -> B, where B's download
		// fails, both B's URL and A's URL end up in triedIssuerUrls.
		return ret;
	}


	/**
	 * Verifies without collecting issuers. The leaf is also looked up by content, so a leaf stored
	 * with trust 2 verifies without a chain.
	 */
	public CertDBItem[] verify(byte[] cert) throws CertDBException, CapiException
	{
		log.debug("verifying cert byte[]");
		return verifyChain(cert, null, null);
	}


	public CertDBItem[] verify(CertDBItem cert) throws CertDBException, CapiException
	{
		log.debug("verifying cert DBItem");
		return verifyChain(null, cert, null);
	}


	/**
	 * Any exception while comparing the old password is reported as the same 80002 as a mismatch.
	 */
	public void changePwd(String oldStPwd, String newStPwd) throws CertDBException
	{
		try {
			if (!Util.equalsBlock(Util.getBytes(oldStPwd), this.password)) {
				throw new CertDBException("Wrong password", 80002);
			}
		}
		catch (Exception e) {
			log.debug(e.getMessage(), e);
			throw new CertDBException("Wrong password", 80002);
		}
		try {
			password = Util.getBytes(newStPwd);
		}
		catch (CapiException e) {
			log.debug(e.getMessage(), e);
			throw new CertDBException(e.getMessage(), 80000);
		}
		log.debug("changing pwd to DB...");
		// The new password is in place before store, because storeTo signs with the field.
		try {
			store();
			log.debug("changed  pwd to DB...");
		}
		catch (CertDBException e) {
			log.debug(e.getMessage(), e);
			// When the store fails, the old password is restored so that the in-memory password
			// still matches the file on disk.
			try {
				password = Util.getBytes(oldStPwd);
			}
			catch (CapiException ex) {
				log.debug(ex.getMessage(), ex);
				throw new CertDBException(ex.getMessage(), 80000);
			}
			throw e;
		}
	}


	/**
	 * Defaults: no usages and source 2.
	 */
	public CertDBItem canImport(byte[] cert) throws CapiException, CertDBException
	{
		return canImport(cert, null);
	}


	public CertDBItem canImport(byte[] cert, java.util.List<CertDBItem.EllipsUsage> ellipsUsages) throws CapiException, CertDBException
	{
		return canImport(cert, ellipsUsages, 2);
	}


	/**
	 * Builds an item but does not add it; the caller must call add. Certificates already present
	 * by content are rejected with 80011.
	 */
	public CertDBItem canImport(byte[] cert, java.util.List<CertDBItem.EllipsUsage> ellipsUsages, int source) throws CapiException, CertDBException
	{
		Certificate x509 = new Certificate(cert);
		synchronized (iniFile) {
			CertDBItem u;
			if ((u = contains(cert)) != null) {
				throw new CertDBException("Cannot import item, already in DB", 80011);
			}
			CertDBItem item = new CertDBItem(null, cert, ellipsUsages);
			item.setSource(source);
			// Types 1 and 2 may need an issuer check. Type 4 is accepted with no check, type 8 is
			// rejected with 80008, and any other type, including 0, is rejected with 80012.
			switch (item.getType()) {
				case 1:
				case 2:
				{
					List<String> v = null;
					// The check runs only when the DB holds at least one certificate whose subject
					// matches this certificate's issuer. With no such issuer stored, the
					// certificate is accepted unchecked, and source 1 always skips the check.
					if (!(v = findObjectKeys(CertDBUtils.getIssuerFromCert(x509))).isEmpty()) {
						if (source != 1) { 
							try {
								// the certificate must be verified by one of its issuers already in the DB
								this.verifyAgainstIssuers(v, x509, null);
							}
							catch (CertDBException e) {
								log.debug(e.getMessage(), e);
								throw e;
							}
						}
					}
					return item;
				}
				case 4:
					return item;
				case 8:
					throw new CertDBException("Cannot import a certificate altered", 80008);
				default:
					throw new CertDBException("Cannot import unknown certificate", 80012);
			}
		}
	}


	/**
	 * Rewrites this DB's own file with newFile false; the overloads that take a target pass true.
	 */
	public void store() throws CertDBException
	{
		storeTo(filePath, false);
	}


	public void store(String fileName) throws CertDBException
	{
		storeTo(fileName, true);
	}


	public void store(File f) throws CertDBException
	{
		storeTo(f.getAbsolutePath(), true);
	}


	private void storeTo(String stFilePath, boolean newFile) throws CertDBException
	{
		try {
			// The header is rewritten with the current library version before every write, so
			// getVersion and the format getters reflect the last writer.
			getIniFile().setLoadTkId(String.format(Constants.CERT_DB_HEADER, "100", Version.getVersion()).getBytes());
			getIniFile().store(stFilePath, password, newFile);
		}
		catch (IniFileException e) {
			throw CertDBException.fromIniFileException(e);
		}
		catch (UnrecoverableKeyException e) {
			throw new CertDBException("Wrong password or altered", 80001);
		}
		catch (IOException e) {
			// I/O errors on store map to 80006, whereas loading maps them to 80005.
			throw new CertDBException("I/O error", 80006);
		}
		// The timestamp is always read from this instance's own filePath, also when the data was
		// written to another file.
		lastModified = new File(filePath).lastModified();
	}


	/**
	 * Matches by parsed Certificate equality among the objects stored under the certificate's
	 * subject key. Returns null when none match.
	 */
	public CertDBItem contains(byte[] cert) throws CapiException
	{
		Certificate x509 = new Certificate(cert);
		List<String> v;
		if ((v = findObjectKeys(CertDBUtils.getSubjectFromCert(x509))).size() == 0) {
			return null;
		}
		for (int i = 0; i < v.size(); i++) {
			try {
				// Reads the field directly; findObjectKeys has already loaded it through
				// getIniFile. Entries whose stored certificate fails to parse are logged and
				// skipped.
				String s = iniFile.getProperty(v.get(i), "cert");
				Certificate xx = new Certificate(Util.getBytes(s));
				if (xx.equals(x509)) {
					return loadItem(v.get(i));
				}
			}
			catch (Exception e) {
				log.debug(e.getMessage(), e);
			}
		}
		return null;
	}


	/**
	 * Probes subject-0, subject-1 and so on, and stops at the first missing index. Only keys
	 * contiguous from 0 are found, which add preserves by taking the lowest free index.
	 */
	private List<String> findObjectKeys(String stSubject)
	{
		List<String> v = new LinkedList<String>();
		int i = 0;
		String s = buildSubjectKey(stSubject, i);
		while (getIniFile().getObject(s) != null) {
			v.add(s);
			i++;
			s = buildSubjectKey(stSubject, i);
		}
		return v;
	}


	/**
	 * The parent and ID are set on the object as returned by the INI file, so callers receive it
	 * already tied to this DB and key.
	 */
	private CertDBItem loadItem(String skey)
	{
		CertDBItem item = (CertDBItem) getIniFile().getObject(skey);
		item.setParent(this);
		item.setId(skey);
		return item;
	}


	/**
	 * Works from the given bytes or item, following issuers upward until one is trusted or
	 * untrusted, an issuer is missing or fails, a self-signed issuer is reached, or the loop limit
	 * is hit. The starting certificate is never put in the returned array; its status goes to
	 * locStatus, while each issuer's status goes to vstatus at its depth.
	 */
	private CertDBItem[] verifyChain(byte[] cert, CertDBItem xItem, List<CertDBItem> list) throws CertDBException, CapiException
	{
		int localDepth = -1;
		CertDBItem searchingIssuer = null;
		boolean iamLoop = true;
		boolean inited = false;
		// The pre-decrement allows at most 19 passes. Running out throws 80000 after the loop.
		int count = 20;
		int locStatus = 82112;
		Vector<CertDBItem> vitems = new Vector<CertDBItem>();
		Vector<String> vstatus = new Vector<String>();
		Certificate x509 = null;
		CertDBItem x509item = null;
		if (xItem == null) {
			x509 = new Certificate(cert);
			x509item = contains(cert);
		}
		else {
			x509 = xItem.getCertificate();
			x509item = xItem;
		}
		while (iamLoop && --count > 0) {
			// Once inited, x509item is the issuer found in the previous pass, and it is added at
			// depth localDepth, which starts at 0.
			if (inited) {
				vitems.addElement(x509item);
				localDepth++;
				if (x509.hasUnsupportedCriticalExtension()) {
					recordStatus(localDepth, 82113, vstatus);
				}
				// A negative pathLen means no limit. An issuer at depth 1, with one intermediate
				// below it, fails when its pathLen is 0, while an issuer at depth 0 passes.
				int pathLen = x509.getBasicConstraintsPathLen();
				if (pathLen >= 0) {
					if (localDepth > pathLen) {
						log.debug("verify KO: violated pathLen:" + pathLen);
						recordStatus(localDepth, 82111, vstatus);
						iamLoop = false;
						continue;
					}
				}
				// Trust 2 stops the walk as trusted and trust 0 stops it as untrusted. Any other
				// value inherits from above, so the loop continues to the next issuer.
				if (x509item.getTrust() == 2) {
					log.debug("verify OK: cert trusted");
					recordStatus(localDepth, 82101, vstatus);
					iamLoop = false;
					continue;
				}
				else if (x509item.getTrust() == 0) {
					log.debug("verify KO: cert UNtrusted");
					recordStatus(localDepth, 82111, vstatus);
					iamLoop = false;
					continue;
				}
				else {
					log.debug("verify: inheriting status from parent");
				}
			}
			else {
				if (x509.hasUnsupportedCriticalExtension()) {
					log.debug("hasUnsupportedCritExt");
				}
				// A starting certificate that is itself in the DB can end the walk at once through
				// its own trust value, giving an empty chain.
				if (x509item != null) {
					log.debug("verify: cert is already in CertDB");
					if (x509item.getTrust() == 2) {
						log.debug("verify OK: cert trusted");
						locStatus = selectStatus(82101, locStatus);
						iamLoop = false;
						continue;
					}
					else if (x509item.getTrust() == 0) {
						log.debug("verify KO: cert UNtrusted");
						locStatus = selectStatus(82111, locStatus);
						iamLoop = false;
						continue;
					}
					else {
						log.debug("verify: inheriting status from parent");
					}
				}
			}
			// Candidates are the stored certificates whose subject matches the current
			// certificate's issuer name.
			List<String> v = findObjectKeys(CertDBUtils.getIssuerFromCert(x509));
			try {
				// A verification failure ends the walk, recording the failure code at the current
				// depth, or in locStatus on the first pass.
				searchingIssuer = this.verifyAgainstIssuers(v, x509, null);
				if (inited) {
					recordStatus(localDepth, 82100, vstatus);
				}
				else {
					locStatus = selectStatus(82100, locStatus);
					inited = true;
				}
			}
			catch (CertDBException e) {
				log.debug(e.getMessage(), e);
				if (inited) {
					recordStatus(localDepth, e.getErrorCode(), vstatus);
				}
				else {
					locStatus = selectStatus(e.getErrorCode(), locStatus);
					inited = true;
				}
				iamLoop = false;
				continue;
			}
			// The caller's list collects each verified issuer as soon as it is found, before that
			// issuer's own checks run on the next pass.
			if (list != null) {
				list.add(searchingIssuer);
			}
			Certificate potentialRoot = new Certificate(searchingIssuer.getCert(false));
			// A self-signed issuer verifies itself, so when the found issuer equals the current
			// certificate the walk ends.
			if (potentialRoot.equals(x509)) {
				iamLoop = false;
			}
			else {
				x509 = potentialRoot;
			}
			x509item = searchingIssuer;
		}
		if (count <= 0) {
			log.debug("verify: Max number of loops reached");
			throw new CertDBException("Too many loop", 80000);
		}
		int[] s = new int[vstatus.size()];
		CertDBItem[] ca = new CertDBItem[vitems.size()];
		for (int i = 0; i < ca.length; i++) {
			ca[i] = vitems.elementAt(i);
			s[i] = Integer.parseInt(vstatus.elementAt(i));
		}
		// A starting status other than verified or trusted fails. With no issuers the error names
		// the cause (30007, 82111, or 80020 for a missing issuer); otherwise it is 80021. The
		// items and statuses are carried in the exception.
		if ((locStatus != 82101) && (locStatus != 82100)) {
			switch (ca.length) {
				case 0:
					switch (locStatus) {
						case 30007:
							throw new CertDBException("altered?", 30007, ca, s, locStatus);
						case 82111:
							throw new CertDBException("untrusted", 82111, ca, s, locStatus);
						default:
							throw new CertDBException("Issuer certificate not found", 80020, ca, s, locStatus);
					}
				default:
					throw new CertDBException("The chain is incomplete or untrusted", 80021, ca, s, locStatus);
			}
		}
		else {
			// An empty chain passes only when the start certificate itself was trusted (82101).
			if (ca.length == 0) {
				// a trusted certificate needs no chain
				if (locStatus == 82101) {
					return ca;
				}
				throw new CertDBException("Why VERIFIED and no chain ?", 80020);
			}
			else {
				// With a chain, every depth must be 82100 or 82101, or the whole chain is rejected
				// with 80021.
				for (int i = 0; i < s.length; i++) {
					if ((s[i] != 82101) && (s[i] != 82100)) {
						throw new CertDBException("The chain is incomplete or untrusted", 80021, ca, s, locStatus);
					}
				}
			}
		}
		return ca;
	}


	/**
	 * Returns the first candidate whose key verifies x509. The validationProfile argument is not
	 * read here.
	 */
	private CertDBItem verifyAgainstIssuers(List<String> list, Certificate x509, ValidationProfile validationProfile) throws CertDBException
	{
		// An empty candidate list fails with 82114, which verifyChain reports as "Issuer
		// certificate not found" when there is no chain yet.
		if (list.isEmpty()) {
			throw new CertDBException("no issuer(s) found in CertDB", 82114, null, null);
		}
		int[] status = new int[list.size()];
		CertDBItem[] issuers = new CertDBItem[list.size()];
		for (int i = 0; i < list.size(); i++) {
			issuers[i] = null;
			try {
				CertDBItem xx = loadItem(list.get(i));
				log.debug("Loop " + i + ": trying with " + xx.getName());
				try {
					// The first successful verification returns immediately, so later candidates
					// are not tried.
					x509.verify(xx.getCert(false));
					status[i] = 82100;
					return xx;
				}
				catch (CapiException e) {
					log.debug(e.getMessage(), e);
					issuers[i] = xx;
					status[i] = e.getErrorCode();
				}
				catch (Exception e2) {
					log.debug(e2.getMessage(), e2);
					// Failures that are not CapiException, including a failed loadItem, get the
					// generic code 1003.
					status[i] = 1003;
				}
			}
			catch (Exception e) {
				log.debug(e.getMessage(), e);
				status[i] = 1003;
			}
		}
		log.debug("no verified found; list status errors ...");
		for (int i = 0; i < status.length; i++) {
			switch (status[i]) {
				case 1001:
					log.debug("[" + i + "]=null_args  " + status[i] + ":" + issuers[i]);
					break;
				case 30002:
					log.debug("[" + i + "]=cert_format" + status[i] + ":" + issuers[i]);
					break;
				case 30003:
					log.debug("[" + i + "]=cert_verify" + status[i] + ":" + issuers[i]);
					break;
				case 30004:
					log.debug("[" + i + "]=crtverifyss" + status[i] + ":" + issuers[i]);
					break;
				case 30007:
					log.debug("[" + i + "]=certaltered" + status[i] + ":" + issuers[i]);
					break;
				case 30006:
					log.debug("[" + i + "]=cert_subjki" + status[i] + ":" + issuers[i]);
					break;
				default:
					log.debug("[" + i + "]=" + list.get(i) + status[i] + ":" + issuers[i]);
					break;
			}
		}
		// The thrown code is the first candidate's status, so with several candidates the reason
		// shown is always candidate 0's.
		throw new CertDBException("issuer(s) not verified", status[0], null, null);
	}


	// status codes: 82100 verified by an issuer in the CertDB, 82101 trusted,
	// 82111 untrusted, 82112 not yet set, 82113 unsupported critical extension
	private static int selectStatus(int sc1, int sc2)
	{
		// sc2 is the status already held and sc1 the new one. 82100 and 82112 give way to
		// anything, 82101 to anything except 82100, and 82111 and 82113 only to worse codes. Other
		// error codes give way only to codes outside the known set. In verifyChain locStatus
		// starts at 82112, so the first value passed always wins.
		switch (sc2) {
			case 82100:
			case 82112: // itself ex-valid
				log.debug("status itself ex-valid set to " + sc1);
				return sc1;
			case 82101:
				if (sc1 != 82100) {
					log.debug("status itself ex-valid set to " + sc1);
					return sc1;
				}
				break;
			case 82111: // itself ex-!
				if (sc1 != 82112 && sc1 != 82101 && sc1 != 82100) {
					log.debug("status itself ex-! set to " + sc1);
					return sc1;
				}
				break;
			case 82113: // itself e-!
				if (sc1 != 82112 && sc1 != 82101 && sc1 != 82111 && sc1 != 82100) {
					log.debug("status itself ex-! set to " + sc1);
					return sc1;
				}
				break;
			default: // itself ex-X
				if (sc1 != 82112 && sc1 != 82101 && sc1 != 82100 && sc1 != 82113 && sc1 != 82111) {
					log.debug("status itself ex-X set to " + sc1);
					return sc1;
				}
				break;
		}
		log.debug("status itself value =" + sc2);
		log.debug("not overwritten with=" + sc1);
		return sc2;
	}


	/**
	 * Keeps one status per chain depth in vstatus, using the same precedence as selectStatus.
	 */
	private static void recordStatus(int localDepth, int newStatus, Vector<String> vstatus)
	{
		// A depth not yet present is appended at the end.
		if (localDepth >= vstatus.size()) {
			log.debug("status appending " + newStatus + " at pos:" + localDepth);
			vstatus.insertElementAt(Integer.valueOf(newStatus).toString(), localDepth);
		}
		else {
			// An existing entry is parsed back from its String form before the precedence switch
			// decides whether newStatus is inserted at that depth.
			int s = Integer.parseInt(vstatus.elementAt(localDepth));
			switch (s) {
				case 82100:
				case 82112: // itself ex-valid
					log.debug("status ex-valid set to " + newStatus);
					vstatus.insertElementAt(Integer.valueOf(newStatus).toString(), localDepth);
					return;
				case 82101:
					if (newStatus != 82100) {
						log.debug("status ex-valid set to " + newStatus);
						vstatus.insertElementAt(Integer.valueOf(newStatus).toString(), localDepth);
						return;
					}
					break;
				case 82111: // itself ex-!
					if (newStatus != 82112 && newStatus != 82101 && newStatus != 82100) {
						log.debug("status ex-! set to " + newStatus);
						vstatus.insertElementAt(Integer.valueOf(newStatus).toString(), localDepth);
						return;
					}
					break;
				case 82113: // itself e-!
					if (newStatus != 82112 && newStatus != 82101 && newStatus != 82111 && newStatus != 82100) {
						log.debug("status ex-! set to " + newStatus);
						vstatus.insertElementAt(Integer.valueOf(newStatus).toString(), localDepth);
						return;
					}
					break;
				default: // itself ex-X
					if (newStatus != 82112 && newStatus != 82101 && newStatus != 82100 && newStatus != 82113 && newStatus != 82111) {
						log.debug("status ex-X set to " + newStatus);
						vstatus.insertElementAt(Integer.valueOf(newStatus).toString(), localDepth);
						return;
					}
					break;
			}
			log.debug("status value =" + s);
			log.debug("not overwritten with=" + newStatus);
		}
	}


	public String getFilePath()
	{
		return filePath;
	}


	/**
	 * Any existing file at the path is deleted first, so cdbInit always creates a fresh, empty DB.
	 * This method does not call store itself.
	 */
	public static CertDB instanceFromList(LinkedList<X509Certificate> list, String file, String pwd) throws CertDBException
	{
		File f = new File(file);
		if (f.exists()) {
			f.delete();
		}
		// The constructor here is the three-argument one, so the instance is not put in the shared
		// cache.
		CertDB ret = new CertDB(file, pwd, true);
		if (list == null) {
			return ret;
		}
		Iterator<X509Certificate> i = list.iterator();
		while (i.hasNext()) {
			X509Certificate xt;
			xt = i.next();
			try {
				// Each certificate passes canImport before add, so issuer checks against
				// previously added entries apply in list order. Certificates that fail are skipped
				// silently.
				ret.add(ret.canImport(xt.getEncoded()));
			}
			catch (CapiException ex) {
				// certificates that cannot be imported are skipped
			}
			catch (CertificateEncodingException ex) {
				// certificates that cannot be encoded are skipped
			}
		}
		return ret;
	}


	/**
	 * Builds an in-memory JKS; load(null, null) initialises it empty. list(6) takes items of types
	 * 2 and 4.
	 */
	public KeyStore toTrustStore() throws CertDBException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException
	{
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		CertDBItem[] list = this.list(6);
		for (int i = 0; i < list.length; i++) {
			try {
				// Aliases follow positions in the list, so a failed entry leaves a gap in the
				// numbering, for example cert_0 followed by cert_2.
				ks.setCertificateEntry("cert_" + i, list[i].getCertificate().getInternalCert());
			}
			catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}
		return ks;
	}


	// reloads the file when it was modified after the last load
	public void refresh() throws CertDBException
	{
		// A file that does not exist reports 0 here, so the timestamp check never triggers a
		// reload for it.
		File f = new File(this.filePath);
		if (this.lastModified < f.lastModified()) {
			try {
				// Clearing the field forces loadIniFile to read the file again. If the load
				// throws, the field stays null and getIniFile retries on the next access.
				iniFile = null;
				loadIniFile();
			}
			catch (IniFileException e) {
				throw CertDBException.fromIniFileException(e);
			}
			catch (UnrecoverableKeyException e) {
				throw new CertDBException("Wrong password or altered", 80001);
			}
			catch (FileNotFoundException e) {
				throw new CertDBException("File not found", 80004);
			}
			catch (IOException e) {
				throw new CertDBException("I/O error", 80005);
			}
			catch (CapiException e) {
				throw new CertDBException(e.getMessage(), 80005);
			}
			catch (Exception e) {
				throw new CertDBException(e.getMessage(), 80005);
			}
		}
	}


	// CDB versioning
	public String getVersion()
	{
		// The header bytes are decoded with the platform default charset.
		String vers = new String(getIniFile().getLoadTkId());
		return vers;
	}


	public String getVersionCdbFormat()
	{
		String vers = new String(getIniFile().getLoadTkId());
		String cdbFormat = null;
		// Only a header with "[" has a format part. For example, once the prefix is removed, "100
		// [abc]" yields "100"; without a bracket the result is null.
		if (vers.contains("[")) {
			vers = vers.replace("Ellips CertDB v. ", "");
			int index = vers.indexOf("[");
			// the cdb format is the part before the bracket
			cdbFormat = vers.substring(0, index).trim();
		}
		return cdbFormat;
	}


	public String getVersionCAPI()
	{
		String vers = new String(getIniFile().getLoadTkId());
		String capi = null;
		vers = vers.replace("Ellips CertDB v. ", "");
		if (vers.contains("[")) {
			// Takes the text between "[" and the last character, trimmed, so "100 [abc]" yields
			// "abc". Without a bracket the whole remainder after the prefix is returned.
			capi = vers.substring(vers.indexOf("[") + 1, vers.length() - 1).trim();
		}
		else {
			capi = vers.substring(0, vers.length()).trim();
		}
		return capi;
	}


	/**
	 * Older merge rules. Existing items are changed only when the previous source is 0 and the
	 * current source is not 0. New items with source 1, 4 or 5 are not added, and add failures for
	 * sources 2 and 0 propagate.
	 */
	@Deprecated
	public void mergeFromPreviousVersionOld(CertDB pCertDB, boolean pSkipSource0) throws CertDBException, CapiException
	{
		log.info("Merge CertDB from previous version");
		log.info("- current version: " + this.getVersion());
		log.info("- previous version: " + pCertDB.getVersion());
		// The merge is refused when the previous DB's format string orders after the current one.
		if (this.isMergeableWith(pCertDB)) {
			CertDBItem[] certDBItems = pCertDB.list(7);
			for (CertDBItem item : certDBItems) {
				int prevSource = item.getSource();
				CertDBItem oldCert = this.contains(item.getCert(true));
				if (oldCert != null) {
					if (prevSource == 3 || prevSource == 2) {
						// leave as is
					}
					else if (oldCert.getSource() == 0) {
						// do nothing
					}
					else if (prevSource == 0) {
						// source 0 takes precedence
						oldCert.resetEllipsUsage();
						oldCert.addEllipsUsages(item.getEllipsUsages());
						oldCert.setSource(0);
					}
				}
				else {
					// canImport runs before the source is checked, so an item that fails its
					// checks aborts the whole merge even if it would not have been added.
					CertDBItem xx = canImport(item.getCert(true), null, prevSource);
					if (prevSource != 3) {
						if (prevSource == 2) {
							xx.setSource(2);
							// usages are erased on canImport()
							xx.addEllipsUsages(item.getEllipsUsages());
							this.add(xx);
						}
						if (prevSource == 0 && !pSkipSource0) {
							xx.setSource(0);
							// usages are erased on canImport()
							xx.addEllipsUsages(item.getEllipsUsages());
							this.add(xx);
						}
					}
					else {
						// Source 3 items are stored as source 2, and only their add errors are
						// logged instead of thrown.
						xx.setSource(2);
						try {
							this.add(xx);
						}
						catch (CertDBException e) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}
		}
		else {
			throw new CapiException("current cdb is not mergeable with the previous one: previous cdb format is newer than current", 80003);
		}
	}


	/**
	 * Merges without skipping source-0 items.
	 */
	public void mergeFromPreviousVersion(CertDB pCertDB) throws CertDBException, CapiException
	{
		mergeFromPreviousVersion(pCertDB, false);
	}


	public void mergeFromPreviousVersion(CertDB pCertDB, boolean pSkipSource0) throws CertDBException, CapiException
	{
		log.info("Merge CertDB from previous version");
		log.info("- current version: " + this.getVersion());
		log.info("- previous version: " + pCertDB.getVersion());
		if (this.isMergeableWith(pCertDB)) {
			CertDBItem[] certDBItems = pCertDB.list(7);
			for (CertDBItem item : certDBItems) {
				// Items are matched by certificate content, not by ID.
				CertDBItem oldItem = contains(item.getCert(true));
				// If cert is already present in the DB
				if (oldItem != null) {
					// For a certificate present in both, only a previous source of 0 changes
					// anything. It replaces usages and source on existing items with source 1 to
					// 5, and unknown sources on either side abort with 80000.
					switch (item.getSource()) {
						case 0:
							switch (oldItem.getSource()) {
								case 0:
									break;
								// source 0 takes precedence
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
									oldItem.resetEllipsUsage();
									oldItem.addEllipsUsages(item.getEllipsUsages());
									oldItem.setSource(0);
									break;
								default:
									throw new CapiException("Unexpected item source", 80000);
							}
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							break;
						default:
							throw new CapiException("Unexpected item source", 80000);
					}
				}
				// If cert is not already in the DB
				else {
					// canImport runs for every new item before the switch. A failure there, such
					// as a failed issuer check, aborts the whole merge even for items that would
					// then be skipped.
					CertDBItem xx = canImport(item.getCert(true), null, item.getSource());
					boolean shouldAdd = true;
					// Source 1 is never copied. Sources 0 and 2 keep their source and usages,
					// source 3 becomes 2, and sources 4 and 5 are added with the source canImport
					// set and no usages copied.
					switch (item.getSource()) {
						case 0:
							if (pSkipSource0) {
								// don't add the cert
								shouldAdd = false;
								break;
							}
							xx.setSource(0);
							xx.addEllipsUsages(item.getEllipsUsages());
							break;
						case 1:
							shouldAdd = false;
							break;
						case 2:
							xx.setSource(2);
							xx.addEllipsUsages(item.getEllipsUsages());
							break;
						case 3:
							xx.setSource(2);
							xx.addEllipsUsages(item.getEllipsUsages());
							break;
						case 4:
						case 5:
							break;
						default:
							throw new CapiException("Unexpected item source", 80000);
					}
					// finally add the certificate
					if (shouldAdd) {
						// Add failures are logged, so one rejected item does not stop the merge.
						try {
							this.add(xx);
						}
						catch (CertDBException e) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}
		}
		else {
			throw new CapiException("current cdb is not mergeable with the previous one: previous cdb format is newer than current", 80003);
		}
	}


	/**
	 * If the previous DB has no format it is always mergeable; if only the current one lacks a
	 * format, it is not.
	 */
	public boolean isMergeableWith(CertDB pCertDB)
	{
		if (pCertDB.getVersionCdbFormat() == null)
			return true;
		String previousCertDBVersion = pCertDB.getVersionCdbFormat();
		String currentCertDBVersion = this.getVersionCdbFormat();
		if (currentCertDBVersion == null)
			return false;
		// Formats are compared as strings, so same-length formats such as "100" and "101" order as
		// numbers would.
		if (currentCertDBVersion.compareTo(previousCertDBVersion) >= 0)
			return true;
		else
			return false;
	}


	public int cleanPreTSLOrphans() throws CapiException
	{
		// removes source 5 roots without a matching CA, repeating up to three times
		int r = 0;
		// A removal can leave another source-5 item without a partner, so up to three passes run.
		// A pass that removes nothing ends the loop early.
		int max_ = 3;
		boolean skipTest = true;
		while (skipTest && max_ > 0) {
			skipTest = false;
			--max_;
			// The outer snapshot is taken once per pass, while the inner list is re-read for each
			// item and so reflects deletions made earlier in the pass.
			CertDBItem[] itemz = this.list(7);
			for (CertDBItem item : itemz) {
				if (item.getSource() == 5)
				{
					Certificate cert = item.getCertificate();
					byte[] akid = cert.getAuthorityKeyIdentifier();
					boolean orphan = true;
					for (CertDBItem i1 : this.list(7)) {
						// The partner must have a different ID, be of type 2 or have source 5, and
						// carry the same authority key identifier.
						if (!item.getID().equals(i1.getID()) && (i1.getType() == 2 || i1.getSource() == 5) && Util.equalsBlock(akid, i1.getCertificate().getAuthorityKeyIdentifier())) {
							// another parent present
							orphan = false;
							break;
						}
					}
					if (orphan) {
						skipTest = true;
						this.delete(item);
						r++;
						log.info("removed orphan root " + item.getID());
					}
				}
			}
		}
		return r;
	}


	public CertDBDiff diffFrom(CertDB pCertDB) throws CertDBException, CapiException
	{
		return diffFrom(pCertDB, null);
	}


	/**
	 * pCertDB is the baseline and this DB the newer side. Items only in pCertDB are removed, items
	 * only here are added, and items in both that differ are updated. Certificates equal to a
	 * skipList entry are ignored on both sides.
	 */
	public CertDBDiff diffFrom(CertDB pCertDB, ArrayList<Certificate> skipList) throws CertDBException, CapiException
	{
		CertDBDiff diff = new CertDBDiff();
		CertDBItem[] itemz = pCertDB.list(7);
		for (CertDBItem item : itemz) {
			boolean skip = false;
			if (skipList != null) {
				for (int i = 0; i < skipList.size(); i++) {
					// The certificate is re-parsed for each skip entry, and a match does not end
					// the inner loop early.
					Certificate ct = new Certificate(item.getCert(true));
					if (ct.equals(skipList.get(i))) {
						skip = true;
					}
				}
			}
			if (skip)
				continue;
			CertDBItem oldItem = this.contains(item.getCert(true));
			if (oldItem != null) {
				// addUpdated gets the baseline item first and this DB's item second.
				if (!oldItem.isEqualTo(item)) {
					// item was updated
					diff.addUpdated(item, oldItem);
				}
			}
			else {
				// item was removed
				diff.addRemove(item);
			}
		}
		// Second pass: certificates present here but not in the baseline.
		itemz = this.list(7);
		for (CertDBItem item : itemz) {
			boolean skip = false;
			if (skipList != null) {
				for (int i = 0; i < skipList.size(); i++) {
					Certificate ct = new Certificate(item.getCert(true));
					if (ct.equals(skipList.get(i))) {
						skip = true;
					}
				}
			}
			if (skip)
				continue;
			CertDBItem oldItem = pCertDB.contains(item.getCert(true));
			if (oldItem == null) {
				// item was added
				diff.addAdded(item);
			}
		}
		return diff;
	}


	/**
	 * This method validates a certificate chain based on the certificate sources and
	 * the selected validation profile. The method will return false in the following
	 * cases:
	 * - the chain is null
	 * - the chain contains a certificate whose source is in the CERT_DB sources and is
	 * not 5, and that is not admitted by the selected profile
	 * - the chain does not contain at least one certificate with a trusted source
	 * (source 1 is considered as a trusted source for the qualified electronic
	 * signature profile)
	 *
	 * @param aChain, the certificate chain to be validated
	 * @param validationProfile, the validation profile to be used
	 * @return true if the chain is valid, false otherwise
	 */
	public boolean isValidChain(CertDBItem[] aChain, ValidationProfile validationProfile)
	{
		// if the chain is null, return false
		if (aChain == null) {
			return false;
		}
		// if at least one certificate comes from a valid source and the overall
		// validation is valid, return true
		boolean overAllValid = true;
		// An empty chain leaves validEntry false and so returns false.
		boolean validEntry = false;
		for (CertDBItem chainLink : aChain) {
			boolean inCdb = CertDBItem.SOURCES_IN_CDB.contains(chainLink.getSource());
			boolean skip = chainLink.getSource() == 5;
			boolean trusted = CertDBItem.SOURCES_TRUSTED.contains(chainLink.getSource());
			// Under the qualified electronic signature profile, source 1 counts as a trusted entry
			// even when it is not among the trusted sources.
			if ((ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE.equals(validationProfile)) && (1 == chainLink.getSource())) {
				validEntry = true;
			}
			else if (trusted) {
				validEntry = true;
			}
			// a certificate in the CERT_DB must be admitted by the profile, unless its
			// source is 5
			if (inCdb && !chainLink.isAdmittedByProfile(validationProfile) && !skip) {
				log.debug(String.format("certificate %s is not valid for selected validation profile %s", chainLink.getName(), validationProfile.name()));
				overAllValid = false;
				break;
			}
		}
		// Both conditions must hold: every checked link is admitted by the profile, and at least
		// one link came from an accepted source.
		if (!overAllValid || !validEntry) {
			return false;
		}
		return true;
	}
}
