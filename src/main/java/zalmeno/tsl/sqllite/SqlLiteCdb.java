/*
 * Keeps certificate service entries and two ATR lists (whitelist and blacklist) in an SQLite file,
 * exposed through the CertDb API. Writes, and the single-ATR lookup, go through the long-lived
 * objConn opened in the constructor; the other reads open a fresh read-only connection for each
 * query. Each service row stores a gzip-compressed value and a SHA-256 digest of service id, uri
 * type, value type and uncompressed value. signManifest collects these digests, plus the ATR
 * digests, into a signed manifest saved as a special MANIFEST row. Reads mark an item as validly
 * signed when its stored digest equals the manifest's, and the manifest is loaded lazily, checked
 * by the ManifestValidator and cached.
 */
package zalmeno.tsl.sqllite;

import zalmeno.tsl.AtrDbItem;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbItemFilter;
import zalmeno.tsl.ServiceDbItem;
import zalmeno.tsl.SignableItem;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.TslServiceDbItem;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.tsl.v5.TSPServiceType;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.sqlite.SQLiteConfig;

/**
 * Holds one writable connection for the whole life of the instance; close() releases it, and later
 * reads are guarded by throwExceptionIfClosed.
 */
public class SqlLiteCdb extends CertDb {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Sentinel used as service_id, uri_type, value type, cert type and cn of the manifest row;
     * service queries and getServiceCount leave out rows with this service id.
     */
    private static final String MANIFEST = "MANIFEST";
    /**
     * Shared writable connection used by every insert, update and delete; it is null after
     * close().
     */
    private Connection objConn = null;
    /**
     * Cached manifest: null means it is not yet loaded, missing, or rejected by the validator, and
     * reloadManifest then retries on the next call.
     */
    private SqlDbManifest manifest;
    private File file;
    private ManifestValidator validator;
    /**
     * Table names are concatenated directly into SQL text, so they must remain fixed constants.
     * These tables are created only by replaceAtrTable; on a file where that never ran, ATR
     * queries fail inside their catch blocks and return empty, false or null.
     */
    private static final String WHITELIST_TABLE = "whitelist";
    private static final String BLACKLIST_TABLE = "blacklist";

    /**
     * Opens the writable connection and makes sure the services table and its indexes exist. Any
     * failure closes the connection and is rethrown as IOException "Invalid CDB Format", so a bad
     * file is reported from the constructor.
     */
    public SqlLiteCdb(NetworkConfig networkConfig, File file, ManifestValidator validator)
            throws IOException {
        super(networkConfig);
        this.file = file;
        this.validator = validator;
        try {
            objConn = getConnection(false);
            // Must come after objConn is assigned, because createNewTable runs its statements on
            // that field.
            createNewTable();
        } catch (Exception e) {
            Util.closeQuietly(objConn);
            throw new IOException("Invalid CDB Format", e);
        }
    }

    /**
     * Builds the URL as jdbc:sqlite:file: followed by the absolute path. The read-only flag is set
     * both in SQLiteConfig and on the JDBC connection. Each call opens a new connection, which the
     * caller must close.
     */
    private Connection getConnection(boolean readOnly) throws SQLException {
        String url = new StringBuilder().append("jdbc:sqlite:file:").append(file.getAbsolutePath()).toString();
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(readOnly);
        Connection connection = config.createConnection(url);
        connection.setReadOnly(readOnly);
        return connection;
    }

    /**
     * Crea il db se non esiste
     */
    private void createNewTable() throws SQLException {
        // Create a new table
        String sql = /* sql */
                """
                CREATE TABLE IF NOT EXISTS services (
                \tservice_id VARCHAR(70) NOT NULL,
                \turi_type VARCHAR(200) NOT NULL,
                \tcn VARCHAR(200) NOT NULL,
                \tcert_type VARCHAR(20) NOT NULL,
                \t"value_type" VARCHAR(10) NOT NULL,
                \tdigest VARCHAR(70) NOT NULL,
                \tvalue BLOB NOT NULL,
                \tCONSTRAINT services_PK PRIMARY KEY (service_id,uri_type)
                );""";
        // Indexes serve the cn and cert_type conditions that whereFilter can add.
        String sqlIdxByCn = "CREATE INDEX IF NOT EXISTS idx_cn ON services (cn);";
        String sqlIdxCertType = "CREATE INDEX IF NOT EXISTS idx_certType ON services (cert_type);";
        Statement stmt = null;
        try {
            stmt = objConn.createStatement();
            // Every statement uses IF NOT EXISTS, so opening an existing file leaves its schema
            // and rows untouched.
            stmt.execute(sql);
            stmt.execute(sqlIdxByCn);
            stmt.execute(sqlIdxCertType);
        } finally {
            Util.closeQuietly(stmt);
        }
    }

    /**
     * Selects every uri type stored for the service id; the manifest row is dropped later by
     * queryServiceItems.
     */
    @Override
    protected List<ServiceDbItem> getServiceItems(String serviceId) {
        CertDbItemFilter filter = new CertDbItemFilter();
        filter.serviceId = serviceId;
        return queryServiceItems(filter);
    }

