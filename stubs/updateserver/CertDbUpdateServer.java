/*
 * Stand-in for the provider's certificate DB update server (the ATSL source of RootUpdater), which
 * cannot be had. It builds cert.cdb with the project's own SqlLiteCdb from the certificates in a
 * folder and serves it over HTTP on 127.0.0.1, with its MD5 checksum and a Last-Modified header:
 *   GET|HEAD /sqlcdb/cert.cdb      the database
 *   GET|HEAD /sqlcdb/checksum.txt  the lowercase hex MD5 of the database
 * Start: java -cp <classpath> updateserver.CertDbUpdateServer <certFolder> [port]
 */
package updateserver;

import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.ralvanex.ca.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CertDbUpdateServer {

	private CertDbUpdateServer() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: CertDbUpdateServer <certFolder> [port]");
			System.exit(1);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		HttpServer server = start(new File(args[0]), port);
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/sqlcdb/";
		System.out.println("Update server ready. Start the launcher with:");
		System.out.println("  -Dcapi.certdb.customurl=" + base + "cert.cdb -Dcapi.certdb.customurl.checksum=" + base + "checksum.txt");
	}

	/**
	 * Builds the database from every certificate file (DER or PEM) in certFolder and starts serving
	 * it; port 0 picks a free port.
	 */
	public static HttpServer start(File certFolder, int port) throws Exception {
		File cdbFile = buildCdb(certFolder);
		byte[] cdb = Files.readAllBytes(cdbFile.toPath());
		byte[] checksum = FileUtils.getMD5(cdbFile).getBytes("US-ASCII");
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		String lastModified = http.format(new Date(cdbFile.lastModified()));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sqlcdb/cert.cdb", ex -> reply(ex, cdb, lastModified));
		server.createContext("/sqlcdb/checksum.txt", ex -> reply(ex, checksum, lastModified));
		server.start();
		return server;
	}

	private static File buildCdb(File certFolder) throws Exception {
		File[] files = certFolder.listFiles();
		if (files == null) {
			throw new IOException("Not a folder: " + certFolder);
		}
		File cdbFile = File.createTempFile("cert", ".cdb");
		cdbFile.deleteOnExit();
		CertDb cdb = CertDbBuilder.get().setType(CertDbType.SQLLITE).setFile(cdbFile).setNetworkConfig(new NetworkConfig())
				.setManifestValidator(new ArubaCdbManifestValidator()).build();
		try {
			for (File f : files) {
				if (f.isFile()) {
					cdb.importService(new X509ServiceDbItem(new Certificate(Files.readAllBytes(f.toPath()), false), TSLServiceTypeIdentifiers.QC));
				}
			}
			System.out.println(cdb.getServiceCount() + " certificates in " + cdbFile);
		} finally {
			cdb.close();
		}
		return cdbFile;
	}

	private static void reply(HttpExchange ex, byte[] body, String lastModified) throws IOException {
		ex.getResponseHeaders().set("Last-Modified", lastModified);
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(200, head ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (!head) {
				os.write(body);
			}
		}
	}
}
