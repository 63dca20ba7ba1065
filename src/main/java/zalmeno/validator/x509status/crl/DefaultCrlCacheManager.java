/*
 * Caches certificate revocation lists at two levels and uses them to answer revocation checks
 * without fetching a CRL again. The first level is an in-memory map of at most ten CRL objects;
 * the second is an encrypted SQLite database on disk. addCrlToCache puts a CRL in the map and
 * queues its id. A daemon worker takes ids from the queue, rewrites that CRL's info row and
 * revoked-serial rows in one transaction under a cross-process file lock, then drops the CRL from
 * the map. checkRevocation and isCrlInCache look in the map first and then in the database.
 * Without a "crl.dir" setting, these three methods return null or false, or do nothing.
 */
package zalmeno.validator.x509status.crl;

import com.google.gson.Gson;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.CrlBean;
import zalmeno.validator.x509status.RevocationBean;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509CRLEntry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.sqlite.SQLiteConfig;

import secretstoreutils.PassPharseUtils;

public class DefaultCrlCacheManager implements CRLCacheManager {

    /**
     * Stays true when the configuration has no "crl.dir" entry; in that case no database, lock
     * file or worker is ever created, and the cache methods return at once.
     */
    private boolean disabled = true;
    private Logger logger = null;

    /**
     * Static and keyed by CRL id; holds only CRLs that are added but not yet written by the
     * worker, which removes each one once its rows are stored.
     */
    private static final ConcurrentHashMap<String, CRL> crlCache;

    /**
     * Ids waiting for the worker. The same id may be queued twice when a CRL is added again before
     * it is written; the later entry is skipped because its CRL has already left the map.
     */
    private static final LinkedBlockingQueue<String> pendingIds;

    private Thread workerThread = null;

    private CacheWorker worker = null;
    private String dbPath;

    /**
     * Set lazily by getInstance; stays null if the constructor throws, so a later call tries
     * again.
     */
    private static DefaultCrlCacheManager instance = null;

    static {
        crlCache = new ConcurrentHashMap<String, CRL>();
        pendingIds = new LinkedBlockingQueue<String>();
    }

    /**
     * The single connection, used by lookups on caller threads and by the worker thread.
     */
    private Connection connection;

    private RandomAccessFile lockAccessFile;
    private FileChannel lockChannel;
    /**
     * A file beside the database with a ".lck" suffix; it only carries an OS-level lock, so
     * processes sharing crl.dir do not write the database at the same time.
     */
    private File lockFile;
    /**
     * Null whenever this instance does not hold the file lock; acquireLock and releaseLock keep
     * that true.
     */
    private FileLock lock;