    /**
     * Because (service_id, uri_type) is the primary key, at most one row can match. The method
     * returns null both when no row exists and when the query failed, since getEntries logs the
     * error and returns an empty list.
     */
    private SqlLiteEntry getEntry(String serviceId, String uriType) {
        CertDbItemFilter filter = new CertDbItemFilter();
        filter.serviceId = serviceId;
        filter.uriType = uriType;
        List<SqlLiteEntry> entries = getEntries(filter);
        if (!entries.isEmpty()) {
            return entries.get(0);
        } else {
            return null;
        }
    }

    /**
     * Reads raw rows. The SQL is assembled by whereFilter, and the values are bound by
     * applayFilter on a read-only connection opened for this call. A null filter returns every
     * row, including the MANIFEST row. An exception is logged, and the rows read before it are
     * still returned.
     */
    private List<SqlLiteEntry> getEntries(CertDbItemFilter filter) {
        List<SqlLiteEntry> items = new ArrayList<SqlLiteEntry>();
        throwExceptionIfClosed();
        String sql = "select * from services";
        String sqlFilter = whereFilter(filter);
        if (!sqlFilter.isEmpty()) {
            sql += " where " + sqlFilter;
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection connection = null;
        try {
            connection = getConnection(true);
            stmt = connection.prepareStatement(sql);
            applayFilter(stmt, filter);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SqlLiteEntry entry = new SqlLiteEntry();
                // Values are gzipped by addEntry and updateEntry, so they are inflated here. A
                // blob that is not gzip throws and ends the loop at that row.
                byte[] uncompressValue = unCompressBlob(rs.getBytes("value"));
                entry.setValue(uncompressValue);
                entry.setServiceId(rs.getString("service_id"));
                entry.setCn(rs.getString("cn"));
                entry.setCertType(rs.getString("cert_type"));
                entry.setUriType(rs.getString("uri_type"));
                entry.setValueType(rs.getString("value_type"));
                // The digest is written with setBytes, and SQLite keeps blob values as they are
                // despite the VARCHAR declaration, so this returns the raw 32 SHA-256 bytes.
                entry.setDigest(rs.getBytes("digest"));
                items.add(entry);
            }
        } catch (Exception e) {
            logger.error("Errore nel recupero del servizio {}", filter, e);
        } finally {
            Util.closeQuietly(stmt);
            Util.closeQuietly(rs);
            Util.closeQuietly(connection);
        }
        return items;
    }

    /**
     * Adds a condition for each non-null filter field in the fixed order serviceId, certType,
     * commonName, uriType. applayFilter binds in the same order because the placeholders are
     * positional. Example: with only serviceId and uriType set, the result is " service_id=?  and
     * uri_type=? ", with parameter 1 the id and parameter 2 the uri. The result is empty when the
     * filter is null or has no fields set.
     */
    private String whereFilter(CertDbItemFilter filter) {
        String sql = "";
        if (filter == null)
            return sql;
        if (filter.serviceId != null) {
            sql = whereAddField(sql, "service_id");
        }
        if (filter.certType != null) {
            sql = whereAddField(sql, "cert_type");
        }
        if (filter.commonName != null) {
            if (!sql.isEmpty())
                sql += " and ";
            // This is a substring match: applayFilter wraps the value in %, so any % or _ inside
            // the name also acts as a wildcard.
            sql += " cn like ? ";
        }
        if (filter.uriType != null) {
            sql = whereAddField(sql, "uri_type");
        }
        return sql;
    }

    /**
     * Joins a new equality condition to the existing text with " and ", or starts the clause when
     * the text is empty.
     */
    private String whereAddField(String sql, String field) {
        if (!sql.isEmpty()) {
            sql += " and ";
        }
        return sql += " " + field + "=? ";
    }

    /**
     * i begins at the first JDBC parameter index and advances only for fields that are set, which
     * keeps it in step with whereFilter. uriType is always last, so no increment follows it.
     */
    private void applayFilter(PreparedStatement stmt, CertDbItemFilter filter) throws SQLException {
        int i = 1;
        if (filter == null)
            return;
        if (filter.serviceId != null) {
            stmt.setString(i, filter.serviceId);
            i++;
        }
        if (filter.certType != null) {
            // This must be the same text importService stores in cert_type, which is
            // getCertificateType().toString().
            stmt.setString(i, filter.certType.toString());
            i++;
        }
        if (filter.commonName != null) {
            // Example: commonName "Root" is bound as "%Root%", matching any cn that contains it.
            stmt.setString(i, new StringBuilder().append("%").append(filter.commonName).append("%").toString());
            i++;
        }
        if (filter.uriType != null) {
            stmt.setString(i, filter.uriType);
        }
    }

