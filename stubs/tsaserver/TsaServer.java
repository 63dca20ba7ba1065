/*
 * Stand-in for the time stamping authorities (RFC 3161 TSA, the ARSS SOAP service and the TSA proxy
 * REST service), which cannot be had. Every time stamp is made by BouncyCastle's
 * TimeStampResponseGenerator, signed with the key and certificate given (the certificate must have
 * the critical extended key usage timeStamping). It binds to 127.0.0.1 only.
 *
 * HTTP (one port; the request's Content-Type picks the service, any path):
 *   application/timestamp-query  RFC 3161: the DER TimeStampReq in, the DER TimeStampResp out
 *                                (a rejection for an unknown policy or algorithm). With a user set,
 *                                Basic authentication is asked; bad credentials give 401 {"code":6}.
 *   text/xml, application/soap+xml  ARSS "tsr": MarkRequest with user, password and binaryinput
 *                                (the Base64 content); answers return_code 0000 and binaryoutput (the
 *                                Base64 TimeStampResp), or return_code 0001 with a description.
 *   application/json             TSA proxy: POST .../timestamp/{clientUser} with
 *                                {"policy","algorithm","hash"(Base64),"nonce","certReq"}; answers
 *                                {"timeStampResponse": Base64 TimeStampResp}, or 4xx {"code","message"}.
 * TCP (the DTMP framing of zalmeno.dts.Client): 4-byte length, 1 flag byte, then the data; the
 *   TimeStampResp comes back with flag 5, an unreadable request gets flag 6 and a text.
 *
 * Start: java -cp <classpath> tsaserver.TsaServer <keystore.p12> <password> <httpPort> <tcpPort>
 *        [policyOid] [user] [userPassword]
 */
package tsaserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.w3c.dom.Document;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TsaServer {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final TimeStampTokenGenerator tokenGenerator;
	private final ASN1ObjectIdentifier policy;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	private String user = null;
	private String password = null;
	private HttpServer http = null;
	private ServerSocket tcp = null;

	/**
	 * @param policy OID of the TSA policy; requests may ask for it or for none
	 */
	public TsaServer(PrivateKey key, X509Certificate[] chain, String policy) throws Exception {
		String sigAlg = "SHA256with" + (key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm());
		this.policy = new ASN1ObjectIdentifier(policy);
		tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build(sigAlg, key, chain[0]),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				this.policy);
		tokenGenerator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
	}

	/**
	 * Asks these credentials: HTTP Basic for RFC 3161, user and password of the ARSS request, and
	 * the client user of the proxy. Null for none.
	 */
	public void setCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/** Starts the HTTP services; port 0 picks a free port. Returns the port. */
	public int startHttp(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handleHttp);
		http.start();
		return http.getAddress().getPort();
	}

	/** Starts the TCP service; port 0 picks a free port. Returns the port. */
	public int startTcp(int port) throws IOException {
		tcp = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!tcp.isClosed()) {
				try {
					Socket socket = tcp.accept();
					Thread worker = new Thread(() -> handleTcp(socket));
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return tcp.getLocalPort();
	}

	public void stop() throws IOException {
		if (http != null)
			http.stop(0);
		if (tcp != null)
			tcp.close();
	}

	/** The granted response, or a rejection when the request asks what this TSA does not give. */
	public synchronized TimeStampResponse stamp(TimeStampRequest request) throws Exception {
		// A response generator keeps the fail info of a rejection, so each request gets its own.
		return new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED, Collections.singleton(policy)).generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
	}

	private void handleTcp(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			int length = in.readInt();
			byte flag;
			byte[] answer;
			if (length < 1 || length > (1 << 20)) {
				flag = 6;
				answer = ("Invalid length " + length).getBytes(StandardCharsets.UTF_8);
			} else {
				in.readByte();
				byte[] data = in.readNBytes(length - 1);
				try {
					answer = stamp(new TimeStampRequest(data)).getEncoded();
					flag = 5;
				} catch (Exception e) {
					flag = 6;
					answer = ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
				}
			}
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(answer.length + 1);
			out.writeByte(flag);
			out.write(answer);
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	private void handleHttp(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			byte[] body = in.readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
			if (!ex.getRequestMethod().equals("POST")) {
				send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
			} else if (type.startsWith("application/timestamp-query")) {
				handleRfc3161(ex, body);
			} else if (type.contains("xml")) {
				handleSoap(ex, body);
			} else if (type.startsWith("application/json")) {
				handleRest(ex, body);
			} else {
				send(ex, 415, "text/plain", ("Unsupported content type " + type).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "application/json", json("code", 5, "message", String.valueOf(e.getMessage())));
		} finally {
			ex.close();
		}
	}

	private void handleRfc3161(HttpExchange ex, byte[] body) throws Exception {
		if (user != null) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (auth == null)
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tsa\"");
			if (!expected.equals(auth)) {
				send(ex, 401, "application/json", json("code", 6, "message", "Bad credentials"));
				return;
			}
		}
		TimeStampRequest request;
		try {
			request = new TimeStampRequest(body);
		} catch (IOException | RuntimeException e) {
			send(ex, 400, "application/json", json("code", 3, "message", "Bad time stamp query"));
			return;
		}
		send(ex, 200, "application/timestamp-reply", stamp(request).getEncoded());
	}

	private void handleSoap(HttpExchange ex, byte[] body) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		String code = "0000", description = "OK", output = "";
		if (user != null && !(user.equals(text(doc, "user")) && String.valueOf(password).equals(text(doc, "password")))) {
			code = "0001";
			description = "Invalid credentials";
		} else {
			byte[] content = Base64.getMimeDecoder().decode(String.valueOf(text(doc, "binaryinput")).trim());
			TimeStampRequestGenerator rg = new TimeStampRequestGenerator();
			rg.setCertReq(true);
			TimeStampResponse response = stamp(rg.generate(TSPAlgorithms.SHA256,
					MessageDigest.getInstance("SHA-256").digest(content), BigInteger.valueOf(System.nanoTime())));
			output = Base64.getEncoder().encodeToString(response.getEncoded());
		}
		String answer = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
				+ "<ns2:tsrResponse xmlns:ns2=\"http://arubasignservice.ralvanex.it/\"><return>"
				+ "<description>" + description + "</description><return_code>" + code + "</return_code>"
				+ "<status>" + (code.equals("0000") ? "OK" : "KO") + "</status>"
				+ (output.isEmpty() ? "" : "<binaryoutput>" + output + "</binaryoutput>")
				+ "</return></ns2:tsrResponse></S:Body></S:Envelope>";
		send(ex, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	private void handleRest(HttpExchange ex, byte[] body) throws Exception {
		String path = ex.getRequestURI().getPath();
		int at = path.lastIndexOf("/timestamp");
		String clientUser = at < 0 || path.length() <= at + 11 ? null : path.substring(at + 11);
		if (at < 0) {
			send(ex, 404, "application/json", json("code", 12, "message", "Not found"));
			return;
		}
		if (user != null && !user.equals(clientUser)) {
			send(ex, 403, "application/json", json("code", 6, "message", "Unknown client user"));
			return;
		}
		JsonNode req = JSON.readTree(body);
		TimeStampRequestGenerator rg = new TimeStampRequestGenerator();
		if (req.hasNonNull("policy"))
			rg.setReqPolicy(new ASN1ObjectIdentifier(req.get("policy").asText()));
		rg.setCertReq(req.path("certReq").asBoolean(false));
		// The algorithm comes as an OID or as a Java name ("SHA-256"); none means SHA-256.
		String alg = req.hasNonNull("algorithm") ? req.get("algorithm").asText() : TSPAlgorithms.SHA256.getId();
		ASN1ObjectIdentifier algOid = Character.isDigit(alg.charAt(0)) ? new ASN1ObjectIdentifier(alg)
				: new DefaultDigestAlgorithmIdentifierFinder().find(alg).getAlgorithm();
		BigInteger nonce = req.hasNonNull("nonce") ? req.get("nonce").bigIntegerValue() : null;
		TimeStampResponse response = stamp(rg.generate(algOid, req.path("hash").binaryValue(), nonce));
		if (response.getTimeStampToken() == null) {
			send(ex, 400, "application/json", json("code", 3, "message", String.valueOf(response.getStatusString())));
			return;
		}
		send(ex, 200, "application/json", json("timeStampResponse", Base64.getEncoder().encodeToString(response.getEncoded())));
	}

	private static String text(Document doc, String tag) {
		return doc.getElementsByTagName(tag).getLength() == 0 ? null : doc.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static byte[] json(Object... keyValues) throws IOException {
		java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			map.put((String) keyValues[i], keyValues[i + 1]);
		return JSON.writeValueAsBytes(map);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("usage: TsaServer <keystore.p12> <password> <httpPort> <tcpPort> [policyOid] [user] [userPassword]");
			System.exit(1);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream fis = new FileInputStream(args[0])) {
			ks.load(fis, args[1].toCharArray());
		}
		String alias = null;
		for (Enumeration<String> e = ks.aliases(); e.hasMoreElements() && alias == null;) {
			String a = e.nextElement();
			if (ks.isKeyEntry(a))
				alias = a;
		}
		if (alias == null)
			throw new IllegalArgumentException("No key in " + args[0]);
		Certificate[] certs = ks.getCertificateChain(alias);
		X509Certificate[] chain = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
		TsaServer server = new TsaServer((PrivateKey) ks.getKey(alias, args[1].toCharArray()), chain,
				args.length > 4 ? args[4] : "1.3.6.1.4.1.99999.1.1");
		if (args.length > 5)
			server.setCredentials(args[5], args.length > 6 ? args[6] : "");
		int httpPort = server.startHttp(Integer.parseInt(args[2]));
		int tcpPort = server.startTcp(Integer.parseInt(args[3]));
		System.out.println("TSA ready: http://127.0.0.1:" + httpPort + "/tsa (RFC 3161, ARSS SOAP, proxy REST), tcp 127.0.0.1:" + tcpPort);
	}
}