    private DefaultCrlCacheManager(ValidatorConfig cfg, Logger logger) throws CapiException, SQLException, IOException {
        Gson gson = new Gson();
        connection = null;
        lockAccessFile = null;
        lockChannel = null;

        this.logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
        if (logger != null) {
            this.logger = logger;
        }

        String crlPath = cfg.getElement("crl.dir");
        // A missing setting disables the cache; an existing but empty directory does not.
        disabled = (crlPath == null);

        if (!disabled) {
            if (crlPath != null) {
                File ff = new File(crlPath);
                if (!ff.exists())
                    ff.mkdirs();
                // For example, crl.dir "/var/crl" gives the database "/var/crl/crlV1.db" and the
                // lock file "/var/crl/crlV1.db.lck".
                dbPath = ff.getAbsolutePath() + File.separatorChar + "crlV1.db";

                lockFile = new File(dbPath + ".lck");

                try {
                    // The lock covers opening or recreating the database and creating the schema;
                    // the finally block releases it on both success and failure.
                    acquireLock();

                    connection = this.openConnection(false);

                    // One row per CRL id. next_update is stored as text and later parsed with the
                    // pattern "dd/MM/yyyy HH:mm:ss zzz", so stored values must follow that pattern
                    // or the CRL is treated as unusable.
                    String sqlInfo = "CREATE TABLE IF NOT EXISTS crl_infos (\n" + "	crl_id TEXT,\n"
                            + "	issuer_dn TEXT,\n" + "	this_update TEXT,\n" + "	next_update TEXT,\n"
                            + "	serial TEXT,\n" + "	sign_alg_name TEXT,\n" + "	crl_status_explained TEXT,\n"
                            + "	expired_certs_on_crl TEXT,\n" + "	issuing_distribution_point_name TEXT,\n"
                            + "	downloaded_url TEXT,\n" + "	version TEXT,\n" + "	crl_valid INTEGER,\n"
                            + "	CONSTRAINT crl_infos_pk PRIMARY KEY (crl_id)\n" + ");";

                    // One row per revoked serial in a CRL. The serial is kept as lowercase hex
                    // from BigInteger.toString(16), and revocation_date as epoch milliseconds.
                    String sqlEntry = "CREATE TABLE IF NOT EXISTS crl_entries (\n" + "	crl_id TEXT,\n"
                            + "	serial_number TEXT,\n" + "	revocation_code INTEGER,\n"
                            + "	revocation_date NUMERIC,\n" + "	CONSTRAINT crl_entries_pk PRIMARY KEY (crl_id,serial_number),\n"
                            + "	CONSTRAINT crl_entries_fk FOREIGN KEY (crl_id) REFERENCES crl_infos(crl_id) ON DELETE CASCADE ON UPDATE CASCADE\n"
                            + ");";

                    Statement ppSt = null;
                    try {
                        ppSt = connection.createStatement();
                        ppSt.execute(sqlInfo);
                        ppSt.execute(sqlEntry);
                    } finally {
                        Util.closeQuietly(ppSt);
                    }
                    // The worker starts only after both tables exist, so its first inserts find
                    // them.
                    worker = new CacheWorker();
                    workerThread = new Thread(worker);
                    // As a daemon thread, the worker does not keep the JVM alive; the shutdown
                    // hook below stops it and then closes the shared connection.
                    workerThread.setDaemon(true);
                    workerThread.start();

                    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            DefaultCrlCacheManager.this.stopWorker();
                            Util.closeQuietly(connection);
                        }
                    }));
                } catch (NoSuchAlgorithmException e) {
                    // Key-derivation failures become unchecked exceptions, so getInstance does not
                    // wrap them in CapiException.
                    throw new RuntimeException(e);
                } catch (InvalidKeyException e) {
                    throw new RuntimeException(e);
                } finally {
                    releaseLock();
                }
            }
        }
    }

    /**
     * Returns at once if this instance already holds the lock. Otherwise it polls every 100 ms
     * until tryLock succeeds. tryLock returns null while another process holds the lock, and any
     * exception it throws is swallowed and retried. An interrupt while waiting surfaces as a
     * RuntimeException.
     */
    private void acquireLock() throws IOException {
        if (lock != null)
            return;

        if (!lockFile.exists())
            lockFile.createNewFile();
        try {
            // If the channel cannot be opened, the error is passed to the caller as an
            // IOException.
            lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
        } catch (Throwable t) {
            throw new IOException(t);
        }
        // Wait until the cross-process lock on the lock file is obtained
        while (lock == null) {
            try {
                lock = lockChannel.tryLock();
            } catch (Throwable t) {
            }

            if (lock == null)
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
        }
    }

    /**
     * Closes the lock and channel quietly and nulls the fields, so the next acquireLock opens a
     * fresh channel instead of returning early.
     */
    private void releaseLock() throws IOException {
        Util.closeQuietly(lock);
        Util.closeQuietly(lockChannel);
        Util.closeQuietly(lockAccessFile);
        lock = null;
        lockChannel = null;
        lockAccessFile = null;
    }

    /**
     * Opens the database with a key derived from the local host name, using 1024 iterations and 16
     * bytes. A file written on a host with another name therefore fails to open, and the fallback
     * below deletes it and starts empty.
     */
    private Connection openConnection(boolean dropDB) throws SQLException, UnknownHostException,
            NoSuchAlgorithmException, InvalidKeyException {
        String salt = "SALT_PLACEHOLDER";

        // Database key is derived from the local host name
        byte[] seed = PassPharseUtils.deriveKey(InetAddress.getLocalHost().getHostName().getBytes(), salt.getBytes(),
                1024, 16);

        // The 16-byte derived key becomes 32 hex characters in the URL. The key is already derived
        // here, so the URL asks for a single further KDF iteration.
        String url = "jdbc:sqlite:file:" + new File(dbPath).getAbsolutePath() + "?cipher=aes128cbc&kdf_iter="
                + 1 + "&key=" + Hex.toHexString(seed);

        Connection con;
        SQLiteConfig cfg = new SQLiteConfig();
        cfg.setReadOnly(false);
        cfg.setPageSize(8192);
        try {
            con = cfg.createConnection(url);
            con.setReadOnly(false);
        } catch (Throwable t) {
            // Unreadable database: drop it and start over
            new File(dbPath).delete();
            con = cfg.createConnection(url);
            con.setReadOnly(false);
        }

        return con;
    }

    public static DefaultCrlCacheManager getInstance(ValidatorConfig cfg) throws CapiException {
        return getInstance(cfg, null);
    }

    /**
     * Double-checked creation synchronized on the given cfg. The cfg and logger matter only on the
     * first successful call; later calls return the existing instance whatever arguments they
     * pass.
     */
    public static DefaultCrlCacheManager getInstance(ValidatorConfig cfg, Logger logger) throws CapiException {
        Logger lg = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
        if (logger != null) {
            lg = logger;
        }
        if (instance == null) {
            synchronized (cfg) {
                if (instance == null) {
                    try {
                        instance = new DefaultCrlCacheManager(cfg, lg);
                    } catch (SQLException e) {
                        // SQL and I/O failures during construction are reported with code 1003.
                        throw new CapiException("Unable to create Cache Manager", 1003, e);
                    } catch (IOException e) {
                        throw new CapiException("Unable to create Cache Manager", 1003, e);
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Returns null when the cache is off, when the CRL is neither in memory nor in the database,
     * when the stored CRL is marked invalid, when its nextUpdate has passed, or when nextUpdate
     * cannot be parsed. A null result means the caller has to obtain the CRL another way.
     */
    @Override
    public RevocationBean checkRevocation(Certificate cert, ValidationDate valDate) {
        if (disabled)
            return null;
        String crlId = CRLUtils.generateCrlId(cert);

        RevocationBean rb = null;

        CRL crl;
        // A CRL still waiting in memory is checked directly; its non-null result wins and the
        // database is not consulted.
        if ((crl = crlCache.get(crlId)) != null) {
            rb = CRLUtils.checkRevocation(crl, cert.getInternalCert().getSerialNumber(), valDate);
        }
        if (rb != null)
            return rb;

        CrlBean crlInfo = loadCrlInfo(crlId);

        if (crlInfo == null) {
            logger.debug("Crl not in cache...");
            return null;
        }

        Date now = new Date();

        if (!crlInfo.isCrlValid()) {
            logger.debug("Crl not valid");
            return null;
        }

        try {
            // Freshness is judged against the current wall-clock time, not the validation date.
            // Once nextUpdate is reached, rb stays null.
            if (now.before(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz").parse(crlInfo.getNextUpdate()))) {
                rb = new RevocationBean();
                rb.setCrlBean(crlInfo);
                rb.setCrlStatus(crlInfo.getCrlStatusExplained());

                // The serial is looked up in the same lowercase hex form the worker stores; for
                // example, serial 255 is looked up as "ff".
                RevocationRecord cf = loadRevocation(crlId, cert.getInternalCert().getSerialNumber().toString(16));

                if (cf == null) {
                    rb.setCertRevoked(false);
                } else {
                    Date valDat = valDate.getDate();
                    // The certificate counts as revoked only when the validation date is at or
                    // after the revocation date. For an earlier validation date, certRevoked keeps
                    // the RevocationBean default.
                    if (valDat.compareTo(cf.getRevocationDate()) >= 0) {
                        rb.setCertRevoked(true);
                        rb.setRevocationDate(cf.getRevocationDate());
                        rb.setRevocationReason(Integer.toString(cf.getReasonCode()));
                        String reason = CRLUtils.revocationReasonName(cf.getReasonCode());
                        // A reason already present is kept as a prefix, giving "existing -
                        // reasonName".
                        if (!rb.getInvalidityReason().equalsIgnoreCase("")) {
                            String reas2 = rb.getInvalidityReason();
                            reason = reas2 + " - " + reason;
                        }
                        rb.setInvalidityReason(reason);
                    }
                }
            }
        } catch (ParseException pe) {
            // Parsing fails before rb is assigned, so the method returns null in this case.
            logger.error("unable to parse crl nextUpdate.", pe);
        }
        return rb;
    }

    /**
     * Maps the single row for the id into a CrlBean. It returns null when there is no row and also
     * on an SQL error, which is logged, so callers cannot tell the two apart.
     */
    private CrlBean loadCrlInfo(String crlId) {
        CrlBean crlBean;
        String sql = "select * from  crl_infos where crl_id = ?";
        PreparedStatement q = null;
        ResultSet rt = null;
        try {
            q = connection.prepareStatement(sql);
            q.setString(1, crlId);
            rt = q.executeQuery();
            if (rt.next()) {

                crlBean = new CrlBean();
                crlBean.setCrlId(rt.getString("crl_id"));
                crlBean.setIssuerDN(rt.getString("issuer_dn"));
                crlBean.setThisUpdate(rt.getString("this_update"));
                crlBean.setNextUpdate(rt.getString("next_update"));
                crlBean.setSerial(rt.getString("serial"));
                crlBean.setSigAlgName(rt.getString("sign_alg_name"));
                crlBean.setCrlStatusExplained(rt.getString("crl_status_explained"));
                crlBean.setExpiredCertsOnCRL(rt.getString("expired_certs_on_crl"));
                crlBean.setIssuingDistributionPointName(rt.getString("issuing_distribution_point_name"));
                crlBean.setDownloadedUrl(rt.getString("downloaded_url"));
                crlBean.setVersion(rt.getString("version"));
                // crl_valid is stored as an INTEGER, and getBoolean reads zero as false.
                crlBean.setCrlValid(rt.getBoolean("crl_valid"));
                return crlBean;
            }
        } catch (SQLException e) {
            logger.error("Errore nella query lettura crlBean ", e);
        } finally {
            Util.closeQuietly(rt);
            Util.closeQuietly(q);
        }
        return null;
    }

    /**
     * Returns null both when the serial is absent from the CRL's entries, meaning not revoked, and
     * on an SQL error. The hex serial is parsed back into the record, and the stored milliseconds
     * become a Date.
     */
    private RevocationRecord loadRevocation(String crlId, String serial) {
        RevocationRecord crlBean;
        String sql = "select * from  crl_entries where crl_id = ? and serial_number = ?";
        PreparedStatement q = null;
        ResultSet rt = null;
        crlBean = null;
        try {
            q = connection.prepareStatement(sql);
            q.setString(1, crlId);
            q.setString(2, serial);
            rt = q.executeQuery();
            if (rt.next()) {
                crlBean = new RevocationRecord(new BigInteger(serial, 16), rt.getInt("revocation_code"), new Date(
                        rt.getLong("revocation_date")));

            }
        } catch (SQLException e) {
            logger.error("Errore nella query lettura crlBean ", e);
            return null;
        } finally {
            Util.closeQuietly(rt);
            Util.closeQuietly(q);
        }

        return crlBean;
    }

    /**
     * Value holder for one revoked serial, used by the worker when writing and by loadRevocation
     * when reading.
     */
    final class RevocationRecord implements Serializable {

        private BigInteger serialNumber;
        private int reasonCode;
        private Date revocationDate;

        public RevocationRecord(BigInteger serialNumber, int reasonCode, Date revocationDate) {
            this.serialNumber = serialNumber;
            this.reasonCode = reasonCode;
            this.revocationDate = revocationDate;
        }

        public final BigInteger getSerialNumber2() {
            return serialNumber;
        }

        public final int getReasonCode() {
            return reasonCode;
        }

        public final Date getRevocationDate() {
            return revocationDate;
        }

    }

    /**
     * True when the database holds a valid row whose nextUpdate is still ahead. In every other
     * case, including an unparseable nextUpdate, it is true only if the CRL is still in the
     * in-memory map waiting to be written.
     */
    @Override
    public boolean isCrlInCache(String crlName) {
        if (disabled)
            return false;

        CrlBean crlInfo = loadCrlInfo(crlName);

        if (crlInfo == null) {
            logger.debug("Crl's info for id:" + crlName + " is null");
            if (crlCache.get(crlName) != null) {
                return true;
            }
            return false;
        }

        if (!crlInfo.isCrlValid()) {
            logger.debug("Crl not valid");
            if (crlCache.get(crlName) != null) {
                return true;
            }
            return false;
        }

        boolean isExpired = false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
            Date now = new Date();
            // Reaching exactly nextUpdate does not count as expired here, because after() is
            // strict.
            if (now.after(format.parse(crlInfo.getNextUpdate()))) {
                isExpired = true;
            }
        } catch (ParseException e) {
            isExpired = true;
        }

        if (isExpired) {
            logger.debug("Crl not valid");
            if (crlCache.get(crlName) != null) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Accepts a CRL only while the map holds fewer than ten entries. At ten, even an id already
     * present is neither replaced nor queued, and the call is dropped without an error.
     */
    @Override
    public void addCrlToCache(String crlName, CRL crl) throws CapiException {
        if (disabled)
            return;
        if (crlCache.size() < 10) {
            crlCache.put(crlName, crl);
            // Queued after the put, so the worker always finds the CRL in the map when it takes
            // the id.
            pendingIds.add(crlName);
        }
    }

    /**
     * Clears the worker's flag and waits for it. The worker notices within about one second of
     * polling, or after the write it is doing. Failures are printed, not thrown.
     */
    private void stopWorker() {
        try {
            if (worker == null)
                return;
            worker.stop(false);

            workerThread.join();
            worker = null;
            workerThread = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Stops the worker when the singleton is garbage collected, in addition to the shutdown hook.
     */
    @Override
    public void finalize() throws Throwable {
        stopWorker();
        super.finalize();
    }

    /**
     * Persists queued CRLs one at a time until stopped or until an uncaught SQL, I/O or interrupt
     * exception ends run.
     */
    final class CacheWorker implements Runnable {
        private boolean running;

        private CacheWorker() {
            running = true;
        }

        @Override
        public final void run() {
            try {
                while (running) {
                    PreparedStatement q = null;
                    // The one-second timeout lets the loop recheck running even when nothing is
                    // queued.
                    String id = pendingIds.poll(1, TimeUnit.SECONDS);
                    if (id != null) {
                        CRL crl = crlCache.get(id);
                        // Null when an earlier queue entry for the same id already persisted and
                        // removed this CRL.
                        if (crl != null) {
                            try {
                                acquireLock();
                                // With auto-commit off, the deletes and all inserts for one CRL
                                // commit or roll back together.
                                connection.setAutoCommit(false);
                                // Existing rows for the id are deleted first, so rewriting a
                                // refreshed CRL does not collide with either primary key.
                                String sql = "delete from crl_infos where crl_id = ?";
                                String sqlDelE = "delete from crl_entries where crl_id = ?";
                                try {
                                    q = connection.prepareStatement(sql);
                                    q.setString(1, id);
                                    q.executeUpdate();
                                    Util.closeQuietly(q);
                                    q = connection.prepareStatement(sqlDelE);
                                    q.setString(1, id);
                                    q.executeUpdate();
                                } finally {
                                    Util.closeQuietly(q);
                                }

                                Date now = new Date();

                                CrlBean bean = CRLUtils.buildCrlBean(crl);
                                bean.setCrlId(id);

                                String insertSQl = "INSERT INTO crl_infos\n"
                                        + "(crl_id, \"issuer_dn\", \"this_update\", \"next_update\",serial,sign_alg_name,crl_status_explained,expired_certs_on_crl,issuing_distribution_point_name,downloaded_url,version,crl_valid)\n"
                                        + "VALUES(?, ?,?,?,?,?,?,?,?,?,?,?);";

                                try {
                                    q = connection.prepareStatement(insertSQl);
                                    q.setString(1, bean.getCrlId());
                                    q.setString(2, bean.getIssuerDN());
                                    q.setString(3, bean.getThisUpdate());
                                    q.setString(4, bean.getNextUpdate());
                                    q.setString(5, bean.getSerial());
                                    q.setString(6, bean.getSigAlgName());
                                    q.setString(7, bean.getCrlStatusExplained());
                                    q.setString(8, bean.getExpiredCertsOnCRL());
                                    q.setString(9, bean.getIssuingDistributionPointName());
                                    q.setString(10, bean.getDownloadedUrl());
                                    q.setString(11, bean.getVersion());
                                    q.setBoolean(12, bean.isCrlValid());
                                    q.executeUpdate();
                                } finally {
                                    Util.closeQuietly(q);
                                }

                                if (crl.getInternalCRL() != null && crl.getInternalCRL().getRevokedCertificates() != null) {
                                    Set<? extends X509CRLEntry> entries = crl.getInternalCRL().getRevokedCertificates();
                                    for (X509CRLEntry en : entries) {
                                        // The reason stays 0 when the CRL cannot report one for
                                        // this serial.
                                        int reason = 0;
                                        try {
                                            reason = crl.getReasonCode(en.getSerialNumber());
                                        } catch (CapiException e1) {
                                        }
                                        RevocationRecord cf = new RevocationRecord(en.getSerialNumber(),
                                                reason, en.getRevocationDate());
                                        String insEntry = "INSERT INTO crl_entries\n"
                                                + "(crl_id, serial_number, \"revocation_code\", \"revocation_date\")\n"
                                                + "VALUES(?, ?,?,?);";
                                        try {
                                            q = connection.prepareStatement(insEntry);
                                            q.setString(1, id);
                                            // Stored as lowercase hex, the form checkRevocation
                                            // looks up.
                                            q.setString(2, cf.getSerialNumber2().toString(16));
                                            q.setInt(3, cf.getReasonCode());
                                            q.setLong(4, cf.getRevocationDate().getTime());
                                            q.executeUpdate();
                                        } finally {
                                            Util.closeQuietly(q);
                                        }

                                    }
                                }

                                // Removed only after every insert has succeeded, so an earlier
                                // exception leaves the CRL in memory, where lookups still find it.
                                crlCache.remove(id);

                                connection.commit();
                            } catch (Exception parsex) {
                                logger.error("unable to parse crl.", parsex);
                                parsex.printStackTrace();
                                try {
                                    connection.rollback();
                                } catch (SQLException rbex) {
                                    logger.error("unable to roll back crl write.", rbex);
                                }
                            } finally {
                                // Always restores auto-commit and releases the file lock so other
                                // processes can write. An exception thrown here escapes to the
                                // outer catches and ends the worker.
                                connection.setAutoCommit(true);
                                releaseLock();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // These handlers end run, and the thread exits; later added CRLs stay in memory
                // and are not written.
                logger.error("Worker Interrotto", e);
                e.printStackTrace();
            } catch (IOException e) {
                logger.error("Worker Interrotto", e);
                e.printStackTrace();
            } catch (SQLException e) {
                logger.error("Worker Interrotto", e);
                e.printStackTrace();
            }
        }

        /**
         * Only clears the flag; the loop exits after its current poll or write.
         */
        public final void stop(boolean force) {
            running = false;
        }

    }
}