    /**
     * Upserts one service. The id comes from calculateServiceIdFromSubject. X509 items store the
     * DER certificate with value type "X509", and TSL items store getRowData with "TSL"; buildItem
     * later chooses its parser from this value type. The digest is computed over the uncompressed
     * data before addEntry compresses it.
     */
    @Override
    public void importService(ServiceDbItem item) throws CapiException {
        String id = calculateServiceIdFromSubject(item.getCert(), item.getCert().getSubjectDN());
        byte[] data = item.getCert().getDerEncoded();
        String valueType = "X509";
        if (item instanceof TslServiceDbItem) {
            TslServiceDbItem tsp = (TslServiceDbItem) item;
            data = tsp.getRowData();
            valueType = "TSL";
        }
        SqlLiteEntry en = new SqlLiteEntry();
        en.setServiceId(id);
        en.setUriType(item.getServiceType().getUri());
        en.setCertType(item.getCert().getCertificateType().toString());
        // Certificates without a common name are stored under their full subject DN, so a
        // commonName filter then matches against the DN text.
        if (item.getCert().getSubjectCommonName() != null) {
            en.setCn(item.getCert().getSubjectCommonName());
        } else {
            en.setCn(item.getCert().getSubjectDN());
        }
        en.setValueType(valueType);
        en.setValue(data);
        en.setDigest(calculateDigest(en));
        addEntry(en);
    }

    /**
     * Inserts through objConn. On a primary-key conflict, detected from the exception message, it
     * falls back to updateEntry, so importing the same service id and uri type twice replaces the
     * row instead of failing. Other errors become CapiException 1003.
     */
    private void addEntry(SqlLiteEntry entry) throws CapiException {
        String sql = /* sql */
                """
                INSERT INTO services
                (service_id, uri_type, "cn", "cert_type", "value_type", value, digest)
                VALUES(?, ?,?,?, ?, ?, ?);""";
        PreparedStatement stmt = null;
        try {
            stmt = objConn.prepareStatement(sql);
            stmt.setString(1, entry.getServiceId());
            stmt.setString(2, entry.getUriType());
            stmt.setString(3, entry.getCn());
            stmt.setString(4, entry.getCertType());
            stmt.setString(5, entry.getValueType());
            // compressBlob rejects a null value with CapiException, which ends up in the catch
            // below.
            byte[] compressData = compressBlob(entry.getValue());
            stmt.setBytes(6, compressData);
            stmt.setBytes(7, entry.getDigest());
            stmt.executeUpdate();
        } catch (Exception e) {
            if (e.getMessage().contains("PRIMARY KEY constraint failed")) {
                updateEntry(entry);
            } else {
                logger.error("Unable to add the Entry", e);
                throw new CapiException("Unable to add the CertDb Entry", 1003, e);
            }
        } finally {
            Util.closeQuietly(stmt);
        }
    }

    /**
     * Parameters 1 to 5 fill the SET clause and 6 to 8 the WHERE clause. The digest <> ? condition
     * makes re-importing identical content a no-op that updates 0 rows.
     */
    private void updateEntry(SqlLiteEntry entry) throws CapiException {
        String sql = /* sql */
                """
                update services
                set cn=?, cert_type= ?, value_type=?, value=?, digest=?
                where service_id = ? and uri_type = ? and digest <> ?""";
        PreparedStatement stmt = null;
        try {
            stmt = objConn.prepareStatement(sql);
            stmt.setString(1, entry.getCn());
            stmt.setString(2, entry.getCertType());
            stmt.setString(3, entry.getValueType());
            byte[] compressData = compressBlob(entry.getValue());
            stmt.setBytes(4, compressData);
            stmt.setBytes(5, entry.getDigest());
            stmt.setString(6, entry.getServiceId());
            stmt.setString(7, entry.getUriType());
            // The new digest is bound twice: once as the stored value, and once to skip rows that
            // already hold it.
            stmt.setBytes(8, entry.getDigest());
            int updated = stmt.executeUpdate();
            if (logger.isDebugEnabled() && updated > 0) {
                logger.debug("Aggionata entry {} ", entry.getCn());
            }
        } catch (Exception e) {
            throw new CapiException("Unable to add the CertDb Entry", 1003, e);
        } finally {
            Util.closeQuietly(stmt);
        }
    }

