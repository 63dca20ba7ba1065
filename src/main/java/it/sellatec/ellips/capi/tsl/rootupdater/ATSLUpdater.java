/*
 * Downloads a SQLite certificate database and its checksum file from configurable URLs, and checks
 * the file's MD5 against the checksum text. It then opens the file as a CertDb and, if it holds at
 * least one service, applies it. Applying either copies the file over cdbFile, after first
 * importing certain entries from the old-format database, or merges it into the existing
 * SqlLiteCdb. On success it writes a timestamp to lastUpdFile. Instances come only from the
 * builder, which sets every dependency.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.tsl.sqllite.ManifestValidator;
import zalmeno.tsl.sqllite.SqlLiteCdb;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Utils;
import it.ralvanex.ca.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * This class downloads and applies the provider's TSL database
 */
final class ATSLUpdater {

	/**
	 * Read once, when the class is initialized, from the system property capi.certdb.customurl,
	 * with a built-in default; changing the property later has no effect.
	 */
	public static final String cdbUrl;

	static {
		cdbUrl = System.getProperty("capi.certdb.customurl", "https://updates.example/sqlcdb/cert.cdb");
	}
	/**
	 * Read at class initialization from capi.certdb.customurl.checksum; it must point to the
	 * checksum that matches the database at cdbUrl.
	 */
	private static String checksumUrl = System.getProperty("capi.certdb.customurl.checksum",
																																													"https://updates.example/sqlcdb/checksum.txt");
	private final UpdateReportFileWriter reportWriter;
	private final NetworkConfig networkConfig;
	private final ManifestValidator manifestValidator;
	private final CertDb cdb;
	private final UpdaterProgress progress;
	/**
	 * Target file that the downloaded database is copied over; it is used only when oldFormatCdb
	 * is set.
	 */
	private final File cdbFile;
	private final File lastUpdFile;
	private final CertDB oldFormatCdb;

	public static ATSLUpdaterBuilder builder()
	{
		return new ATSLUpdaterBuilder();
	}

	private ATSLUpdater(UpdateReportFileWriter reportWriter, NetworkConfig networkConfig, ManifestValidator manifestValidator, CertDb cdb, UpdaterProgress progress, File cdbFile, File lastUpdFile, CertDB oldFormatCdb)
	{
		this.reportWriter = reportWriter;
		this.networkConfig = networkConfig;
		this.manifestValidator = manifestValidator;
		this.cdb = cdb;
		this.progress = progress;
		this.cdbFile = cdbFile;
		this.lastUpdFile = lastUpdFile;
		this.oldFormatCdb = oldFormatCdb;
	}

	public final boolean update() throws IOException, CapiException
	{
		reportWriter.write("\nUPDATE EXAMPLESOFT TSL");
		reportWriter.write("--------------");
		progress.update(0.1, "downloading the root database", "get updated root database from Examplesoft");

		// The loop retries only when downloadCdb returns null, meaning a failed download or a
		// checksum mismatch. An IOException ends the loop and propagates to the caller.
		int retry = 5;
		boolean updated;
		File cdbTmp = null;
		URLCredentials uc = new URLCredentials(networkConfig.getUserProxy(), networkConfig.getPasswordProxy(), null, null);
		UrlClient uclient = new UrlClient(networkConfig, RootUpdater.logger);

		while (retry > 0) {
			retry--;
			// Progress rises by 0.1 per attempt: retry is 4 on the first pass, giving 0.2, and 0
			// on the fifth, giving 0.6.
			progress.update((6 - retry) / 10.0F, "downloading the root database", "get updated root database from Examplesoft");
			try {
				cdbTmp = downloadCdb(uclient, uc);
				if (cdbTmp != null) {
					CertDb transientCdb = CertDbBuilder.get().setType(CertDbType.SQLLITE)
																																																																																				     								    			  .setFile(cdbTmp)
																																																																																				     								    			  .setNetworkConfig(networkConfig)
																																																																																				     								    			  .setManifestValidator(manifestValidator)
																																																																																				     								    			  .build();
					progress.update(0.9, "downloading the root database", "get updated root database from Examplesoft");
					// A database that has been downloaded and verified but holds no services
					// returns false at once, without retrying or applying anything.
					if (transientCdb != null && transientCdb.getServiceCount() > 0) {
						this.applyUpdate(transientCdb, cdbTmp);
						this.updateUpdateTime(lastUpdFile);
						updated = true;
						return updated;
					}
					return false;
				}
			} finally {
				// The temp file is deleted on every exit path, including a successful return,
				// because applyUpdate has already copied or merged it by then.
				if (cdbTmp != null)
					cdbTmp.delete();
			}

		}
		// Reached only after five attempts in which downloadCdb returned null.
		RootUpdater.logger.error("CertDB update Error");
		return false;

	}

