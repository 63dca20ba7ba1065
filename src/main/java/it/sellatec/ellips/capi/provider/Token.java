/*
 * Wraps one PKCS#11 token provider behind a facade. A static block loads the pkcs11devices bundle
 * into tables that link card ATRs to library IDs, and library IDs to numbered settings. The init
 * variants turn a library ID into path, slot, flags and timeout, then create the provider through
 * TokenHelper under a shared lock. The ID comes from the ATR read over PC/SC, from a known-card
 * record, or from a given list. Provider and tables are static, so all Token instances share one
 * token, while slot and softSia belong to the instance. Other methods check that the provider
 * exists, and often that a session is open, then delegate.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.CertificateNotYetValidException;
import it.sellatec.ellips.capi.core.KnownP11LibraryInfo;
import it.sellatec.ellips.capi.core.KnownSmartcardInfo;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.ATR;
import it.sellatec.ellips.util.ATRException;
import it.sellatec.ellips.util.java6.PCSC6;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.slf4j.Logger;

/**
 * Every instance reads and writes the same static tokenSpi, so calling init on one instance makes
 * the token usable through any other, and destroy on any instance tears it down for all of them.
 */
public class Token {


    // lastDestroy time in ms
    private static long lastDestroyTime = 0;

    // SoftToken type
    private boolean softSia = false;

    // Logger
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    // slot number parameter
    private String slot = null;



    // configuration values from pkcs11 properties file
    private static Map                      devicesConfig             = null; // value read from the config file
    /**
     * Keys are an ATR hex string followed by ".descr", ".lib0" (primary library ID) or ".lib1"
     * (backup library IDs, which can hold several IDs separated by ";"). A miss on an exact key
     * falls back to getMatching.
     */
    private static ATRHashtable             atrTable                  = null; // table ATR - description and library IDs
    /**
     * Maps a library ID to its 1-based position in the config as a string, for example ID to "3",
     * so settings can be read from keys such as "lib.3.slot".
     */
    private static Hashtable                libIdIndex                = null; // table LibID - index
    /**
     * A null value or a name starting with "Win" selects the plain "lib.N.p11lib" key. Any other
     * value selects "lib.N.p11lib." followed by this name.
     */
    private static String                   osName                    = null; // OS Name
    /**
     * Filled by loadKnownSmartcards from the config. It is later extended or edited in place by
     * registerNewSmartCard, and handed out as the live array by getKnownSmartcards.
     */
    private static KnownSmartcardInfo[]     knownSmartcards           = null; // smartcards entry in config file
    /**
     * Filled by loadKnownP11Libraries and maintained by registerNewP11Library in the same way as
     * knownSmartcards.
     */
    private static KnownP11LibraryInfo[]    knownP11Libraries         = null; // P11 libraries entry in config file

    // Token SPI Per instance
    protected static Hashtable tokenTable = new Hashtable();
    /**
     * The single active provider. Null means not initialized, and nearly every public method
     * checks this first and throws 10003. It is set by init and cleared by destroy or by a failed
     * initializeLib.
     */
    private static TokenSpi tokenSpi = null;

    // Semaphore
    private static String lock = "semaphore for init and destroy";