    /**
     * Counts rows other than the manifest row. It returns 0 for an empty table and also for any
     * error.
     */
    @Override
    public int getServiceCount() {
        throwExceptionIfClosed();
        String sql = "select count(*) from services where service_id <> ?";
        PreparedStatement stmt = null;
        Connection connection = null;
        try {
            connection = getConnection(true);
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, MANIFEST);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception e) {
            logger.error("Errore new recupero del manifest", e);
            return 0;
        } finally {
            Util.closeQuietly(stmt);
            Util.closeQuietly(connection);
        }
    }

    /**
     * Turns rows into items. It skips the manifest row and rows buildItem cannot parse, which come
     * back as null. Only SignableItem instances get a signature check, and unverified items are
     * still returned with validSignature left unchanged. An exception stops the loop, and the
     * items collected so far are returned.
     */
    @Override
    public List<ServiceDbItem> queryServiceItems(CertDbItemFilter filter) {
        List<ServiceDbItem> items = new LinkedList<>();
        try {
            for (SqlLiteEntry sqlLiteEntry : getEntries(filter)) {
                SqlLiteEntry entry = sqlLiteEntry;
                if (entry.getServiceId().equals(MANIFEST)) {
                    continue;
                }
                ServiceDbItem item = buildItem(entry);
                if (item == null) {
                    continue;
                }
                if (item instanceof SignableItem) {
                    // This may trigger the first, lazy load of the manifest through
                    // reloadManifest.
                    verifyEntrySignature(entry, item);
                }
                items.add(item);
            }
        } catch (Exception e) {
            logger.error("Errore nel recupero delle entry {}", filter, e);
        }
        return items;
    }

    /**
     * If a service id can be computed, this is an exact lookup by id. Otherwise it searches by
     * common-name substring. It returns null, not an empty list, when the common name cannot be
     * read.
     */
    @Override
    public List<ServiceDbItem> queryServiceItems(Certificate cert) {
        String id = calculateServiceIdFromSubject(cert, null);
        if (id != null) {
            return getServiceItems(id);
        } else {
            CertDbItemFilter filter = new CertDbItemFilter();
            try {
                filter.commonName = cert.getSubjectCommonName();
            } catch (CapiException e) {
                return null;
            }
            return queryServiceItems(filter);
        }
    }

    @Override
    public List<AtrDbItem> getAtrWhiteList() {
        return getAtrList(getSqlLiteAtrEntries(WHITELIST_TABLE));
    }

    /**
     * Every ATR is returned, whether or not it verifies; only the validSignature flag tells them
     * apart.
     */
    private List<AtrDbItem> getAtrList(List<SqlLiteAtrEntry> sqlLiteAtrEntries) {
        List<AtrDbItem> atrs = new ArrayList<>();
        for (SqlLiteAtrEntry entry : sqlLiteAtrEntries) {
            AtrDbItem atrDbItem = new AtrDbItem();
            atrDbItem.setAtr(entry.getAtr());
            verifyAtrSignature(atrDbItem, entry);
            atrs.add(atrDbItem);
        }
        return atrs;
    }

    /**
     * Deletes the rows for every uri type under the computed id. A null id returns silently, and a
     * missing row is not an error.
     */
    @Override
    public void removeServiceItem(Certificate cert) throws CapiException {
        String id = calculateServiceIdFromSubject(cert, null);
        if (id == null) {
            return;
        }
        String sql = "DELETE FROM services WHERE service_id=?;";
        PreparedStatement stmt = null;
        try {
            stmt = objConn.prepareStatement(sql);
            stmt.setString(1, id);
            stmt.executeUpdate();
        } catch (Exception e) {
            throw new CapiException(
                    new StringBuilder().append("Unable to remove item ").append(id).append(" from table services")
                            .toString(),
                    1003, e);
        } finally {
            Util.closeQuietly(stmt);
        }
    }

    @Override
    public boolean isAtrInWhitelist(String atr) {
        return isAtrInList(WHITELIST_TABLE, atr);
    }

    /**
     * The ATR is uppercased because addAtrToDatabase stores it that way, so lookups ignore case.
     * Any error, including a missing table, yields false.
     */
    private boolean isAtrInList(String table, String atr) {
        String sql = new StringBuilder().append("select * from ").append(table).append(" where atr=?;").toString();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection connection = null;
        try {
            connection = getConnection(true);
            stmt = connection.prepareStatement(sql);
            stmt.setString(1, atr.toUpperCase());
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            logger.error(new StringBuilder().append("Errore nel controllo della presenza dell'ATR dalla tabella ")
                    .append(table).toString(), e);
            return false;
        } finally {
            Util.closeQuietly(stmt);
            Util.closeQuietly(rs);
            Util.closeQuietly(connection);
        }
    }

    /**
     * The table is dropped and recreated, then filled. Any ATR that repeats after uppercasing
     * violates atr_PK and throws. Without a surrounding transaction, rows inserted before a
     * failure remain.
     */
    @Override
    public void replaceAtrWhitelist(List<String> atrs) throws CapiException {
        replaceAtrTable(WHITELIST_TABLE);
        for (String string : atrs) {
            addAtrToDatabase(WHITELIST_TABLE, string);
        }
    }

    @Override
    public List<AtrDbItem> getAtrBlackList() {
        return getAtrList(getSqlLiteAtrEntries(BLACKLIST_TABLE));
    }

    /**
     * Reads every row of the table, with the ATR uppercased and the digest as raw bytes; errors
     * leave an empty or partial list.
     */
    private List<SqlLiteAtrEntry> getSqlLiteAtrEntries(String table) {
        List<SqlLiteAtrEntry> items = new ArrayList<SqlLiteAtrEntry>();
        String sql = new StringBuilder().append("select * from ").append(table).append(";").toString();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection connection = null;
        try {
            connection = getConnection(true);
            stmt = connection.prepareStatement(sql);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SqlLiteAtrEntry atrEntry = new SqlLiteAtrEntry();
                atrEntry.setAtr(rs.getString("atr").toUpperCase());
                atrEntry.setDigest(rs.getBytes("digest"));
                items.add(atrEntry);
            }
        } catch (Exception e) {
            logger.error(new StringBuilder().append("Errore nel recupero ATR dalla tabella ").append(table).toString(),
                    e);
        } finally {
            Util.closeQuietly(stmt);
            Util.closeQuietly(rs);
            Util.closeQuietly(connection);
        }
        return items;
    }

    @Override
    public void removeAtrWhitelist(String atr) throws CapiException {
        removeAtrFromList(WHITELIST_TABLE, atr);
    }

    /**
     * Deleting an ATR that is not present updates no rows and raises no error.
     */
    private void removeAtrFromList(String table, String atr) throws CapiException {
        String sql = new StringBuilder().append("DELETE FROM ").append(table).append(" WHERE atr=?;").toString();
        PreparedStatement stmt = null;
        try {
            stmt = objConn.prepareStatement(sql);
            stmt.setString(1, atr.toUpperCase());
            stmt.executeUpdate();
        } catch (Exception e) {
            throw new CapiException("Unable to remove the ATR Blacklist Entry", 1003, e);
        } finally {
            Util.closeQuietly(stmt);
        }
    }

    @Override
    public boolean isAtrInBlacklist(String atr) {
        return isAtrInList(BLACKLIST_TABLE, atr);
    }

    @Override
    public AtrDbItem getWhiteListAtrItem(String atr) {
        return getAtrItem(WHITELIST_TABLE, atr);
    }

    @Override
    public AtrDbItem getBlackListAtrItem(String atr) {
        return getAtrItem(BLACKLIST_TABLE, atr);
    }

    /**
     * Returns null when the ATR is absent or the lookup failed; otherwise it returns an item whose
     * validSignature reflects the manifest check.
     */
    private AtrDbItem getAtrItem(String table, String atr) {
        SqlLiteAtrEntry en;
        if ((en = getSqlLiteAtrEntry(table, atr)) == null)
            return null;
        AtrDbItem item = new AtrDbItem();
        item.setAtr(en.getAtr());
        verifyAtrSignature(item, en);
        return item;
    }

    /**
     * Unlike the other reads, this uses the shared objConn rather than a fresh read-only
     * connection. The primary key limits the result to one row.
     */
    private SqlLiteAtrEntry getSqlLiteAtrEntry(String table, String atr) {
        String sql = new StringBuilder().append("select * FROM ").append(table).append(" WHERE atr=?;").toString();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SqlLiteAtrEntry atrEntry = null;
        try {
            stmt = objConn.prepareStatement(sql);
            stmt.setString(1, atr.toUpperCase());
            rs = stmt.executeQuery();
            if (rs.next()) {
                atrEntry = new SqlLiteAtrEntry();
                atrEntry.setAtr(rs.getString("atr").toUpperCase());
                atrEntry.setDigest(rs.getBytes("digest"));
            }
        } catch (Exception e) {
            logger.error(new StringBuilder().append("Errore nel recupero dalla tabella ").append(table).toString(), e);
        } finally {
            Util.closeQuietly(stmt);
            Util.closeQuietly(rs);
        }
        return atrEntry;
    }

    @Override
    public void replaceAtrBlacklist(List<String> atrs) throws CapiException {
        replaceAtrTable(BLACKLIST_TABLE);
        for (String string : atrs) {
            addAtrToDatabase(BLACKLIST_TABLE, string);
        }
    }

    /**
     * Dropping first discards every existing row. The new schema allows up to 66 characters per
     * ATR, keys on atr, and lets digest be null.
     */
    private void replaceAtrTable(String table) throws CapiException {
        String qDropTable = new StringBuilder().append("DROP TABLE IF EXISTS ").append(table).append(";").toString();
        String qCreateTable = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (atr VARCHAR(66) NOT NULL, digest VARCHAR(70), ").append(/* sql */
                        """
                        \n\tCONSTRAINT atr_PK PRIMARY KEY (atr));""")
                .toString();
        PreparedStatement stmt = null;
        try {
            stmt = objConn.prepareStatement(qDropTable);
            stmt.execute();
            stmt = objConn.prepareStatement(qCreateTable);
            stmt.execute();
        } catch (Exception e) {
            throw new CapiException(
                    new StringBuilder().append("Unable to execute drop or create ").append(table).append(" table")
                            .toString(),
                    1003, e);
        } finally {
            Util.closeQuietly(stmt);
        }
    }

    /**
     * Stores the uppercased ATR together with the SHA-256 of that same uppercased text, so the
     * digest matches what signManifest later copies into the manifest.
     */
    private void addAtrToDatabase(String table, String atr) throws CapiException {
        String sql = new StringBuilder().append("INSERT INTO ").append(table).append(" (atr, digest) VALUES(?, ?);")
                .toString();
        PreparedStatement stmt = null;
        try {
            stmt = objConn.prepareStatement(sql);
            stmt.setString(1, atr.toUpperCase());
            stmt.setBytes(2, calculateDigestAtr(atr.toUpperCase()));
            stmt.executeUpdate();
        } catch (Exception e) {
            throw new CapiException(new StringBuilder().append("Unable to add atr to ").append(table).append(" Entry")
                    .toString(), 1003, e);
        } finally {
            Util.closeQuietly(stmt);
        }
    }

    @Override
    public void removeAtrBlacklist(String atr) throws CapiException {
        removeAtrFromList(BLACKLIST_TABLE, atr);
    }

    /**
     * "X509" rows become an X509ServiceDbItem built from the DER bytes, with the service type
     * restored from the uri. Every other value type is read as TSPServiceType using
     * TslServiceDbItem's default ObjectMapper. A parse failure there is logged and returns null so
     * the caller skips the row. Exceptions from the X509 branch propagate to queryServiceItems'
     * catch.
     */
    private ServiceDbItem buildItem(SqlLiteEntry entry) throws CapiException {
        byte[] data = entry.getValue();
        if ("X509".equals(entry.getValueType())) {
            TSLServiceTypeIdentifiers type = TSLServiceTypeIdentifiers.fromUri(entry.getUriType());
            X509ServiceDbItem item = new X509ServiceDbItem(new Certificate(data, false), type);
            return item;
        } else {
            try {
                TSPServiceType service = TslServiceDbItem.getDefaultObjectMapper().readValue(data,
                        TSPServiceType.class);
                TslServiceDbItem item = new TslServiceDbItem(service);
                return item;
            } catch (Throwable e) {
                logger.error("Item non valido {} Type {}",
                        new Object[] { entry.getServiceId(), entry.getUriType() });
                if (logger.isDebugEnabled()) {
                    // Dumps the raw value, decoded with the platform charset, only at debug level.
                    logger.debug("info :{}", new String(data));
                }
                return null;
            }
        }
    }

    /**
     * Looks up the manifest digest under the key built by manifestKeyFromEntry and compares it
     * with the digest stored in the row, not with a fresh recomputation. A match sets
     * validSignature to true, and nothing ever sets it to false. Without a valid manifest the item
     * is left unchanged.
     */
    private void verifyEntrySignature(SqlLiteEntry entry, ServiceDbItem item) {
        String key = manifestKeyFromEntry(entry);
        SqlDbManifest manifest = this.manifest;
        if (manifest == null) {
            manifest = reloadManifest();
        }
        if (manifest == null) {
            return;
        }
        byte[] digest = manifest.getEntries().get(key);
        if (Arrays.equals(entry.getDigest(), digest)) {
            item.setValidSignature(true);
        }
    }

    private void verifyAtrSignature(AtrDbItem atrDbItem, SqlLiteAtrEntry entry) {
        // The key is the Base64 of the uppercased ATR bytes, the same form signManifest uses for
        // ATR entries.
        String key = Base64.toBase64String(entry.getAtr().getBytes());
        SqlDbManifest manifest = this.manifest;
        if (manifest == null) {
            manifest = reloadManifest();
        }
        if (manifest == null) {
            return;
        }
        byte[] digest = manifest.getEntries().get(key);
        if (Arrays.equals(entry.getDigest(), digest)) {
            atrDbItem.setValidSignature(true);
        }
    }

    /**
     * Closes the shared connection, nulls it and raises the inherited close flag; the read-only
     * connections are closed by each query.
     */
    @Override
    public void close() {
        Util.closeQuietly(objConn);
        objConn = null;
        close = true;
    }

    /**
     * On garbage collection this routes through close() to release objConn.
     */
    @Override
    public void finalize() throws Throwable {
        Util.closeQuietly(this);
        super.finalize();
    }

    /**
     * Synchronized so concurrent first loads do not race. A cached manifest is returned at once.
     * Otherwise it reads the MANIFEST row, parses it with SqlDbManifest.fromData, and keeps it
     * only if validator.verify accepts it. A missing row, a rejection or an error leaves the cache
     * null, so the next call tries again.
     */
    private synchronized SqlDbManifest reloadManifest() {
        if (this.manifest != null) {
            return this.manifest;
        }
        try {
            SqlLiteEntry en = getEntry(MANIFEST, MANIFEST);
            if (en == null)
                return this.manifest;

            byte[] data = en.getValue();
            SqlDbManifest option = SqlDbManifest.fromData(data);
            if (validator.verify(option)) {
                this.manifest = option;
            } else {
                this.manifest = null;
            }
        } catch (Exception e) {
            logger.error("Errore nel recupero del manifest", e);
            this.manifest = null;
        }
        return this.manifest;
    }

    /**
     * Rebuilds and signs the manifest from the current contents. A service row is included only
     * when its recomputed digest equals its stored one, so rows changed outside importService are
     * left out and later read as unsigned. Blacklist and then whitelist ATR digests are added as
     * stored. The signed manifest is saved as the MANIFEST row and cached.
     */
    public void signManifest(ManifestSigner signer) throws CapiException {
        if (signer == null) {
            throw new CapiException("Invalid Signer NULL", 1001);
        }
        throwExceptionIfClosed();
        SqlDbManifest manifest = new SqlDbManifest();
        List<SqlLiteEntry> certDbItems = getEntries(null);
        try {
            for (SqlLiteEntry entry : certDbItems) {
                // The manifest row has uri type MANIFEST, so this keeps the manifest from being
                // signed into itself.
                if (entry.getUriType().equals(MANIFEST)) {
                    continue;
                }
                String key = manifestKeyFromEntry(entry);
                byte[] digest = calculateDigest(entry);
                if (Arrays.equals(digest, entry.getDigest())) {
                    manifest.addEntry(key, digest);
                } else {
                    logger.info("Entry corrotta non sarà firmata. serviceId:{}", entry.getServiceId());
                }
            }
            List<SqlLiteAtrEntry> atrEntries = getSqlLiteAtrEntries(BLACKLIST_TABLE);
            for (SqlLiteAtrEntry entry : atrEntries) {
                // ATR digests are copied as stored, without being recomputed from the ATR text.
                manifest.addEntry(Base64.toBase64String(entry.getAtr().getBytes()), entry.getDigest());
            }
            atrEntries = getSqlLiteAtrEntries(WHITELIST_TABLE);
            for (SqlLiteAtrEntry entry : atrEntries) {
                manifest.addEntry(Base64.toBase64String(entry.getAtr().getBytes()), entry.getDigest());
            }

            manifest.sign(signer);
            SqlLiteEntry entryManifest = new SqlLiteEntry();
            entryManifest.setServiceId(MANIFEST);
            entryManifest.setUriType(MANIFEST);
            entryManifest.setValueType(MANIFEST);
            entryManifest.setCertType(MANIFEST);
            entryManifest.setCn(MANIFEST);
            entryManifest.setValue(SqlDbManifest.toData(manifest));
            // The digest covers the serialized manifest, so updateEntry's digest <> check replaces
            // an older manifest row only when its content differs.
            entryManifest.setDigest(calculateDigest(entryManifest));
            addEntry(entryManifest);
            this.manifest = manifest;
        } catch (Exception e) {
            logger.error("Errore nelle firma del manifest", e);
            throw new CapiException("Unable to sign manifest", 1003, e);
        }
    }

    /**
     * Example: service id "X1" with short name "TSS-QC" gives the text "X1-TSS-QC", which is then
     * Base64-encoded. deleteSqlLiteEntryNotPresent splits this text back into its two parts.
     */
    private String manifestKeyFromEntry(SqlLiteEntry entry) {
        String serviceName = entry.getServiceId() + "-"
                + TSLServiceTypeIdentifiers.fromUri(entry.getUriType()).getShortName();
        String key = Base64.toBase64String(serviceName.getBytes());
        return key;
    }

    /**
     * Hashes the bytes of service id, uri type, value type and uncompressed value, joined with no
     * separators and using the platform charset. cn and cert_type are not covered, so changing
     * them does not change the digest.
     */
    private byte[] calculateDigest(SqlLiteEntry entry) {
        SHA256Digest digester = new SHA256Digest();
        byte[] digest = new byte[digester.getDigestSize()];
        digester.update(entry.getServiceId().getBytes(), 0, entry.getServiceId().getBytes().length);
        digester.update(entry.getUriType().getBytes(), 0, entry.getUriType().getBytes().length);
        digester.update(entry.getValueType().getBytes(), 0, entry.getValueType().getBytes().length);
        digester.update(entry.getValue(), 0, entry.getValue().length);
        digester.doFinal(digest, 0);
        return digest;
    }

    private byte[] calculateDigestAtr(String atr) {
        SHA256Digest digester = new SHA256Digest();
        byte[] digest = new byte[digester.getDigestSize()];
        digester.update(atr.getBytes(), 0, atr.getBytes().length);
        digester.doFinal(digest, 0);
        return digest;
    }

    /**
     * Closing the gzip stream in finally writes the gzip trailer before toByteArray runs on
     * return, so the blob is complete.
     */
    private byte[] compressBlob(byte[] blobData) throws CapiException {
        if (blobData == null) {
            throw new CapiException("Empty Blob", 1003);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(bos);
            gzip.write(blobData);
        } catch (IOException e) {
            throw new CapiException("Ubable to compress Stream", 1003);
        } finally {
            Util.closeQuietly(gzip);
            Util.closeQuietly(bos);
        }
        return bos.toByteArray();
    }

    /**
     * Inflates in 1024-byte chunks until read returns -1. Input that is not valid gzip raises
     * IOException, which is rethrown as CapiException 1003.
     */
    private byte[] unCompressBlob(byte[] fileBytes) throws CapiException {
        if (fileBytes == null) {
            throw new CapiException("Empty Blob", 1003);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int count;
        GZIPInputStream gzi = null;
        ByteArrayInputStream bais = null;
        try {
            byte data[] = new byte[1024];
            bais = new ByteArrayInputStream(fileBytes);
            gzi = new GZIPInputStream(bais);
            while ((count = gzi.read(data)) > 0) {
                stream.write(data, 0, count);
            }
        } catch (IOException e) {
            throw new CapiException("Ubable to compress Stream", 1003);
        } finally {
            Util.closeQuietly(stream);
            Util.closeQuietly(gzi);
            Util.closeQuietly(bais);
        }
        return stream.toByteArray();
    }

    /**
     * Failures are logged and not rethrown, so merge goes on in whatever mode the connection is
     * in.
     */
    private void changeAutoCommit(boolean value) {
        try {
            objConn.setAutoCommit(value);
        } catch (Exception e) {
            logger.error(new StringBuilder().append("Unable to change autocommit mode to ").append(value).toString());
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Imports every item of the other db as one transaction on objConn: autocommit is turned off,
     * the import is committed after the loop, and autocommit is always restored. If the other db
     * is a SqlLiteCdb with a manifest row, local services missing from its manifest are then
     * deleted, its manifest row is copied here, and the cache is reset so the copy is validated.
     */
    public void merge(CertDb other) throws CapiException {
        // A null filter selects all rows, but only items the other db could build are returned, so
        // unparsable rows are not merged.
        List<ServiceDbItem> items = other.queryServiceItems((CertDbItemFilter) null);
        changeAutoCommit(false);
        try {
            for (ServiceDbItem item : items) {
                importService(item);
            }
            objConn.commit();
        } catch (Exception e) {
            throw new CapiException("Unable to merge CDB", 80006, e);
        } finally {
            changeAutoCommit(true);
        }

        if (!(other instanceof SqlLiteCdb)) {
            return;
        }
        SqlLiteEntry manifestEntry = ((SqlLiteCdb) other).getEntry(MANIFEST, MANIFEST);
        if (manifestEntry == null) {
            return;
        }
        // This loads the local manifest first, because deleteSqlLiteEntryNotPresent reads the
        // manifest field directly and deletes nothing while it is null.
        reloadManifest();
        deleteSqlLiteEntryNotPresent(((SqlLiteCdb) other));
        // The other db's row is inserted with its own digest unchanged; on a key conflict addEntry
        // updates the existing manifest row.
        addEntry(manifestEntry);
        // Clearing the cache forces reloadManifest to read the copied row and validate it again.
        this.manifest = null;
        reloadManifest();
    }

    @Override
    public void addAtrToBlackList(String atr) throws CapiException {
        addAtrToDatabase(BLACKLIST_TABLE, atr);
    }

    @Override
    public void addAtrToWhiteList(String atr) throws CapiException {
        addAtrToDatabase(WHITELIST_TABLE, atr);
    }

    /**
     * Deletes local services whose manifest key is missing from the other db's manifest. The
     * other instance's manifest is loaded first, and nothing is deleted if either manifest is
     * unavailable.
     */
    public void deleteSqlLiteEntryNotPresent(SqlLiteCdb sqlLiteCdb) {
        SqlDbManifest otherManifest = sqlLiteCdb.reloadManifest();
        if (manifest != null && otherManifest != null) {
            for (Map.Entry<String, byte[]> entry : manifest.getEntries().entrySet()) {
                if (!otherManifest.getEntries().containsKey(entry.getKey())) {
                    // Decodes the key back into the "serviceId-shortName" text built by
                    // manifestKeyFromEntry.
                    byte[] descodeToByteArray = Base64.decode(entry.getKey());
                    String keyOfManifest = new String(descodeToByteArray);
                    // A split into exactly two parts is used as it is. A key with no hyphen gives
                    // one part and is skipped below.
                    String[] split = keyOfManifest.split("-");
                    if (split.length > 2) {
                        split = new String[2];
                        // "TSS-QC" itself contains a hyphen, so it is split off from its last
                        // occurrence: "X1-TSS-QC" gives "X1" and "TSS-QC". Other keys split at the
                        // last hyphen, so "a-b-CA" gives "a-b" and "CA".
                        if (keyOfManifest.contains("TSS-QC")) {
                            split[0] = keyOfManifest.substring(0, keyOfManifest.lastIndexOf("TSS-QC") - 1);
                            split[1] = "TSS-QC";
                        } else {
                            split[0] = keyOfManifest.substring(0, keyOfManifest.lastIndexOf("-"));
                            split[1] = keyOfManifest.substring(keyOfManifest.lastIndexOf("-") + 1);
                        }
                    }
                    if (split.length > 1) {
                        try {
                            TSLServiceTypeIdentifiers identifiers = TSLServiceTypeIdentifiers.fromShortName(split[1]);
                            // An unknown short name gives a null uri, and removeServiceFromKey
                            // then returns without deleting anything.
                            String uri = identifiers != null ? identifiers.getUri() : null;
                            removeServiceFromKey(split[0], uri);
                        } catch (Exception e) {
                            // A failure on one key is logged, and the loop moves on to the
                            // remaining keys.
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes at most one row, the one matching the primary key. A null or empty id or uri type
     * returns without touching the table.
     */
    public void removeServiceFromKey(String serviceId, String uriType) throws CapiException {
        if (serviceId == null || serviceId.equals("") || uriType == null || uriType.equals("")) {
            return;
        }
        String sql = "DELETE FROM services WHERE service_id=? and uri_type=?;";
        PreparedStatement stmt = null;
        try {
            stmt = objConn.prepareStatement(sql);
            stmt.setString(1, serviceId);
            stmt.setString(2, uriType);
            stmt.executeUpdate();
        } catch (Exception e) {
            throw new CapiException(
                    new StringBuilder().append("Unable to remove item ").append(serviceId).append(" from table services")
                            .toString(),
                    1003, e);
        } finally {
            Util.closeQuietly(stmt);
        }
    }
}