	/**
	 * Overwrites lastUpdFile with the current local time as "dd/MM/yyyy HH:mm:ss zzz". Any
	 * failure, including a null file, is only logged, so update still returns true.
	 */
	private void updateUpdateTime(File lastUpdFile)
	{
		BufferedWriter bw = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
			String lastUpdateTime = sdf.format(new Date());
			bw = new BufferedWriter(new FileWriter(lastUpdFile));
			bw.write(lastUpdateTime);
		} catch (Throwable ex) {
			RootUpdater.logger.error("error writing update file: " + ex.getMessage(), ex);
		} finally {
			Util.closeQuietly(bw);
		}
	}

	/**
	 * Returns the temp file only when both downloads report status "OK" and the trimmed checksum
	 * text equals the trimmed MD5 of the file. Otherwise it logs the error and returns null, which
	 * lets update retry.
	 */
	private static File downloadCdb(UrlClient uclient, URLCredentials uc) throws IOException
	{
		RequestData rd = new RequestData();
		UrlReturn ur = uclient.downloadUrl(cdbUrl, rd, uc);
		if (!"OK".equals(ur.getStatus())) {
			RootUpdater.logger.error("Error downloading cert.cdb!");
			return null;
		}
		FileOutputStream fos = null;
		try {
			File tmpFile = TmpFileUtils.createTempFile("ATSL_", ".cdb");
			fos = new FileOutputStream(tmpFile);
			fos.write(ur.getData());

			ur = uclient.downloadUrl(checksumUrl, new RequestData(), uc);
			if (!ur.getStatus().equals("OK")) {
				RootUpdater.logger.error("Error downloading checksum.txt!");
				return null;
			} else {
				RootUpdater.logger.debug("atsl cdb downloaded to {}", tmpFile.getAbsolutePath());
				String checksumtxt = new String(ur.getData());
				String cdbMD5 = FileUtils.getMD5(tmpFile);
				// Trimming both sides lets a checksum file with a trailing newline or spaces still
				// match.
				if (checksumtxt.trim().equals(cdbMD5.trim())) {
					RootUpdater.logger.debug("checksum ok");
					return tmpFile;
				} else {
					RootUpdater.logger.error("Error md5 do not match!");
					return null;
				}
			}
		} finally {
			Util.closeQuietly(fos);
		}
	}

	/**
	 * The old-format branch takes precedence: when oldFormatCdb is set, the cdb field is ignored.
	 * When both are null, nothing is applied, yet "Update done" is still reported and update
	 * returns true.
	 */
	private void applyUpdate(CertDb transientCdb, File transientCdbFile) throws CapiException, IOException
	{
		if (oldFormatCdb != null) {
			// carry the user-imported certificates of the old format CDB over, then replace the database file
			CertDBItem[] oldAtsl = oldFormatCdb.list(7);
			for (CertDBItem item : oldAtsl) {
				// Only items whose getSource() returns 2 are carried over, each imported as a
				// service of type User.
				if (item.getSource() == 2)
					transientCdb.importService(new X509ServiceDbItem(item.getCertificate(), TSLServiceTypeIdentifiers.User));
			}
			// The copy runs after the imports into transientCdb.
			Utils.copyFile(transientCdbFile, cdbFile, true);
		} else if (cdb != null) {
			// The cast requires cdb to be a SqlLiteCdb; any other CertDb implementation throws
			// ClassCastException here.
			SqlLiteCdb sqcdb = (SqlLiteCdb)cdb;
			sqcdb.merge(transientCdb);
		}
		reportWriter.write("Update done");
	}

	/**
	 * Checks none of its values, so unset fields reach the updater as null. update dereferences
	 * reportWriter, networkConfig and progress straight away, so those three must be set.
	 */
	public static class ATSLUpdaterBuilder
	{
		private UpdateReportFileWriter reportWriter;
		private NetworkConfig networkConfig;
		private ManifestValidator manifestValidator;
		private CertDb cdb;
		private UpdaterProgress progress;
		private File cdbFile;
		private File lastUpdFile;
		private CertDB oldFormatCdb;

		private ATSLUpdaterBuilder()
		{}

		public ATSLUpdaterBuilder setReportWriter(UpdateReportFileWriter reportWriter)
		{
			this.reportWriter = reportWriter;
			return this;
		}

		public ATSLUpdaterBuilder setNetworkConfig(NetworkConfig networkConfig)
		{
			this.networkConfig = networkConfig;
			return this;
		}

		public ATSLUpdaterBuilder setManifestValidator(ManifestValidator manifestValidator)
		{
			this.manifestValidator = manifestValidator;
			return this;
		}

		public ATSLUpdaterBuilder setCdb(CertDb cdb)
		{
			this.cdb = cdb;
			return this;
		}

		public ATSLUpdaterBuilder setProgress(UpdaterProgress progress)
		{
			this.progress = progress;
			return this;
		}

		public ATSLUpdaterBuilder setCdbFile(File cdbFile)
		{
			this.cdbFile = cdbFile;
			return this;
		}

		public ATSLUpdaterBuilder setLastUpdFile(File lastUpdFile)
		{
			this.lastUpdFile = lastUpdFile;
			return this;
		}

		public ATSLUpdaterBuilder setOldFormatCdb(CertDB oldFormatCdb)
		{
			this.oldFormatCdb = oldFormatCdb;
			return this;
		}

		public ATSLUpdater build()
		{
			return new ATSLUpdater(reportWriter, networkConfig, manifestValidator,cdb, progress, cdbFile, lastUpdFile, oldFormatCdb);
		}
	}
}