    static {
        // Runs once per class load. If reading the bundle fails, the rest of the block is skipped
        // and the tables built below stay null.
        logger.debug("Token static initialization - start");

        try {
            // getProperty can throw a SecurityException. Falling back to null makes library
            // lookups use the Windows-style key.
            osName = System.getProperty("os.name", null);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            osName = null;
        }

        try {
            // read pkcs11devices.properties file and put it in a Map instance

            logger.debug("start pkcs11devices file parsing");
            // getBundle throws MissingResourceException when the bundle is absent. That is caught
            // at the bottom, so devicesConfig, atrTable and libIdIndex all stay null.
            devicesConfig = toMap(ResourceBundle.getBundle("pkcs11devices"));
            atrTable      = new ATRHashtable();
            libIdIndex    = new Hashtable();

            // read number of smartcards and libraries
            int nLibs  = (Integer.parseInt((String) devicesConfig.get("nlibs")));
            // Both counts must be present and numeric. A missing value makes parseInt fail, and
            // the whole parsing block ends in the outer catch.
            int nCards = (Integer.parseInt((String) devicesConfig.get("ncards")));


            logger.debug("read library db items and check for map index conflicts and duplicates");

            // Config entries are numbered from 1 to nlibs inclusive, so nlibs=2 reads lib.1.ID and
            // lib.2.ID.
            for (int i=1;i<=nLibs;i++) {
                String sID = null;
                try {
                    // A missing key yields null, which the next branch treats as a skipped entry.
                    sID = (String) devicesConfig.get("lib." + i + ".ID");

                } catch (Exception z2) {
                }

                // An entry without an ID gets no index, so initFromLibId and getlibNameFromID
                // cannot resolve it even if its other keys exist.
                if (sID == null) {
                    logger.debug("library " + i + " has not an ID: skipped");

                } else {
                    // load LibIdIndex  with number
                    String message;
                    // Hashtable.put returns the previous value, so a repeated ID is detected. The
                    // later index wins: if lib.1 and lib.4 share an ID, the index maps it to "4".
                    if ((message=(String) libIdIndex.put(sID, i + "")) != null) {
                        logger.debug("library id " + sID + " now assigned to " + i + " was already assigned to " + message  + ". Duplicated library ID");
                    }
                }
            }

            logger.debug("read cards db items and check for map index conflicts and duplicates");
            // Cards use the same 1-based numbering as libraries, from card.1 to card.ncards.
            for (int i=1;i<=nCards;i++) {
                String sATR = null;
                String sDescr = null;
                String sLib = null;

                try {
                    sATR = (String) devicesConfig.get("card." + i + ".ATR");
                } catch (Exception z) {
                }

                // Without an ATR there is no key prefix, so the card's description and libraries
                // are not stored in atrTable at all.
                if (sATR == null) {
                    logger.debug("card " + i + " has not an assigned ATR: skip it");
                } else {
                    try {
                        sDescr = (String) devicesConfig.get("card." + i + ".descr");
                    } catch (Exception z1) {
                    }

                    String message;
                    if (sDescr != null) {
                        // Stored under "<ATR>.descr". A repeated ATR in a later card entry
                        // overwrites the earlier description and is logged.
                        if ((message=atrTable.put(sATR + ".descr", sDescr)) != null) {
                            logger.debug("description " + sDescr + " now assigned to " + sATR + " was already assigned to " + message  + ". Duplicated ATR");
                        }
                    } else {
                        logger.debug("card " + i + " has not a description: use Unknown");
                        // Cards lacking a description still get an "Unknown" entry, so describeATR
                        // finds a value for every ATR that was read.
                        if ((message=atrTable.put(sATR + ".descr","Unknown")) != null) {
                            logger.debug("Unknown description now assigned to " + i + " was already assigned to " + message + ". Duplicated ATR?" );
                        }
                    }

                    try {
                        sLib = (String) devicesConfig.get("card." + i + ".lib");
                    } catch (Exception z2) {
                    }

                    if (sLib != null) {
                        // The primary library ID for the card, used first by init() and
                        // verifyATRMatchTokenConfig.
                        if ((message=atrTable.put(sATR + ".lib0", sLib)) != null) {
                            logger.debug("library " + sLib + " now assigned to " + sATR + " was already assigned to " + message  + ". Duplicated ATR");
                        }
                    }

                    try {
                        // sLib is reused. If backuplib is missing, get returns null and overwrites
                        // the primary value, so the check below skips the backup entry.
                        sLib = (String) devicesConfig.get("card." + i + ".backuplib");
                    } catch (Exception z3) {
                    }

                    if (sLib != null) {
                        // The backup value may list several IDs separated by ";". Callers split it
                        // before trying each one.
                        if ((message=atrTable.put(sATR + ".lib1", sLib)) != null) {
                            logger.debug("backup library " + sLib + " now assigned to " + sATR + " was already assigned to " + message + ". Duplicated ATR");
                        }
                    }
                }
            }

            // Both loaders read through getConfigValue from devicesConfig, so they must run after
            // the map is built. They also reset the arrays to empty before parsing.
            loadKnownSmartcards();
            loadKnownP11Libraries();

            logger.debug("end pkcs11devices file parsing");
        } catch (Exception ex) {
            // Only the message is logged. Tables filled before the failure remain as far as they
            // got.
            logger.error(ex.getMessage());
        } finally {
            logger.debug("Token static initialization - end");
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    ///  init
    ///////////////////////////////////////////////////////////////////////////
    public final void init(String type, String[] params, boolean sotfSIA) throws CapiException {
        // Stored before delegating, because the delegated init passes isTokenSoftSia() into
        // initializeLib.
        this.softSia = sotfSIA;
        // Initializes with the fixed type "SoftToken", so the PKCS#11 wait and retry path below is
        // not taken.
        init("SoftToken", params);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  init
    ///////////////////////////////////////////////////////////////////////////
    public final void init(String type, String[] params) throws CapiException {

        // param check
        if (type == null) {
            // Only a null type is rejected here. Null params are accepted and passed on to
            // TokenHelper and the provider.
            logger.debug("Token initialization with null parameters");
            throw new CapiException("Null parameters", 1001);
        }

        // slot and sleep parameter
        if (type.equals("PKCS11Token")) {

            logger.debug("parsing Token PKCS11...");
            // Default wait of 5000 ms before a PKCS#11 init. initFromLibId supplies the library's
            // configured timeout as params[3], which replaces it.
            long TSLEEP = 5000;

            // given a not null sleep parameter
            try {
                // params[3] is optional. A non-numeric value is logged and the default kept, so
                // "abc" still gives 5000 ms.
                if (params!=null && params.length > 3 && params[3] != null) {
                    TSLEEP = Long.parseLong(params[3]);
                }
            } catch (NumberFormatException nfe) {
                logger.debug(nfe.getMessage(), nfe);
            }

            // Waits so that a new PKCS#11 init does not start right after a finalize. When the
            // last destroy was 1200 ms ago and TSLEEP is 5000, it sleeps the remaining 3800 ms.
            // When 7000 ms have passed, the else branch still sleeps the full 5000. A negative
            // elapsed time also sleeps the full value.
            if (lastDestroyTime != 0) {
                long elapsed = System.currentTimeMillis() - lastDestroyTime;
                logger.debug("elapsed after last destroy: " + elapsed + " ms");

                if (elapsed >= 0){
                    // This is the only branch that shortens the wait, and only when less than
                    // TSLEEP has passed since destroy.
                    if (TSLEEP > elapsed) {
                        long tempoAttesa = TSLEEP - elapsed;
                        try {
                            logger.debug("SLEEP start");
                            Thread.sleep(tempoAttesa);
                            logger.debug("SLEEP stop");
                            logger.debug("slept: " + tempoAttesa + " ms");
                        } catch (InterruptedException iie) {
                            // An interrupt just ends the sleep early and is logged. The thread's
                            // interrupt status is not restored here.
                            logger.debug(iie.getMessage());
                        }
                    } else {
                        try {
                            logger.debug("SLEEP start");
                            Thread.sleep(TSLEEP);
                            logger.debug("SLEEP stop");
                        } catch (InterruptedException iie) {
                            logger.debug(iie.getMessage());
                        }
                    }
                } else {
                    try {
                        logger.debug("SLEEP start");
                        Thread.sleep(TSLEEP);
                        logger.debug("SLEEP stop");
                    } catch (InterruptedException iie) {
                        logger.debug(iie.getMessage());
                    }
                }
            } else {
                // The first PKCS#11 init after class load (lastDestroyTime still 0) also sleeps
                // the full TSLEEP.
                try {
                    Thread.sleep(TSLEEP);
                    logger.debug("first time slept: " + TSLEEP + " ms");
                } catch (InterruptedException iie) {
                    logger.debug(iie.getMessage());
                }
            }

            // Polls up to 20 times at 100 ms, about 2 seconds, for another thread's destroy to
            // clear tokenSpi. The field is read without the lock, and if it is still set
            // afterwards the check under the lock throws 10002.
            for (int i = 0; i < 20 && tokenSpi != null; i++) {
                try {
                    logger.debug("loop " + i + ": waiting tk null for 100ms");
                    Thread.sleep(100);  // 2 sec waiting for tk null
                } catch (InterruptedException iie) {
                    logger.debug(iie.getMessage());
                }
            }
        }

        // init and destroy both take this lock, so creation, caching and finalization of the
        // shared provider do not interleave.
        synchronized (lock) {

            // Start initialization
            if (tokenSpi != null) {

                logger.debug("Token already initialized");

                // A second init without destroy fails with 10002 and leaves the existing provider
                // untouched.
                throw new CapiException("Token already initialized", 10002);
            }

            // Token Creation
            tokenSpi = TokenHelper.initToken(type, params);


            // Package using as Identifier
            String id = tokenSpi.getClass().getName() + ":" + tokenSpi.generateID(params);

            // Check Objects Tables
            if (tokenTable.containsKey(id)) {

                // The id (provider class name plus generateID(params)) is already cached. The
                // cached provider replaces the one just built, which is dropped without
                // initializeLib, and init still reports 10002.
                logger.debug("Token cached with id:"+id);

                tokenSpi = (TokenSpi) tokenTable.get(id);

                logger.debug("Token already initialized");

                throw new CapiException("Token already initialized", 10002);
            }

            // Identifier set
            tokenSpi.setId(id);

            // Message SPI - Token
            logger.debug("Token loaded, now initializing...");
            // The provider is cached in tokenTable only after initializeLib succeeds, so
            // getTokenSpi never sees a half-initialized entry.
            try {

                // Token Initialization
                tokenSpi.initializeLib(params, isTokenSoftSia());

                // Table Caching // put on the table
                tokenTable.put(tokenSpi.getId(), tokenSpi);

                logger.debug("Token initialized");

            } catch (CapiException x) {

                logger.debug("Token NOT initialized");
                // Clearing tokenSpi on failure lets a later init try again. The caller receives
                // the original exception.
                logger.debug(x.getMessage(), x);

                // Spi closing
                tokenSpi = null;

                throw x;
            } // inizilialization end
        } // synchronized end
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  destroy
    ///////////////////////////////////////////////////////////////////////////
    public final void destroy() throws CapiException {
        // Takes the same lock as init, so a destroy cannot run while init is creating or caching
        // the provider.
        synchronized (lock) {

            logger.debug("destroy");

            // Clearing the slot override means a later initFromLibId reads the slot from the
            // config again, unless setSlot is called anew.
            slot = null;

            // Spi finalization
            if (tokenSpi != null) {

                // Removed from the cache before finalizeLib, so getTokenSpi no longer returns it
                // even if finalization throws.
                tokenTable.remove(tokenSpi.getId());
                lastDestroyTime = System.currentTimeMillis();
                logger.debug("finalize starting at TlastDestroyTM: " + lastDestroyTime + " ms");

                // token spi library finalization
                tokenSpi.finalizeLib();
                tokenSpi = null;
                // Stamped again after finalizeLib returns, so the post-destroy wait in init is
                // counted from the end of finalization. If finalizeLib throws, the earlier stamp
                // and the non-null tokenSpi remain.
                lastDestroyTime = System.currentTimeMillis();
                logger.debug("finalize ok at TlastDestroyTM: " + lastDestroyTime + " ms");

            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  getInfo
    ///////////////////////////////////////////////////////////////////////////
    public final String[] getInfo() throws CapiException {
        logger.debug("getInfo");
        // Returns whatever the provider reports for the library, without needing a session.
        if (tokenSpi == null) throw new CapiException("Token not initalized", 10003);
        return tokenSpi.getLibInfo();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  login
    ///////////////////////////////////////////////////////////////////////////
    public final void login(String pin) throws CapiException {
        logger.debug("login");
        // The provider is checked before the PIN, so an uninitialized token reports 10003 even
        // when the PIN is also null.
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (pin == null)      throw new CapiException("Null parameters", 1001);
        // The false flag and the PIN go straight to openSession. Whether the session is open
        // afterwards is what isLogged reports.
        tokenSpi.openSession(false, pin);

        logger.debug("login OK");

    }

    ///////////////////////////////////////////////////////////////////////////
    ///  login
    ///////////////////////////////////////////////////////////////////////////
    public final void login(int param, String pin) throws CapiException {
        logger.debug("slot - login");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (pin == null)      throw new CapiException("Null parameters", 1001);
        // Same as login(pin), but the extra integer is handed to the provider's three-argument
        // openSession.
        tokenSpi.openSession(false, pin, param);

        logger.debug("login OK");

    }

    ///////////////////////////////////////////////////////////////////////////
    ///  openPublicSession
    ///////////////////////////////////////////////////////////////////////////
    public final void openPublicSession() throws CapiException {
        logger.debug("openPublicSession");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Opens a session without a PIN. Whether isLogged then reports true depends on the
        // provider's isSessionOpen.
        tokenSpi.openPublicSession();

        logger.debug("openPublicSession OK");

    }

    ///////////////////////////////////////////////////////////////////////////
    ///  login
    ///////////////////////////////////////////////////////////////////////////
    public final void login() throws CapiException {
        logger.debug("login");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Opens the session through the provider's authentication path instead of a PIN given
        // here.
        tokenSpi.openSessionAuthPath(false);

        logger.debug("login OK");

    }

    ///////////////////////////////////////////////////////////////////////////
    ///  logout
    ///////////////////////////////////////////////////////////////////////////
    public final void logout() throws CapiException {
        logger.debug("logout");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Closes the session. Methods that check isLogged then fail with 10013 until a new login.
        tokenSpi.closeSession();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  isLogged
    ///////////////////////////////////////////////////////////////////////////
    public final boolean isLogged() throws CapiException {
        logger.debug("isLogged");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // This is the session check used by the data, certificate and key methods before they act
        // on the token.
        return tokenSpi.isSessionOpen();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  isAvailable
    ///////////////////////////////////////////////////////////////////////////
    public final boolean isAvailable() throws CapiException {
        logger.debug("isAvailable");

        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Reports whether the provider sees the token inserted. verifyATRMatchTokenConfig relies
        // on it before reading the ATR.
        return tokenSpi.isTokenInserted();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  getLabel
    ///////////////////////////////////////////////////////////////////////////
    public final String getLabel() throws CapiException {
        logger.debug("getLabel");

        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Passes through the provider's label and needs no open session.
        return tokenSpi.getLabel();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  getSerialNumber
    ///////////////////////////////////////////////////////////////////////////
    public final String getSerialNumber() throws CapiException {
        logger.debug("getSerialNumber");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Passes through the provider's serial number. The certificate-slot variant of init logs
        // it after a successful init.
        return tokenSpi.getSerialNumber();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  getMaxRSAKeyLen
    ///////////////////////////////////////////////////////////////////////////
    public final long getMaxRSAKeyLength() throws CapiException {
        logger.debug("getMaxRSAKeyLength");

        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Unlike getMinRSAKeyLength, this value is not used by checkKeyLength here, and is only
        // logged and returned.
        long mrksl=tokenSpi.getMaxRSAKeyLength();

        logger.debug("MaxRSAKeyLength is: "+mrksl);

        return mrksl;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  changePUK
    ///////////////////////////////////////////////////////////////////////////
    public final void changePUK(String oldPUK, String newPUK) throws CapiException {
        logger.debug("changePUK");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Both PUKs must be non-null. Values and lengths are left to the provider.
        if (oldPUK==null || newPUK==null) throw new CapiException("Null parameters", 1001);
        // synchronized token spi
        synchronized (tokenSpi) {
            // Locking on the provider serializes PIN, PUK and object changes from threads that
            // share this static instance.
            tokenSpi.changePUK(oldPUK, newPUK);
        }

        logger.debug("changePUK OK");
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  changePIN
    ///////////////////////////////////////////////////////////////////////////
    public final void changePIN(String oldPIN, String newPIN) throws CapiException {
        logger.debug("changePIN");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // getMinPINLength and getMaxPINLength expose the token's limits, but they are not checked
        // here.
        if (oldPIN==null || newPIN==null) throw new CapiException("Null parameters", 1001);

        // synchronized token spi
        synchronized (tokenSpi) {
            tokenSpi.changePIN(oldPIN, newPIN);
        }

        logger.debug("changePIN OK");
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  getData
    ///////////////////////////////////////////////////////////////////////////
    public final byte[] getData(String alias) throws CapiException {
        logger.debug("getData (alias= "+alias+")");

        // Checks run in this order: provider, alias, session. A null alias on an uninitialized
        // token therefore reports 10003.
        if (tokenSpi == null)
            throw new CapiException("Token not initialized", 10003);
        if (alias == null)
            throw new CapiException("Null parameters", 1001);
        // Reads do not lock on the provider, unlike setData and the other writes.
        if (!isLogged())
            throw new CapiException("Session not opened", 10013);

        // return tokensspi call
        return tokenSpi.getData(alias);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  setData
    ///////////////////////////////////////////////////////////////////////////
    public final void setData(String alias, byte[] value, int mode) throws CapiException {
        logger.debug("setData (alias= "+alias+")");

        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Unlike getData, an empty alias is rejected here as well as a null one.
        if (value==null || alias==null || alias.length()==0) throw new CapiException("Null parameters", 1001);
        // mode must be 0, 1 or 2. For example, mode 3 fails with code 1002 and a message naming
        // the range.
        checkRange("mode", mode, 0, 2);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        // synchronized token spi
        synchronized (tokenSpi) {
            // tokenspi call
            tokenSpi.setData(alias, value, mode);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  setCkaId
    ///////////////////////////////////////////////////////////////////////////
    public final void setCkaId(String alias, String value, byte[] ckaId) throws CapiException {
        logger.debug("setCkaId (alias= "+alias+")");

        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // No mode is taken, so there is no range check. The alias may be empty here, since only
        // null values are rejected.
        if (value==null || alias==null || ckaId==null) throw new CapiException("Null parameters", 1001);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        // synchronized token spi
        synchronized (tokenSpi) {
            // tokenspi call
            tokenSpi.setCkaId(alias, value, ckaId);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  getCertificate
    ///////////////////////////////////////////////////////////////////////////
    public final String getCertificate(String alias) throws CapiException {
        logger.debug("getCertificate (alias= "+alias+")");

        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null) throw new CapiException("Null parameters", 1001);
        // Returns the certificate as a String from the provider. exportPKCS12 converts that string
        // to bytes to rebuild a Certificate.
        if(!isLogged()) throw new CapiException("Session not opened", 10013);

        // tokenspi call return
        return tokenSpi.getCert(alias);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  setCertificate
    ///////////////////////////////////////////////////////////////////////////
    public final void setCertificate(String alias, byte[] value, int mode) throws CapiException {
        // The plain form keeps the provider's own checks by passing skipCheck as false.
        setCertificate (alias, value, mode, false);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  setCertificate
    ///////////////////////////////////////////////////////////////////////////
    public final void setCertificate(String alias, byte[] value, int mode, boolean skipCheck) throws CapiException {
        logger.debug("setCertificate (alias= "+alias+")");

        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (value==null || alias==null || alias.length()==0) throw new CapiException("Null parameters", 1001);
        checkRange("mode", mode, 0, 2);
        // No certificate parsing or validity check is done here. The raw bytes and skipCheck go to
        // the provider.
        if(!isLogged()) throw new CapiException("Session not opened", 10013);
        // synchronized tokenspi
        synchronized (tokenSpi) {
            // tokenspi call
            tokenSpi.setCert(alias, value, mode, skipCheck);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  setCertificate (internal certificate)
    ///////////////////////////////////////////////////////////////////////////
    @Deprecated
    public void setCert(String alias, Certificate value, int mode, byte[] ckaId, boolean skipCheck) throws CapiException {
        // Same checks as setCertificate, but takes a parsed Certificate and an explicit ckaId for
        // the provider.
        logger.debug("setCertificate (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (value==null || alias==null || alias.length()==0) throw new CapiException("Null parameters", 1001);
        checkRange("mode", mode, 0, 2);
        if(!isLogged()) throw new CapiException("Session not opened", 10013);
        // synchronized tokenspi
        synchronized (tokenSpi) {
            // tokenspi call
            tokenSpi.setCert(alias, value, mode, ckaId, skipCheck);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  installCertificate
    ///////////////////////////////////////////////////////////////////////////
    public void installCertificate(Certificate value) throws CapiException {
        // Only the provider is checked. There is no null, session or validity check before the
        // call.
        logger.debug("installCertificate");

        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        synchronized (tokenSpi) {
            tokenSpi.installCertificate(value);
        }
    }

    /**
     * Preconditions are checked in this order: alias, mode in 0..2, usage in 1..3, key length, and
     * finally an open session. A bad length is therefore reported even when no session is open.
     */
    public final void generateRSAKeyPair(String alias, int usage, int length, int mode) throws CapiException {
        logger.debug("generateRSAKeyPair (alias= "+alias+")");

        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null || alias.length()==0) throw new CapiException("Null parameters", 1001);
        checkRange("mode", mode, 0, 2);
        checkRange("usage", usage, 1, 3);
        // Rejects lengths under 768 bits and under the token's minimum, which is read through
        // getMinRSAKeyLength.
        checkKeyLength(length);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        // synchronized tokenspi
        synchronized (tokenSpi) {
            // Generates and verifies keypair length; in case of failure delete the keypair and retry it again

            int yetLength = 0;
            boolean fail;
            int tries = 0;
            // The SPI is asked to generate the pair, and the modulus length of the public key read
            // back is then checked. On a mismatch the pair is deleted and generation is retried,
            // for 5 attempts at most. If the public key cannot be parsed, the pair is deleted and
            // the loop stops without retrying. In that case an exception is thrown.
            do {
                tokenSpi.genKeyPair(alias, usage, length, mode);
                fail=false;
                try {
                    // The provider's public key is re-decoded from its X.509 encoding so that its
                    // modulus can be read through the standard RSAPublicKey interface. A request
                    // for 2048 bits that yields a 2047-bit modulus counts as a mismatch.
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    RSAPublicKey pubKey = (RSAPublicKey)kf.generatePublic( new X509EncodedKeySpec( tokenSpi.getPublicKey(alias).getEncoded() ) );
                    yetLength=pubKey.getModulus().bitLength();

                    if( yetLength != length) {
                        fail=true;
                        logger.debug(alias+": keypair length ko ("+yetLength+" bit)");
                        try {
                            // A failed delete is only printed, and the loop still retries under
                            // the same alias.
                            tokenSpi.deleteObject(alias);
                            logger.debug("keypair deleted");
                        } catch (CapiException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        logger.debug(alias+": keypair length ok ("+yetLength+" bit)");
                    }
                } catch (Exception ex) { // invalid key: delete it without retrying
                    fail=false;
                    logger.debug(alias+": keypair invalid");
                    try {
                        tokenSpi.deleteObject(alias);
                        logger.debug("keypair deleted");
                    } catch (CapiException e) {
                        e.printStackTrace();
                    }
                    // Reached when the key cannot be fetched, decoded or cast. The alias is
                    // cleared first and the caller gets 1003.
                    throw new CapiException("Internal error", 1003);
                }
                // After the fifth mismatch fail is still true, so the check below reports both
                // lengths, for example "(2047 <> 2048)", with code 10031.
                tries++;
            } while(fail && tries<5); // max retry 5 times

            if (fail){ // in case of wrong keylen
                throw new CapiException("keypair length error ("+yetLength+" <> "+length+")", 10031);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  canImportKeys
    ///////////////////////////////////////////////////////////////////////////
    public boolean canImportKeys() throws CapiException {
        logger.debug("canImportKeys");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Asks the provider whether it accepts imported keys. This needs no session and no alias.
        return tokenSpi.canImport();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  canExportKeys
    ///////////////////////////////////////////////////////////////////////////
    public boolean canExportKeys(String alias) throws CapiException {
        logger.debug("canExportKeys (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // When alias is null means that the token export is checked
        if (alias == null) {
            // A null alias asks about the token as a whole and skips the session and credential
            // checks.
            return tokenSpi.canExport(null);
        } else {
            if (!isLogged()) throw new CapiException("Session not opened", 10013);
            // verifies that alias is a credential
            if( (getObjectType(alias)&0xc)==0)
                throw new CapiException("Alias is not a credential", 10021);
            logger.debug("canExport tk ... calling ");
            return tokenSpi.canExport(alias);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  importPKCS12
    ///////////////////////////////////////////////////////////////////////////
    public final void importPKCS12(String alias, byte[] pkcs, String password, int mode, int usage, boolean usageCheck) throws CertificateExpiredException, CapiException {
        // Delegates with skipCheck false, which the provider receives in instCert.
        importPKCS12(alias, pkcs, password, mode, usage, usageCheck, false);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  importPKCS12
    ///////////////////////////////////////////////////////////////////////////
    public final void importPKCS12(String alias, byte[] pkcs, String password, int mode, int usage, boolean usageCheck, boolean skipCheck) throws CertificateExpiredException, CapiException {
        logger.debug("importPKCS12 (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // An empty password string passes this check. Only a null password is rejected.
        if (alias == null || alias.length()==0 || pkcs == null || password == null) throw new CapiException("Null parameters", 1001);
        checkRange("mode", mode, 0, 2);
        checkRange("usage", usage, 1, 3);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);

        PrivateKey privKey = null;
        Certificate cert = null;
        int keylen = 0;
        KeyStore p12;

        try {
            logger.debug("loading pkcs12 ...");
            // The keystore is parsed with the BouncyCastle provider held in ProvUtils, not the
            // platform default.
            p12=KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
            p12.load(new ByteArrayInputStream(pkcs), password.toCharArray());
        } catch (KeyStoreException z) {
            logger.debug(z.getMessage(), z);
            throw new CapiException("KeyStoreException", 10035);
        } catch (IllegalArgumentException z) {
            logger.debug(z.getMessage(), z);
            throw new CapiException("IllegalArgumentException-Cannot instance PKCS12", 10035);
        } catch (IOException z) {
            logger.debug(z.getMessage(), z);
            throw new CapiException(z.getMessage(), 10036);
        } catch (NoSuchAlgorithmException z) {
            logger.debug(z.getMessage(), z);
            throw new CapiException("NoSuchAlgorithmException", 10035);
        } catch (CertificateException z) {
            logger.debug(z.getMessage(), z);
            throw new CapiException("CertificateException", 10035);
        } catch (ClassCastException z) {
            logger.debug(z.getMessage(), z);
            throw new CapiException("Invalid PKCS12", 10035);
        } catch (Exception y) {
            logger.debug(y.getMessage(), y);
            throw new CapiException("Internal error", 1003);
        }
        try {
            Enumeration el = p12.aliases();

            logger.debug("extracting pkcs12 key ...");

            // Takes the first alias that holds a private key and has a certificate, then stops.
            // Entries that have only a certificate, or a key without a certificate, are passed
            // over.
            while (el.hasMoreElements()) {
                privKey = null;
                java.security.cert.Certificate itCert = null;

                String itAlias = (String) el.nextElement();

                // The keystore password is also used to unlock the key entry, so files whose key
                // password differs fail here.
                if (p12.isKeyEntry(itAlias) && (privKey = (PrivateKey) p12.getKey(itAlias, password.toCharArray())) != null) {

                    if ((itCert = p12.getCertificate(itAlias)) != null) {
                        // The JCA certificate is re-encoded and wrapped in the library's
                        // Certificate type, which the provider's instCert expects.
                        cert = new Certificate(itCert.getEncoded());
                        break;
                    }
                }
            }

            // No usable key and certificate pair was found, so nothing has been written to the
            // token yet.
            if (cert == null) throw new CapiException("PKCS12 Key and Certificate not found", 10035);


            // Indices 2, 3, 7 and 8 of the X.509 keyUsage array are keyEncipherment,
            // dataEncipherment, encipherOnly and decipherOnly. A certificate with no keyUsage
            // extension is validity-checked. An expired one fails, and one not yet valid is
            // accepted.
            if( cert.getInternalCert().getKeyUsage() == null ||
                !(cert.getInternalCert().getKeyUsage()[2] || cert.getInternalCert().getKeyUsage()[3] ||
                  cert.getInternalCert().getKeyUsage()[7] || cert.getInternalCert().getKeyUsage()[8])){
                checkCertificateValidity(cert); // certificates with encipherment key usage skip the validity check
            }

            // The key length comes from the private key's modulus. A non-RSA key fails the cast
            // and ends as Internal error 1003.
            keylen = ((RSAKey)privKey).getModulus().bitLength();

        } catch (CapiException c) {
            logger.debug(c.getMessage(), c);
            throw c;
        } catch (Exception y1) {
            logger.debug(y1.getMessage(), y1);
            throw new CapiException("Internal error", 1003);
        }

        logger.debug("pkcs12 key length="+keylen);

        // This runs outside the try block above, so a length rejection reaches the caller as 10031
        // directly.
        checkKeyLength(keylen);

        if(usageCheck) {
            logger.debug("pkcs12 check key usage");
            // When requested, the provider compares the usage argument with the certificate's key
            // usage bits. A mismatch stops the import before anything is written.
            if (!tokenSpi.checkKeyUsage(usage, cert.getKeyUsageBits())) {
                throw new CapiException("Key usage not corresponding", 10037);
            }
        }

        // synchronized tokenspi
        synchronized (tokenSpi) {
            logger.debug("pkcs12 impcred ...");
            // impCred returns the identifier under which the key was stored. instCert and the
            // cleanup delete both use that id, not the caller's alias.
            String id = tokenSpi.impCred(alias, privKey, usage, mode);
            logger.debug("pkcs12 instcert...");
            try {
                tokenSpi.instCert(id, cert, false, skipCheck);
                logger.debug("pkcs12 instcert ok");
            } catch (CapiException z) {
                // If the certificate cannot be installed, the key just imported is deleted so that
                // no orphan key remains. The original exception is still the one thrown.
                logger.debug("install cert KO. Deleting keys for "+id+" ..." );
                try {
                    tokenSpi.deleteObject(id);
                    logger.debug("PKCS12 import failed. Keys deleted");
                } catch (CapiException k) {
                    logger.debug(k.getMessage(), k);
                    logger.debug("PKCS12 import failed. Keys left on token.");
                }
                throw z;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  certificateRequest (String)
    ///////////////////////////////////////////////////////////////////////////
    public final String certificateRequest(String alias, String orderRdn, String commonName, String organization,
                                           String organizationUnit1, String organizationUnit2, String organizationUnit3,
                                           String locality, String state, String country, String email,
                                           String description) throws CapiException {
        // Builds an X.500 subject from the named fields in the order given by orderRdn, then asks
        // the provider for a certificate request over the key at alias.
        logger.debug("certificateRequest (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null) throw new CapiException("Null parameters", 1001);
        // With no order given, RDNs are added as E, D, CN, OU3, OU2, OU1, O, L, ST, C.
        if (orderRdn == null) orderRdn = "E,D,CN,OU3,OU2,OU1,O,L,ST,C";
        // The "D" part of orderRdn is written under this attribute identifier, holding the
        // description argument.
        ASN1ObjectIdentifier certId = new ASN1ObjectIdentifier("2.5.4.13");
        if (!isLogged()) throw new CapiException("Session not opened", 10013);

        // converting Subject parametr in a X500 Format
        String message;
        X500Name subject;
        logger.debug("parsing orderRDN for subject creation");

        X500NameBuilder x500NameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        try {

            // Parts are split on commas and are not trimmed, so " CN" with a leading space falls
            // to the unsupported branch. Null or blank field values are skipped. With orderRdn
            // "CN,C", commonName "Test" and a blank country, the subject holds only CN=Test.
            StringTokenizer st = new StringTokenizer(orderRdn, ",");
            while (st.hasMoreTokens()) {
                String part = (st.nextToken()).toUpperCase();

                if (part.equalsIgnoreCase("CN")) {
                    if (commonName != null && !commonName.trim().equals("")) {
                        x500NameBuilder.addRDN(BCStyle.CN, commonName);
                    }
                } else if (part.equalsIgnoreCase("E")) {
                    if (email != null && !email.trim().equals("")) {
                        x500NameBuilder.addRDN(BCStyle.E, email);
                    }
                } else if (part.equalsIgnoreCase("D")) {
                    if (description != null && !description.trim().equals("")) {
                        x500NameBuilder.addRDN(certId, description);
                    }
                } else if (part.equalsIgnoreCase("O")) {
                    if (organization != null && !organization.trim().equals("")) {
                        x500NameBuilder.addRDN(BCStyle.O, organization);
                    }
                } else if (part.equalsIgnoreCase("OU1")) {
                    // The three organizational units all map to OU. Their relative order in the
                    // subject follows their position in orderRdn.
                    if (organizationUnit1 != null && !organizationUnit1.trim().equals("")) {
                        x500NameBuilder.addRDN(BCStyle.OU, organizationUnit1);
                    }
                } else if (part.equalsIgnoreCase("OU2")) {
                    if (organizationUnit2 != null && !organizationUnit2.trim().equals("")) {
                        x500NameBuilder.addRDN(BCStyle.OU, organizationUnit2);
                    }
                } else if (part.equalsIgnoreCase("OU3")) {
                    if (organizationUnit3 != null && !organizationUnit3.trim().equals("")) {
                        x500NameBuilder.addRDN(BCStyle.OU, organizationUnit3);
                    }
                } else if (part.equalsIgnoreCase("L")) {
                    if (locality != null && !locality.trim().equals("")) {
                        x500NameBuilder.addRDN(BCStyle.L, locality);
                    }
                } else if (part.equalsIgnoreCase("ST")) {
                    if (state != null && !state.trim().equals("")) {
                        x500NameBuilder.addRDN(BCStyle.ST, state);
                    }
                } else if (part.equalsIgnoreCase("C")) {
                    if (country != null && !country.trim().equals("")) {
                        x500NameBuilder.addRDN(BCStyle.C, country);
                    }
                } else
                    logger.debug("unsupported RDN type '" + part + "': skipped");
            }
            // An orderRdn with no matching or non-empty parts still builds, giving an empty
            // subject.
            subject = x500NameBuilder.build();

        } catch (Exception x) {
            logger.debug(x.getMessage(), x);
            throw new CapiException("Internal error", 1003);
        }

        // synchronized tokenspi
        synchronized (tokenSpi) {
            // The provider builds and returns the request text. Only this step holds the provider
            // lock.
            message = tokenSpi.certReq(alias, subject);
        }

        return message;
    }


    ///////////////////////////////////////////////////////////////////////////
    ///  certificateRequest (Hashtable)
    ///////////////////////////////////////////////////////////////////////////
    @Deprecated
    public final String certificateRequest(String alias, Hashtable subject) throws CapiException {
        // Older form that takes attribute identifiers mapped to string values instead of named
        // fields.
        logger.debug("certificateRequest (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null) throw new CapiException("Null parameters", 1001);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);

        // converting Subject parametr in a X500 Format
        String message;
        X500Name issuer;
        logger.debug("parsing orderRDN for subject creation");

        X500NameBuilder x500NameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        // Hashtable enumeration order is unspecified, so RDN order in the subject follows the
        // table's iteration, not insertion.
        Enumeration el = subject.keys();
        while (el.hasMoreElements()) {
            // Keys must be ASN1ObjectIdentifier and values String. Anything else fails the cast
            // and becomes Internal error 1003.
            ASN1ObjectIdentifier el2 = (ASN1ObjectIdentifier) el.nextElement();
            try {
                x500NameBuilder.addRDN(el2, (String) subject.get(el2));
                logger.debug("RDN: " + null);
            } catch (Exception x) {
                logger.debug(x.getMessage(), x);
                throw new CapiException("Internal error", 1003);
            }
        }
        issuer = x500NameBuilder.build();

        // synchronized tokenspi
        synchronized (tokenSpi) {
            message = tokenSpi.certReq(alias, issuer);
        }

        return message;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  exportPKCS12
    ///////////////////////////////////////////////////////////////////////////
    public final byte[] exportPKCS12(String alias, String password) throws CapiException {
        // Builds a PKCS#12 file in memory from the token's exported private key and the
        // certificate stored under the same alias.
        logger.debug("exportPKCS12 (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null || password == null) throw new CapiException("Null parameters", 1001);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);

        // synchronized tokenspi
        PrivateKey privKey;
        // The exported entry carries a chain of a single certificate, the one on the token. No
        // issuer certificates are added.
        X509Certificate[] chain = new X509Certificate[1];

        synchronized (tokenSpi) {
            // expCred reads the private key out of the token under the provider lock. The provider
            // decides whether the key may leave the token.
            privKey = tokenSpi.expCred(alias);
            tokenSpi.getCert(alias);
        }

        try {
            // load(null, null) initializes an empty keystore, which is required before entries can
            // be set.
            KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
            ks.load(null, null);

            // The certificate string from getCert is turned into bytes with the platform default
            // charset and parsed by the library Certificate.
            Certificate itCert = new Certificate(tokenSpi.getCert(alias).getBytes());

            chain[0] = itCert.getInternalCert();
            // The same password protects both the key entry and the whole store. Import reads
            // files back the same way.
            ks.setKeyEntry(alias, privKey, password.toCharArray(), chain);
            ByteArrayOutputStream fos = new ByteArrayOutputStream();
            ks.store(fos, password.toCharArray());

            byte[] result = fos.toByteArray();
            fos.close();
            // Failures while building or storing the keystore, including a certificate that cannot
            // be parsed, surface as Internal error 1003.
            return result;
        } catch (Exception x) {
            logger.debug(x.getMessage(), x);
            throw new CapiException("Internal error", 1003);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  installCertificate (byte[])
    ///////////////////////////////////////////////////////////////////////////
    @Deprecated
    public final void installCertificate(String alias, byte[] value, boolean type) throws CertificateExpiredException, CapiException {
        // Delegates with skipCheck false.
        installCertificate (alias, value, type, false);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  installCertificate (byte[])
    ///////////////////////////////////////////////////////////////////////////
    @Deprecated
    public final void installCertificate(String alias, byte[] value, boolean type, boolean skipCheck) throws CertificateExpiredException, CapiException {
        logger.debug("installCertificate (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null || alias.length()==0 || value == null) throw new CapiException("Null parameters", 1001);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);

        // Unlike the import paths, this one checks validity regardless of key usage. It throws
        // CertificateExpiredException for an expired certificate and accepts one not yet valid.
        Certificate cert = new Certificate(value);
        checkCertificateValidity(cert);

        // synchronized tokenspi
        synchronized (tokenSpi) {
            // The boolean type argument is forwarded to instCert as is.
            tokenSpi.instCert(alias, cert, type, skipCheck);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  requestRenewal
    ///////////////////////////////////////////////////////////////////////////
    public final String requestRenewal(String alias1, boolean aliasrule, String alias2, int mode) throws CapiException {
        logger.debug("installCertificate (alias= "+alias1+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias1 == null || alias1.length()==0) throw new CapiException("Null parameters", 1001);
        checkRange("mode", mode, 0, 2);

        // When no target alias is given, "_NEW" is appended, so "sign" renews into "sign_NEW".
        // This default is set before the session check.
        if (alias2 == null) alias2 =  alias1 + "_NEW";
        if (!isLogged()) throw new CapiException("Session not opened", 10013);

        String message;
        // synchronized tokenspi
        synchronized (tokenSpi) {
            // The provider performs the renewal request using both aliases, the aliasrule flag and
            // the mode, and returns its text.
            message = tokenSpi.reqRenew(alias1, aliasrule, alias2, mode);
        }
        return message;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  listObjects
    ///////////////////////////////////////////////////////////////////////////
    public final String[] listObjects(String label, byte type) throws CapiException {
        logger.debug("listObjects");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        // label and type are passed through unchecked. A null label is allowed here.
        return tokenSpi.listObjects(label, type);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  deleteObject
    ///////////////////////////////////////////////////////////////////////////
    public final void deleteObject(String alias) throws CapiException {
        logger.debug("deleteObject (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null || alias.length()==0) throw new CapiException("Null parameters", 1001);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        // synchronized tokenspi
        synchronized (tokenSpi) {
            // Deletes under the provider lock. Other paths also use deleteObject to undo failed
            // key generation or imports.
            tokenSpi.deleteObject(alias);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  renameObject
    ///////////////////////////////////////////////////////////////////////////
    public final void renameObject(String alias, String newAlias, int mode) throws CapiException {
        logger.debug("renameObject (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null || newAlias == null || alias.length()==0 || newAlias.length()==0) throw new CapiException("Null parameters", 1001);
        // Renaming an alias to itself is refused with 1002 before mode and session are checked.
        if (alias.equals(newAlias)) throw new CapiException("Wrong parameters", 1002);
        checkRange("mode", mode, 0, 2);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        // synchronized tokenspi
        synchronized (tokenSpi) {
            tokenSpi.renameObject(alias, newAlias, mode);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  getObjectType
    ///////////////////////////////////////////////////////////////////////////
    public final byte getObjectType(String alias) throws CapiException {
        logger.debug("getObjectType (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null) throw new CapiException("Null parameters", 1001);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        // The byte returned here is what canExportKeys tests against mask 0xc.
        return tokenSpi.getObjectType(alias);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  getObjectID
    ///////////////////////////////////////////////////////////////////////////
    public final String getObjectID(String alias) throws CapiException {
        logger.debug("getObjectType (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null) throw new CapiException("Null parameters", 1001);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        // Returns the provider's object identifier for the alias as a string.
        return tokenSpi.getObjectID(alias);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  getkeyUsage
    ///////////////////////////////////////////////////////////////////////////
    public final int getKeyUsage(String alias) throws CapiException {
        logger.debug("getKeyUsage (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null) throw new CapiException("Null parameters", 1001);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        // The fixed true is the provider's second argument.
        return tokenSpi.getKeyUsage(alias, true);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  getKeyLength
    ///////////////////////////////////////////////////////////////////////////
    public final int getKeyLength(String alias) throws CapiException {
        logger.debug("getKeyLength (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null) throw new CapiException("Null parameters", 1001);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        // Asks the provider for the key length of the object under alias.
        return tokenSpi.getKeyLength(alias);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  getObjectSize
    ///////////////////////////////////////////////////////////////////////////
    public int getObjectSize(String alias) throws CapiException {
        logger.debug("getObjectSize (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null) throw new CapiException("Null parameters", 1001);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        // Asks the provider for the stored size of the object under alias.
        return tokenSpi.getObjectSize(alias);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  getFreeSpace
    ///////////////////////////////////////////////////////////////////////////
    public long getFreeSpace() throws CapiException {
        logger.debug("getFreeSpace");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Reports the token's free space and needs no session.
        return tokenSpi.getFreeSpace();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  canUnblock
    ///////////////////////////////////////////////////////////////////////////
    public int canUnblock() throws CapiException {
        logger.debug("canUnblock");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // unblockPIN uses this value to decide whether to proceed.
        return tokenSpi.canUnblock();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  unblockPIN
    ///////////////////////////////////////////////////////////////////////////
    public final void unblockPIN(String puk, String newPin) throws CapiException {
        logger.debug("UnblockPIN");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (puk == null || newPin == null) throw new CapiException("Null parameters", 1001);
        // A result of 0 means no unblock, and 1 means the vendor tool is required, which
        // reinitializes the token. Both throw 1004. Any other value lets the PUK unblock go ahead.
        switch (tokenSpi.canUnblock()) {
        case 0:
            throw new CapiException("The token cannot be unblocked",  1004);
        case 1:
            throw new CapiException("The token can be unblocked using the vendor tool but it will be reinitialized",  1004);
        default:
            break;
        }
        // synchronized tokenspi
        synchronized (tokenSpi){
            tokenSpi.unblockPIN(puk, newPin);
        }

        logger.debug("unblockPIN OK");
    }


    ///////////////////////////////////////////////////////////////////////////
    /**
     * Reads the ATR from PCSC.
     *
     * @return the ATR bytes, or null if no ATR was detected
     */
    ///////////////////////////////////////////////////////////////////////////
    private static byte[] readAtrFromPcsc() {
        // Creates a new PCSC6 for each call. Any exception or an empty ATR ends as null instead of
        // an error, so callers must handle null.
        logger.debug("[getATR6] ...");

        PCSC6 pcsc6 = null;
        try {
            pcsc6 = new PCSC6();
            byte[] atr = pcsc6.getATR();
            if (atr == null || atr.length == 0) {
                logger.debug("[getATR6] No ATR detected.");
                return null;
            }
            // The hex form is built only for logging. The raw bytes are returned.
            String atrValue = Util.dumpHex(atr);
            logger.debug ("[getATR6]atrValue: " + atrValue );

            return atr;

        } catch (Exception e) {
            logger.debug("[getATR6] Exception " + e.getMessage());
            logger.debug(e.getMessage(), e);
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * @return Reader connected to the PCSC interface
     * @throws java.lang.Exception if the Java version is older than 1.6 or the readers cannot be read
     */
    public static String[] getPCSCReaders6() throws Exception {

        // Versions are compared as strings. "1.5.0" sorts before "1.6" and is refused, while
        // "1.8.0" and "11.0.2" sort after it and proceed.
        String newJavaVersion = "1.6";

        String version = System.getProperty("java.version");
        logger.debug("[getPCSCReaders6] Java Version: " + version);

        if ( version.compareTo(newJavaVersion) < 0 ) {
            //protect from old java version
            throw new Exception("Java Version " + version + " not support this method");
        }

        try {
            // The class is loaded and called by reflection through Token's class loader.
            // getPcscReaders is called with no arguments.
            ClassLoader cl = Token.class.getClassLoader();
            Class PCSCReaders = null;
            PCSCReaders = cl.loadClass("it.sellatec.ellips.util.java6.PCSC6");

            Object myPCSC = null;
            myPCSC = PCSCReaders.newInstance();

            Method getReaders = null;
            getReaders = PCSCReaders.getMethod("getPcscReaders", null);

            String readers[] = null;
            readers = (String[]) getReaders.invoke(myPCSC, null);

            // No readers gives null, not an empty array.
            if (readers == null || readers.length == 0) {
                logger.debug("[getPCSCReaders6] No reader detected.");
                return null;
            }

            String[] readerList = new String[readers.length];

            logger.debug("[getPCSCReaders6] N. readers detected: " + readers.length);

            for (int i = 0; i < readers.length; i++) {
                logger.debug("[getPCSCReaders6] Slot n. " + i + " Reader: " + readers[i]);
                // Names are trimmed. The array position is the slot number used in the log line
                // above.
                readerList[i] = readers[i].trim();
            }

            return readerList;

        } catch (Exception e) {
            logger.debug("[getPCSCReaders6] Exception " + e.getMessage());
            logger.debug(e.getMessage(), e) ;
            // Reflection or reader errors are logged and rethrown unchanged to the caller.
            throw e;
        }
    }
    /**
     * The version is read only for the log. The result is that of readAtrFromPcsc, which may be
     * null.
     */
    public static final byte[] getATR() {
        String version = System.getProperty("java.version");
        logger.debug("[getATR] Java Version: " + version);
        return readAtrFromPcsc();
    }


    ///////////////////////////////////////////////////////////////////////////
    /// getlibNameFromID
    ///////////////////////////////////////////////////////////////////////////
    protected String getlibNameFromID(String theLibId) {
        // Resolves a library ID to its configured library path using the same key choice as
        // initFromLibId, returning null for an unknown ID or a missing key.
        try {
            String itIndex;

            logger.debug("finding libName for ID <" + theLibId + ">");

            if ((itIndex = (String) libIdIndex.get(theLibId)) == null) {
                logger.debug("ID not present");
                return null;
            }

            logger.debug("found   position <" + itIndex + ">");

            // For index "2", Windows or an unknown OS reads "lib.2.p11lib". On another OS it reads
            // "lib.2.p11lib." followed by the os.name value.
            if (osName == null || osName.startsWith("Win")) {
                String p11lib = getConfigValue("lib." + itIndex +".p11lib");
                logger.debug("lib." + itIndex + ".p11lib=" + p11lib);
                return p11lib;
            } else {
                String p11lib = getConfigValue("lib." + itIndex +".p11lib." + osName);
                logger.debug("lib." + itIndex + ".p11lib." + osName + "=" + p11lib);
                return p11lib;
            }
        } catch (Exception z) {
            // Errors, including a null libIdIndex after a failed static load, give null rather
            // than an exception.
            logger.debug(z.getMessage(), z);
            return null;
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    /// getLibNamesfromSmartcardInfo
    ///////////////////////////////////////////////////////////////////////////
    public String[] getLibNamesfromSmartcardInfo(KnownSmartcardInfo sc) {
        // Returns the primary library path first, then one path per backup ID. A backup value
        // "A;B" gives three entries, and IDs that cannot be resolved leave null entries.
        try {
            String tLibNamesFromID[];
            String tLibNames[];
            tLibNamesFromID = new String[2];

            tLibNamesFromID[0] = sc.getP11LibraryID();
            tLibNamesFromID[1] = sc.getBackupP11LibraryID();

            tLibNames = new String[2];
            tLibNames[0] = getlibNameFromID(tLibNamesFromID[0]);

            // Without a backup ID, the result has a single element holding the primary path, which
            // may itself be null.
            if (tLibNamesFromID[1] == null) {
                String x = tLibNames[0];
                tLibNames = new String[1];
                tLibNames[0] = x;
            } else {
                String tLibs[] = tLibNamesFromID[1].split(";");
                if (tLibs != null && tLibs.length > 0) {
                    String x = tLibNames[0];
                    tLibNames = new String[tLibs.length + 1];

                    tLibNames[0] = x;
                    for (int i = 0; i < tLibs.length; i++) {
                        tLibNames[1 + i] = getlibNameFromID(tLibs[i]);
                    }

                } else {
                    String x = tLibNames[0];
                    tLibNames = new String[1];
                    tLibNames[0] = x;
                }
            }
            return tLibNames;
        } catch (Exception z) {
            logger.debug(z.getMessage(), z);
        }
        return null;
    }


    ///////////////////////////////////////////////////////////////////////////
    /// init
    ///////////////////////////////////////////////////////////////////////////
    public final void init(KnownSmartcardInfo sc) throws CapiException {
        // Tries the card's primary library ID first. Its failure is logged and the backup IDs are
        // tried next.
        logger.debug("init... "+sc.getDescription());

        try {
            String tLibNamesFromID[];

            tLibNamesFromID = new String[2];

            tLibNamesFromID[0] = sc.getP11LibraryID();
            tLibNamesFromID[1] = sc.getBackupP11LibraryID();

            for (int i = 0; i < tLibNamesFromID.length; i++) {
                if (tLibNamesFromID[i] == null) {
                    continue;
                }

                // Only the primary attempt is caught here. If it succeeds the method returns at
                // once.
                if (i == 0) {
                    try {
                        initFromLibId(tLibNamesFromID[i]);
                        return;
                    } catch (Exception z) {
                        logger.debug(z.getMessage(), z);
                        // no-fatal
                    }
                } else {
                    // The backup list is handed to init(String[]), and its success or exception is
                    // the final outcome.
                    init(tLibNamesFromID[i].split(";"));
                    return;
                }
            }
        } catch (Exception z) {
            logger.debug(z.getMessage(), z);
            throw new CapiException("Internal error", 1003);  // fatal error
        }

        // Reached when the primary failed or was missing and no backup ID was set.
        throw new CapiException("No smartcard", 10000);
    } // INIT


    ///////////////////////////////////////////////////////////////////////////
    /// init
    ///////////////////////////////////////////////////////////////////////////
    public final void init(String[] toCheck) throws CapiException {
        try {
            // Tries the IDs in array order and stops at the first that initializes. Failures are
            // logged and the next ID is tried, and null entries are skipped.
            for (int i = 0; i < toCheck.length; i++) {
                if (toCheck[i] == null) {
                    continue;
                }

                try {
                    String id = toCheck[i];
                    logger.debug(i + ":" + id);
                    initFromLibId(id);
                    return;
                } catch (Exception z) {
                    logger.debug(z.getMessage(), z);
                    // No-fatal
                }
            }
        } catch (Exception z) {
            logger.debug(z.getMessage(), z);
            // A null array fails before the loop and is reported as Internal error 1003.
            throw new CapiException("Internal error", 1003);  // fatal error
        }

        // All listed IDs failed or were null.
        throw new CapiException("No smartcard", 10000);
    }

    ///////////////////////////////////////////////////////////////////////////
    /// init con controllo slot certificato
    ///////////////////////////////////////////////////////////////////////////
    public final void init(String[] toCheck, boolean certSlotCheckNeeded) throws CapiException {
        // Like init(String[]), but tears down an existing token before each attempt and logs the
        // serial number once an attempt succeeds.
        if (certSlotCheckNeeded) {
            try {
                for (int i = 0; i < toCheck.length; i++) {
                    if (toCheck[i] == null) {
                        continue;
                    }

                    try {
                        String id = toCheck[i];
                        logger.debug(i + ":" + id);
                        if(tokenSpi != null){
                            // Destroying first keeps init from failing with 10002 when a previous
                            // attempt or another caller left a token initialized.
                            destroy();
                        }
                        initFromLibId(id);
                        // getSerialNumber runs inside the try. If it throws, the attempt counts as
                        // failed, the next ID is tried, and its destroy call clears the token just
                        // created.
                        logger.info("Carta inserita e verificata - SerialNumber" + getSerialNumber());
                        return;
                    } catch (Exception z) {
                        logger.debug(z.getMessage(), z);
                        // No-fatal
                    }
                }
            } catch (Exception z) {
                logger.debug(z.getMessage(), z);
                throw new CapiException("Internal error", 1003);  // fatal error
            }

            throw new CapiException("No smartcard", 10000);
        } else {
            // Without the check, this uses the plain list init, which does not destroy an existing
            // token.
            this.init(toCheck);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    /// Static (tables) interface to get token info
    /// describeATR
    ///////////////////////////////////////////////////////////////////////////
    /**
     * @return stringa descrittiva del token in funzione dell'ATR.
     */
    public static final String describeATR(byte atr[]) {
        // Converts the ATR to lower-case hex, tries the exact "<ATR>.descr" key, then getMatching.
        // It returns null when nothing is found or an error occurs.
        logger.debug("describeATR ");
        try {
            String sATR = ATR.toHexString(atr).toLowerCase();

            logger.debug("finding descr for ATR <" + sATR + ">");

            String itDescr = null;

            if ((itDescr = atrTable.get(sATR + ".descr")) == null) {
                logger.debug("getMatching ATR <"+sATR+">");

                itDescr = atrTable.getMatching(sATR + ".descr");
            }

            logger.debug("found description for ATR <" + itDescr + ">");

            return itDescr;

        } catch (Exception z) {
            logger.debug(z.getMessage(), z);
        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// registerNewSmartCard
    ///////////////////////////////////////////////////////////////////////////
    public static void registerNewSmartCard(KnownSmartcardInfo[] itsEventSc) {
        // Each entry needs an ATR, a description and a primary library ID. Incomplete entries are
        // skipped, and the backup ID may be null.
        try {
            for (int i = 0; i < itsEventSc.length; i++) {
                if (itsEventSc[i].getATR() == null ||
                    itsEventSc[i].getDescription() == null ||
                    itsEventSc[i].getP11LibraryID() == null) {
                    logger.debug("NULL atr or description or P11 for item n. " + i + " ...item skipped...");
                    continue;
                }

                int j;
                // Known cards are matched by exact, case-sensitive string comparison of the ATR.
                // The first match is updated in place.
                for (j = 0; j < knownSmartcards.length; j++) {
                    if (knownSmartcards[j].getATR() != null &&
                        itsEventSc[i].getATR().equals(knownSmartcards[j].getATR())) {
                        logger.debug("overwriting smart card info in token list...");
                        knownSmartcards[j].setDescription(itsEventSc[i].getDescription());
                        knownSmartcards[j].setP11LibraryID(itsEventSc[i].getP11LibraryID());
                        knownSmartcards[j].setBackupP11LibraryID(itsEventSc[i].getBackupP11LibraryID());
                        logger.debug("token ATR = "+itsEventSc[i].getATR());
                        logger.debug("token des = "+itsEventSc[i].getDescription());
                        logger.debug("token lib = "+itsEventSc[i].getP11LibraryID());
                        if (itsEventSc[i].getBackupP11LibraryID() != null)
                            logger.debug("token bk lib = "+itsEventSc[i].getBackupP11LibraryID());

                        // update file pkcs11devices.properties
                        int nCards = (Integer.parseInt((String) devicesConfig.get("ncards")));
                        for (int t=1; t<=nCards; t++){
                            String sATR = (String) devicesConfig.get("card."+t+".ATR");
                            if (sATR != null && sATR.equals(itsEventSc[i].getATR())){
                                devicesConfig.put("card." + t + ".descr", itsEventSc[i].getDescription());
                                devicesConfig.put("card." + t + ".lib", itsEventSc[i].getP11LibraryID());
                                if (itsEventSc[i].getBackupP11LibraryID() != null)
                                    devicesConfig.put("card." + t + ".backuplib", itsEventSc[i].getBackupP11LibraryID());
                                logger.debug("updated p11list ");
                                break;
                            }
                        }
                        // update ATR table
                        if( atrTable.containsKey(itsEventSc[i].getATR()+".lib0")) {
                            atrTable.put(itsEventSc[i].getATR()+".lib0", itsEventSc[i].getP11LibraryID());
                            if (itsEventSc[i].getBackupP11LibraryID() != null)
                                atrTable.put(itsEventSc[i].getATR()+".lib1", itsEventSc[i].getBackupP11LibraryID());
                            logger.debug("updated atr list... ");
                        }

                        break;
                    }
                }

                // No known card matched, so the array is rebuilt one element longer with the new
                // card appended at the end.
                if (j == knownSmartcards.length) {
                    logger.debug("adding smart card info to token list...");
                    Vector scTmp = new Vector();
                    for (int k = 0; k < knownSmartcards.length; k++)
                        scTmp.add(knownSmartcards[k]);
                    scTmp.add(new KnownSmartcardInfo(itsEventSc[i].getATR(), itsEventSc[i].getDescription(), itsEventSc[i].getP11LibraryID(), itsEventSc[i].getBackupP11LibraryID()));
                    knownSmartcards = new KnownSmartcardInfo[j + 1];
                    scTmp.toArray(knownSmartcards);
                    logger.debug("token ATR = "+itsEventSc[i].getATR());
                    logger.debug("token des = "+itsEventSc[i].getDescription());
                    logger.debug("token lib = "+itsEventSc[i].getP11LibraryID());
                    if (itsEventSc[i].getBackupP11LibraryID() != null)
                        logger.debug("token bk lib = "+itsEventSc[i].getBackupP11LibraryID());

                    // update file pkcs11devices.properties
                    int nCards = (Integer.parseInt((String) devicesConfig.get("ncards"))) + 1;
                    devicesConfig.put("card." + nCards + ".ATR", itsEventSc[i].getATR());
                    devicesConfig.put("card." + nCards + ".descr", itsEventSc[i].getDescription());
                    devicesConfig.put("card." + nCards + ".lib", itsEventSc[i].getP11LibraryID());
                    // The backup key is written even when the value is null, which a HashMap
                    // accepts.
                    devicesConfig.put("card." + nCards + ".backuplib", itsEventSc[i].getBackupP11LibraryID());
                    devicesConfig.put("ncards", nCards + "");
                    logger.debug("updated p11list ");

                    // update ATR table
                    atrTable.put(itsEventSc[i].getATR()+".lib0", itsEventSc[i].getP11LibraryID());
                    if (itsEventSc[i].getBackupP11LibraryID() != null)
                        atrTable.put(itsEventSc[i].getATR()+".lib1", itsEventSc[i].getBackupP11LibraryID());
                    logger.debug("updated atr list... ");

                }
            }
        } catch(Exception z) {
            // Errors stop processing of the remaining entries. Changes already made stay in place.
            logger.debug(z.getMessage(), z);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    /// registerNewP11Library
    ///////////////////////////////////////////////////////////////////////////
    public static void registerNewP11Library(KnownP11LibraryInfo[] itsEventLib) {
        // All six fields must be non-null, or the entry is skipped.
        try {
            for (int i = 0; i < itsEventLib.length; i++) {
                if (itsEventLib[i].getID() == null ||
                    itsEventLib[i].getDescription() == null ||
                    itsEventLib[i].getp11lib() == null ||
                    itsEventLib[i].getslot() == null ||
                    itsEventLib[i].getflags() == null ||
                    itsEventLib[i].gettimeout() == null) {
                    logger.debug("Null param in KnownP11LibraryInfo for item n. " + i + " ...item skipped...");
                    continue;
                }

                int j;
                for (j = 0; j < knownP11Libraries.length; j++) {
                    // Libraries are matched by ID. The first match has its settings replaced in
                    // place.
                    if (itsEventLib[i].getID().equals(knownP11Libraries[j].getID())) {
                        logger.debug("overwriting p11 info in token list...");
                        knownP11Libraries[j].setDescription(itsEventLib[i].getDescription());
                        knownP11Libraries[j].setp11lib(itsEventLib[i].getp11lib());
                        knownP11Libraries[j].setflags(itsEventLib[i].getflags());
                        knownP11Libraries[j].setslot(itsEventLib[i].getslot());
                        knownP11Libraries[j].settimeout(itsEventLib[i].gettimeout());
                        logger.debug("P11 ID = "+itsEventLib[i].getID());
                        logger.debug("P11 des = "+itsEventLib[i].getDescription());
                        logger.debug("P11 lib = "+itsEventLib[i].getp11lib());

                        // update file pkcs11devices.properties
                        int nLibs = (Integer.parseInt((String) devicesConfig.get("nlibs")));
                        for (int k=1; k<=nLibs; k++){
                            String sID = (String) devicesConfig.get("lib."+k+".ID");
                            if (sID != null && sID.equals(itsEventLib[i].getID())){
                                devicesConfig.put("lib." + k + ".descr", itsEventLib[i].getDescription());
                                devicesConfig.put("lib." + k + ".p11lib", itsEventLib[i].getp11lib());
                                // On a non-Windows OS the path is also stored under the
                                // OS-specific key, which is the key that initFromLibId reads
                                // there.
                                if (osName != null && !osName.startsWith("Win"))
                                    devicesConfig.put("lib." + k + ".p11lib." + osName, itsEventLib[i].getp11lib());
                                devicesConfig.put("lib." + k + ".slot", itsEventLib[i].getslot());
                                devicesConfig.put("lib." + k + ".flags", itsEventLib[i].getflags());
                                devicesConfig.put("lib." + k + ".timeout", itsEventLib[i].gettimeout());
                                logger.debug("updated p11list ");
                                break;
                            }
                        }


                        // modify ATR table items that refers to this ID
                        for (int k=0; k<knownSmartcards.length; k++){
                            if (itsEventLib[i].getID().equals(knownSmartcards[k].getP11LibraryID())){
                                String ATR = knownSmartcards[k].getATR();
                                if( atrTable.containsKey(ATR+".lib0")) {
                                    atrTable.put(ATR+".lib0", itsEventLib[i].getID());
                                    logger.debug("updated atr list... "+ATR+".lib0: "+itsEventLib[i].getID());
                                }
                            }
                        }

                        break;
                    }
                }

                // A new ID is appended to the array and takes config number nlibs+1. libIdIndex is
                // updated, so initFromLibId resolves it straight away.
                if (j == knownP11Libraries.length) {
                    logger.debug("adding P11 to the list ...");
                    Vector scTmp = new Vector();
                    for (int k = 0; k < knownP11Libraries.length; k++)
                        scTmp.add(knownP11Libraries[k]);
                    scTmp.add(new KnownP11LibraryInfo(itsEventLib[i].getID(), itsEventLib[i].getDescription(), itsEventLib[i].getp11lib(), itsEventLib[i].getslot(), itsEventLib[i].getflags(), itsEventLib[i].gettimeout()));
                    knownP11Libraries = new KnownP11LibraryInfo[j + 1];
                    scTmp.toArray(knownP11Libraries);
                    logger.debug("P11 ID = "+itsEventLib[i].getID());
                    logger.debug("P11 des = "+itsEventLib[i].getDescription());
                    logger.debug("P11 lib = "+itsEventLib[i].getp11lib());

                    // update file pkcs11devices.properties
                    int nLibs = (Integer.parseInt((String) devicesConfig.get("nlibs"))) + 1;
                    devicesConfig.put("lib." + nLibs + ".ID", itsEventLib[i].getID());
                    devicesConfig.put("lib." + nLibs + ".descr", itsEventLib[i].getDescription());
                    devicesConfig.put("lib." + nLibs + ".p11lib", itsEventLib[i].getp11lib());
                    if (osName != null && !osName.startsWith("Win"))
                        devicesConfig.put("lib." + nLibs + ".p11lib." + osName, itsEventLib[i].getp11lib());
                    devicesConfig.put("lib." + nLibs + ".slot", itsEventLib[i].getslot());
                    devicesConfig.put("lib." + nLibs + ".flags", itsEventLib[i].getflags());
                    devicesConfig.put("lib." + nLibs + ".timeout", itsEventLib[i].gettimeout());

                    devicesConfig.put("nlibs", nLibs + "");
                    libIdIndex.put(itsEventLib[i].getID(), nLibs + "");
                    logger.debug("updated p11list and id_p11list");
                }
            }
        } catch(Exception z) {
            logger.debug(z.getMessage(), z);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    /// init
    ///////////////////////////////////////////////////////////////////////////
    public final void init(KnownP11LibraryInfo lib) throws CapiException {
        // Initializes directly from the library's ID, with no fallback. Both CapiException and
        // other failures propagate as errors.
        logger.debug("init... "+lib.getDescription());

        try {
            initFromLibId(lib.getID());
            return;
        } catch (CapiException z) {
            // fatal error
            logger.debug(z.getMessage(), z);
            throw z;
        } catch (Exception z) {
            // fatal error
            logger.debug(z.getMessage(), z);
            throw new CapiException("Internal error", 1003);
        }
    } // INIT


    ///////////////////////////////////////////////////////////////////////////
    /// setSlot
    ///////////////////////////////////////////////////////////////////////////
    public final void setSlot(String slotValue)
    {
        logger.debug("setting slot value to: " + slotValue);
        // The value replaces the configured slot in the next initFromLibId until destroy clears
        // it. It does not affect a token already initialized.
        slot = slotValue;
    }


    /**
     * Tries to init the token from the ATR of the inserted card.
     *
     * @throws CapiException
     * @throws ATRException
     */
    ///////////////////////////////////////////////////////////////////////////
    ///  init (tokens)
    ///////////////////////////////////////////////////////////////////////////
    public final void init() throws ATRException, CapiException {
        // Reads the card's ATR, looks up the primary then the backup library IDs for it, and
        // initializes from the first that works.
        logger.debug("Token.init() start");
        try {
            // Get ATR from OS
            byte[] atr = getATR();
            // The hex ATR is lower-cased before lookup. A zero-length result is treated as no
            // card.
            String  sATR = ATR.toHexString(atr).toLowerCase();

            if ((sATR == null) || (sATR.length() == 0)) {
                // No ATR; none card inserted...
                logger.error("No ATR returned");
                // This is thrown inside the try, so the generic handler below rethrows it as
                // Internal error 1003.
                throw new CapiException("No ATR returned", 1003);
            }

            String itLib = null;

            logger.debug("finding lib for ATR <" + sATR + ">");

            // Round 0 uses lib0. A failure there is logged and round 1 follows. Round 1 uses lib1,
            // split on ";", through init(String[]), whose outcome is final.
            for (int i = 0; i < 2; i++) {

                if ((itLib = atrTable.get(sATR + ".lib" + i)) == null) {

                    logger.debug("getMatching ATR <" + sATR + ">");

                    // The exact key missed, so getMatching is asked for the same key. A null
                    // result skips this round.
                    itLib = atrTable.getMatching(sATR + ".lib" + i);

                    if (itLib == null) {
                        continue;
                    }

                    logger.debug("found lib for ATR <" + itLib + ">");
                }

                if (i == 0) {
                    logger.debug(i + ":" + sATR + ":" + itLib);
                    try {
                        initFromLibId(itLib);
                        return;
                    } catch (Exception z) {
                        logger.debug(z.getMessage(), z);
                        // no-fatal
                    }
                } else {
                    logger.debug(i + ":" + sATR + ":" + itLib);
                    init(itLib.split(";"));
                    return;
                }
            }

        } catch (ATRException z) {
            logger.debug(z.getMessage(), z);
            // ATR errors pass through as ATRException. Other failures become Internal error 1003.
            throw z;
        } catch (Exception z) {
            logger.debug(z.getMessage(), z);
            throw new CapiException("Internal error", 1003);
        } finally {
            logger.debug("Token.init() end");
        }
        // Neither a primary nor a backup library was configured for this ATR.
        throw new CapiException("No smartcard", 10000);
    }

    ///////////////////////////////////////////////////////////////////////////
    /// verifyATRMatchTokenConfig
    ///////////////////////////////////////////////////////////////////////////
    public boolean verifyATRMatchTokenConfig() throws CapiException {
        // Returns false only when the config lists libraries for the inserted card and none of
        // them is the loaded one. No ATR, an error or a token that is not inserted all give true.
        logger.debug("verifyATRMatchTokenConfig");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        try {

            if (!isAvailable() ) {
                // This exception is caught by the handler below, so a missing token also ends with
                // true.
                throw new CapiException("Token not inserted", 10011);
            }

            // Get ATR from OS
            byte[] atr = getATR();
            // The ATR is not lower-cased here. The overload lower-cases it before lookup.
            String  sATR = ATR.toHexString(atr);
            if ((sATR == null) || (sATR.length() == 0)) {
                // No ATR; none card inserted...
                return true;
            }

            if (!verifyATRMatchTokenConfig(sATR) ) {
                return false;
            }
            return true;

        } catch (ATRException z) {
            logger.debug(z.getMessage(), z);
        } catch (Exception z) {
            logger.debug(z.getMessage(), z);
        }
        return true; // al fine di andare avanti
    }

    ///////////////////////////////////////////////////////////////////////////
    /// verifyLibraries
    ///////////////////////////////////////////////////////////////////////////
    private boolean verifyLibraries(String[] toCheck)
    {
        // Returns true as soon as one listed ID resolves to the library the provider has loaded.
        // Null entries and per-ID errors are skipped.
        try {
            for (int i = 0; i < toCheck.length; i++) {
                if (toCheck[i] == null) {
                    continue;
                }

                try {
                    String id = toCheck[i];
                    logger.debug(i + ":" + id);
                    if (verifyLibrary(id)) {
                        return true;
                    }
                } catch (Exception z) {
                    logger.debug(z.getMessage(), z);
                    // No-fatal
                }
            }
        } catch (Exception z) {
            logger.debug(z.getMessage(), z);
            // fatal error
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// verifyLibrary
    ///////////////////////////////////////////////////////////////////////////
    private static boolean verifyLibrary(String theLibId)
    {
        // Resolves the ID to its configured path as initFromLibId does, then compares the file
        // name part with the provider's library name, ignoring case. "/usr/lib/libtoken.so" and
        // "libtoken.so" both reduce to "libtoken.so" and match.
        try
            {
            String itIndex;

            logger.debug("finding args for ID <" + theLibId + ">");

            // An ID not in the index cannot be the loaded library, so the result is false.
            if ((itIndex = (String) libIdIndex.get(theLibId)) == null) {
                return false;
            }

            logger.debug("found   position <" + itIndex + ">");

            String p11lib;

            if (osName == null || osName.startsWith("Win")) {
                p11lib = getConfigValue("lib." + itIndex +".p11lib");
                logger.debug("lib." + itIndex + ".p11lib=" + p11lib);
            } else {
                p11lib = getConfigValue("lib." + itIndex +".p11lib." + osName);
                logger.debug("lib." + itIndex + ".p11lib." + osName + "=" + p11lib);
            }
            logger.debug (theLibId+":"+getConfigValue("lib." + itIndex +".descr"));

            logger.debug ("verifying ... ");

            // confronto p11lib (Percorso nella pkcs11devices.properties) con tokenSpi.getLibName() (es. nome dll)
            // al netto del percorso
            String name = tokenSpi.getLibName();
            try
                {
                // Only the final path element is compared, so the same library loaded from another
                // directory still matches.
                File file1 = new File(name);
                File file2 = new File(p11lib);
                if (file1.getName() != null && file2.getName() != null)
                    {
                    name = file1.getName();
                    p11lib = file2.getName();
                    }
                }
            catch (Exception npe)
                {
                logger.debug(npe.getMessage(), npe);
                }
            // A null name from the provider gives false.
            if (tokenSpi != null && name != null && p11lib.compareToIgnoreCase(name) == 0)
                {
                logger.debug("verifyLib returning true");
                return true;
                }
            logger.debug("verifyLib returning false");
            return false;
            }
        catch (Exception z)
            {
            logger.debug(z.getMessage(), z);
            }
        return false;
        }

    ///////////////////////////////////////////////////////////////////////////
    /// verifyATRMatchTokenConfig
    ///////////////////////////////////////////////////////////////////////////
    public boolean verifyATRMatchTokenConfig(String sATR) {
        // testResult becomes true once any library entry exists for the ATR. The method then
        // returns false unless one of them matched, and returns true when the config has no entry
        // for this card.
        boolean testResult = false;
        try {
            if (sATR == null || sATR.length() == 0)
                return true;

            // Lower-cased to match the form used by init() and describeATR.
            sATR = sATR.toLowerCase();

            logger.debug("finding lib for ATR <"+sATR+">");

            String itLib = null;
            for (int i=0; i<2; i++) {
                if ((itLib = atrTable.get(sATR + ".lib" + i)) == null) {
                    logger.debug("getMatching ATR <"+sATR+">");
                    itLib = atrTable.getMatching(sATR + ".lib" + i);
                    if (itLib == null) {
                        continue;
                    }
                    else {
                        logger.debug("found lib for ATR <"+itLib+">");
                    }
                }
                testResult = true;

                // The primary ID is verified alone. The backup value is split on ";" and each ID
                // is checked through verifyLibraries.
                if (i == 0) {
                    logger.debug(i + ":" + sATR + ":" + itLib);
                    try {
                        if (verifyLibrary(itLib))
                            return true;
                    } catch (Exception z) {
                        logger.debug(z.getMessage(), z);
                    }
                } else {
                    logger.debug(i + ":" + sATR + ":" + itLib);
                    if (verifyLibraries(itLib.split(";")))
                        return true;
                }
            }
        } catch (ATRException z) {
            logger.debug(z.getMessage(), z);
        } catch (Exception z) {
            logger.debug(z.getMessage(), z);
        }

        // Libraries were configured but none matched the loaded one. Without any entry, the token
        // is not rejected.
        if (testResult)
            return false;
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// getKnownSmartcards
    ///////////////////////////////////////////////////////////////////////////
    public static KnownSmartcardInfo[] getKnownSmartcards()
    {
        logger.debug("getKnownSmartcards");

        // Returns the live static array, so changes by the caller affect later lookups and
        // registerNewSmartCard.
        return knownSmartcards;
    }


    ///////////////////////////////////////////////////////////////////////////
    /// getKnownP11Libraries
    ///////////////////////////////////////////////////////////////////////////
    public static KnownP11LibraryInfo[] getKnownP11Libraries()
    {
        logger.debug("getKnownP11Libraries ");

        // Returns the live static array maintained by registerNewP11Library.
        return knownP11Libraries;
    }
    ///////////////////////////////////////////////////////////////////////////
    /// getPrivateKey
    ///////////////////////////////////////////////////////////////////////////
    public final PrivateKey getPrivateKey(String alias) throws CapiException {
        logger.debug("getPrivateKey (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null) throw new CapiException("Null parameters", 1001);
        // Key access needs an initialized provider, an alias and an open session, in that order.
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        PrivateKey key;
        try {
            // synchronized tokenspi
            synchronized (tokenSpi) {
                // Provider failures are logged and reported as Internal error 1003.
                key = tokenSpi.getPrivateKey(alias);
            }

        } catch (Exception x) {
            logger.debug(x.getMessage(), x);
            throw new CapiException("Internal error", 1003);
        }

        return key;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// getPublicKey
    ///////////////////////////////////////////////////////////////////////////
    public final PublicKey getPublicKey(String alias) throws CapiException {
        logger.debug("getPublicKey (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null) throw new CapiException("Null parameters", 1001);
        if (!isLogged()) throw new CapiException("Session not opened", 10013);
        PublicKey key;
        try {
            // synchronized tokenspi
            synchronized (tokenSpi) {
                // The same provider call is used by generateRSAKeyPair to verify the modulus
                // length.
                key = tokenSpi.getPublicKey(alias);
            }

        } catch (Exception x) {
            logger.debug(x.getMessage(), x);
            throw new CapiException("Internal error", 1003);
        }

        return key;
    }


    ///////////////////////////////////////////////////////////////////////////
    /// getTokenSpi
    ///////////////////////////////////////////////////////////////////////////
    public static final TokenSpi getTokenSpi() throws CapiException {
        // Returns a cached provider without needing a Token instance.
        return getTokenSpi(null);
    }

    ///////////////////////////////////////////////////////////////////////////
    /// getTokenSpi
    ///////////////////////////////////////////////////////////////////////////
    public static final TokenSpi getTokenSpi(String alias) throws CapiException {
        TokenSpi tk = null;

        // The table fills only when an init succeeds and empties on destroy, so an empty table
        // means no usable token.
        if (tokenTable == null || tokenTable.isEmpty())
            throw new CapiException("Token not initialized", 10003);

        if (alias == null) {
            // Without an alias, the first value in Hashtable iteration order is returned. With one
            // cached provider, that is the active one.
            tk = (TokenSpi) tokenTable.values().iterator().next();
        } else {
            // Returns the first cached provider that reports the alias exists, or 10023 when none
            // does.
            for (TokenSpi spi : (Collection<TokenSpi>) tokenTable.values()) {
                tk = spi;

                if (tk.exist(alias))
                    return tk;
            }
            throw new CapiException("Object not found .", 10023);
        }
        return tk;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// checkRange
    ///////////////////////////////////////////////////////////////////////////
    private static void checkRange(String paramName, int value, int rangeFrom, int rangeTo) throws CapiException {
        // Both bounds are inclusive. checkRange("usage", 0, 1, 3) fails with code 1002, while 1
        // and 3 pass.
        if (value < rangeFrom || value > rangeTo) throw new CapiException("Parameter " + paramName + " value ( " + value + " ) is out of the range allowed [" + rangeFrom + " : " + rangeTo + "]", 1002);
    }

    ///////////////////////////////////////////////////////////////////////////
    /// getMinRSAKeyLength
    ///////////////////////////////////////////////////////////////////////////
    public final long getMinRSAKeyLength() throws CapiException {
        logger.debug("getMinRSAKeyLength");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Also read by checkKeyLength, so key checks fail with 10003 when no provider is set.
        return tokenSpi.getMinRSAKeyLength();
    }

    ///////////////////////////////////////////////////////////////////////////
    /// getMinPINLength
    ///////////////////////////////////////////////////////////////////////////
    public final long getMinPINLength() throws CapiException {
        logger.debug("getMinPINLength");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Passes through the token's minimum PIN length.
        return tokenSpi.getMinPINLen();
    }

    ///////////////////////////////////////////////////////////////////////////
    /// getMaxPINLength
    ///////////////////////////////////////////////////////////////////////////
    public final long getMaxPINLength() throws CapiException {
        logger.debug("getMaxPINLength");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        // Passes through the token's maximum PIN length.
        return tokenSpi.getMaxPINLen();
    }

    ///////////////////////////////////////////////////////////////////////////
    /// checkKeyLength
    ///////////////////////////////////////////////////////////////////////////
    private void checkKeyLength(int length) throws CapiException {

        // Two floors apply: a fixed 768 bits, then the token's own minimum. 1024 bits on a token
        // whose minimum is 2048 passes the first and fails the second, both with 10031.
        if (length < 768) throw new CapiException("Key not secure (length is " + length + ")", 10031);

        long minrsa = getMinRSAKeyLength();

        if (length < minrsa) throw new CapiException((length + ": key length not available on the token (minimum length available is " + minrsa + ")"), 10031);

    }

    ///////////////////////////////////////////////////////////////////////////
    ///  checkCertificateValidity
    ///////////////////////////////////////////////////////////////////////////
    private static void checkCertificateValidity(Certificate cert) throws CertificateExpiredException, CapiException {
        try {
            // An expired certificate is rethrown as CertificateExpiredException. One not yet valid
            // is only logged and accepted. Other CapiExceptions pass through.
            cert.isValid();
        } catch (CertificateExpiredException z) {
            logger.debug(z.getMessage(), z);
            throw z;
        } catch (CertificateNotYetValidException z) {
            logger.debug(z.getMessage(), z);
            // skipped;
        } catch (CapiException cii) {
            logger.debug(cii.getMessage(), cii);
            throw cii;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// initFromLibId
    ///////////////////////////////////////////////////////////////////////////
    private void initFromLibId(String theLibId) throws CapiException {
        // Turns a library ID into the four init parameters: library path, slot, flags and timeout,
        // taken from "lib.N.*" where N comes from libIdIndex. It then runs the PKCS#11 init with
        // them.
        try {
            String itIndex;

            logger.debug("finding args for ID <" + theLibId + ">");

            if ((itIndex = (String) libIdIndex.get(theLibId)) == null) {

                logger.debug("ID not present");

                // An unknown ID raises a plain Exception, which the handler below turns into a
                // CapiException with code 1003 and the same message.
                throw new Exception("ID not present");
            }

            logger.debug("found   position <" + itIndex + ">");

            String args[] = new String[4];

            // The path key follows the same OS rule as getlibNameFromID. An OS with no key for its
            // name gives a null path.
            if (osName == null || osName.startsWith("Win")) {
                args[0] = getConfigValue("lib." + itIndex +".p11lib");

                logger.debug("lib." + itIndex + ".p11lib=" + args[0]);

            } else {
                args[0] = getConfigValue("lib." + itIndex +".p11lib." + osName);

                logger.debug("lib." + itIndex + ".p11lib." + osName + "=" + args[0]);
            }

            // A value set through setSlot overrides the configured slot for this and later inits
            // until destroy.
            if (slot != null){
                args[1] = slot;

                logger.debug("customized slot number to: " + slot);
            }
            else
                args[1] = getConfigValue("lib." + itIndex +".slot");
            args[2] = getConfigValue("lib." + itIndex +".flags");
            // The timeout is args[3], which init parses as the wait in milliseconds before the
            // PKCS#11 init.
            args[3] = getConfigValue("lib." + itIndex +".timeout");

            logger.debug (theLibId+":"+getConfigValue("lib." + itIndex +".descr"));

            for (int i = 0; i < args.length; i++) {

                logger.debug(i + ":" + args[i]);

            }
            // Passes through the post-destroy wait, the lock, the already-initialized check and
            // the caching in init.
            init("PKCS11Token", args);
        } catch (CapiException z) {
            // fatal error
            logger.debug(z.getMessage(), z);
            throw z;
        } catch (Exception z) {
            logger.debug(z.getMessage(), z);
            throw new CapiException(z.getMessage(), 1003);
        }
    }

    /**
     *
     * Convert the ResourceBundle in a replacement Map that doesn't throw any
     * exception on getOject
     *
     * @param br ResourceBundle in
     * @return Equivalent modern/dynamic Map for method checks
     */
    private static Map toMap(final ResourceBundle br) {
        // Copies every key the bundle reports, including those from parent bundles, into a mutable
        // HashMap so the register methods can add and change entries.
        Enumeration<String> e = br.getKeys();
        Map out               = new HashMap();

        while (e.hasMoreElements()) {
            String s = e.nextElement();
            out.put(s, br.getObject(s));
        }
        return out;
    }


    ///////////////////////////////////////////////////////////////////////////
    ///  setKnownSmartcards
    ///////////////////////////////////////////////////////////////////////////
    private static void loadKnownSmartcards() {

        logger.debug("setKnownSmartcards start");

        // Set empty first, so a missing or non-numeric ncards leaves an empty array rather than
        // null.
        knownSmartcards = new KnownSmartcardInfo[0];

        KnownSmartcardInfo[] smartcards = null;
        int count = 0;
        try {
            int nCard = Integer.parseInt(getConfigValue("ncards"));

            smartcards = new KnownSmartcardInfo[nCard];
            knownSmartcards = smartcards;

            // i is the 1-based config number and j the 0-based array slot, so card.1 fills element
            // 0.
            for (int i = 1, j = 0; i <= nCard; i++, j++) {
                smartcards[j] = new KnownSmartcardInfo(getConfigValue("card." + i + ".ATR"), getConfigValue("card." + i + ".descr"), getConfigValue("card." + i + ".lib"), getConfigValue("card." + i + ".backuplib"));
                count++;
            }

            logger.debug(count + " known smartcards data loaded");

        } catch (Exception ex) {
            logger.error(ex.getMessage());
        } finally {
            logger.debug("setKnownSmartcards end");
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    ///  setKnownP11Libraries
    ///////////////////////////////////////////////////////////////////////////
    private static void loadKnownP11Libraries() {

        logger.debug("setKnownP11Library start");

        // Set empty first, so a missing or non-numeric nlibs leaves an empty array rather than
        // null.
        knownP11Libraries = new KnownP11LibraryInfo[0];

        KnownP11LibraryInfo[] pLibs = null;
        int count = 0;
        try {
            int nLibs = Integer.parseInt(getConfigValue("nlibs"));

            pLibs = new KnownP11LibraryInfo[nLibs];
            knownP11Libraries = pLibs;

            for (int i = 1, j = 0; i <= nLibs; i++, j++) {
                // These records use the plain p11lib key, even on systems where initFromLibId
                // reads the OS-specific one.
                pLibs[j] = new KnownP11LibraryInfo(getConfigValue("lib." + i + ".ID"), getConfigValue("lib." + i + ".descr"), getConfigValue("lib." + i + ".p11lib"), getConfigValue("lib." + i + ".slot"), getConfigValue("lib." + i + ".flags"), getConfigValue("lib." + i + ".timeout"));
                count++;
            }

            logger.debug(count + " known libraries data loaded");

        } catch (Exception ex) {
            logger.error(ex.getMessage());
        } finally {
            logger.debug("setKnownP11Library end");
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    /// getConfigValue (from the properties)
    ///////////////////////////////////////////////////////////////////////////
    private static String getConfigValue(String key) {
        String val = null;
        try {
            // Returns null for a missing key, a non-String value or a null map, instead of
            // throwing.
            val = (String) devicesConfig.get(key);
        } catch (MissingResourceException ex) {
            // missing mandatory parameters
        } catch (Exception ex) {
        }
        return val;

    }

    protected boolean isTokenSoftSia() {
        // Holds the flag given to the three-argument init. It is passed to initializeLib and stays
        // false otherwise.
        return softSia;
    }

    /**
     * Imports an existing key and certificate in the same way as importPKCS12, with the same
     * checks, usage test and rollback, but without parsing a keystore.
     */
    public final void importCredential(String alias, PrivateKey privKey, Certificate cert, int mode, int usage, boolean usageCheck, boolean skipCheck) throws CertificateExpiredException, CapiException {
        logger.debug("importCredential (alias= "+alias+")");
        if (tokenSpi == null) throw new CapiException("Token not initialized", 10003);
        if (alias == null || alias.length()==0 || privKey == null || cert == null) throw new CapiException("Null parameters", 1001);
        checkRange("mode", mode, 0, 2);
        checkRange("usage", usage, 1, 3);
        if( !isLogged() ) throw new CapiException("Session not opened", 10013);

        // The same keyUsage rule as importPKCS12: a certificate without keyEncipherment,
        // dataEncipherment, encipherOnly or decipherOnly gets the validity check.
        if( cert.getInternalCert().getKeyUsage() == null ||
            !(cert.getInternalCert().getKeyUsage()[2] || cert.getInternalCert().getKeyUsage()[3] ||
              cert.getInternalCert().getKeyUsage()[7] || cert.getInternalCert().getKeyUsage()[8])){
            checkCertificateValidity(cert); // certificates with encipherment key usage skip the validity check
        }

        // Here the length comes from the certificate's RSA public key, not the private key. A
        // non-RSA certificate fails the cast.
        int keylen = ((java.security.interfaces.RSAPublicKey)cert.getPublicKey()).getModulus().bitLength();

        logger.debug("importCredential key length="+keylen);

        checkKeyLength(keylen);

        if(usageCheck) {
            logger.debug("importCredential check key usage");
            if (!tokenSpi.checkKeyUsage(usage, cert.getKeyUsageBits())) {
                throw new CapiException("Key usage not corresponding", 10037);
            }
        }

        // synchronized tokenspi
        synchronized (tokenSpi) {
            logger.debug("importCredential impcred ...");
            // The returned id links the key to its certificate and is what the rollback deletes.
            String id = tokenSpi.impCred(alias, privKey, usage, mode);
            logger.debug("importCredential instcert...");
            try {
                tokenSpi.instCert(id, cert, false, skipCheck);
                logger.debug("importCredential instcert ok");
            } catch (CapiException z) {
                logger.debug("install cert KO. Deleting keys for "+id+" ..." );
                try {
                    tokenSpi.deleteObject(id);
                    logger.debug("importCredential import failed. Keys deleted");
                } catch (CapiException k) {
                    logger.debug(z.getMessage(), z);
                    logger.debug("importCredential import failed. Keys left on token.");
                }
                // The caller gets the certificate error, whether or not the key was deleted.
                throw z;
            }
        }
    }
}
