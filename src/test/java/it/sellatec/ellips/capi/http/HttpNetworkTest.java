/*
 * Runs HTTP, UrlClient, TSLUtils, the URL data handlers and RestClient against two in-process JDK
 * HttpServers bound to port 0, so the system picks free ports. The origin answers by request path
 * and records what reached it in seen. The proxy never forwards; it only answers when
 * Proxy-Authorization equals AUTH. start() must run before any test because it sets base and fills
 * BIG. Tests read seen after their calls to check the method, body and Accept header the server
 * actually got.
 */
package it.sellatec.ellips.capi.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.http.arubautils.rest.RestClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestClientRequest;
import it.sellatec.ellips.capi.http.arubautils.rest.RestResponse;
import it.sellatec.ellips.capi.tsl.rootupdater.TSLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The network layer against JDK HttpServers on 127.0.0.1: an origin server and an HTTP proxy.
 */
class HttpNetworkTest {

	private static final String AUTH = "Basic dXNlcjpwd2Q="; // user:pwd
	private static final byte[] BIG = new byte[5 * 1024 * 1024]; // more than the cache keeps in memory
	/**
	 * Keyed by request path, plus path + "#accept" for the Accept header. A later request to the
	 * same path overwrites the entry, so a test sees only the last one. Concurrent because the
	 * origin's handler runs on pool threads while the test thread reads.
	 */
	private static final Map<String, String> seen = new ConcurrentHashMap<>();
	private static HttpServer origin, proxy;
	/**
	 * The origin's root URL with its ephemeral port, set in start().
	 */
	private static String base;

	@BeforeAll
	static void start() throws IOException {
		// The fixed seed gives the same 5 * 1024 * 1024 = 5,242,880 bytes on every run.
		new Random(1).nextBytes(BIG);
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The body is read in full before any answer is chosen, so the method and body are
		// recorded even for 401 and 404 answers.
		origin.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] in = ex.getRequestBody().readAllBytes();
			// ISO_8859_1 maps every byte to one char, so any body can be recorded without a
			// decoding failure.
			seen.put(path, ex.getRequestMethod() + " " + new String(in, StandardCharsets.ISO_8859_1));
			// String.valueOf turns a missing header (getFirst gives null) into the text "null",
			// which a test can still compare.
			seen.put(path + "#accept", String.valueOf(ex.getRequestHeaders().getFirst("Accept")));
			switch (path) {
			case "/hello": ex.getResponseHeaders().set("Content-Type", "text/plain"); reply(ex, 200, "hello".getBytes()); break;
			// Echoes the request's Content-Type, a colon and the body, so a POST of "data" as
			// application/x-test gives "application/x-test:data".
			case "/echo": reply(ex, 200, (ex.getRequestHeaders().getFirst("Content-Type") + ":" + new String(in)).getBytes()); break;
			case "/secure":
				// 201 when a body came with valid credentials, 200 for a bodiless request;
				// otherwise 401 with a challenge, so the client's Authenticator is asked.
				if (AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					reply(ex, in.length > 0 ? 201 : 200, "secret".getBytes());
				} else {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"t\"");
					reply(ex, 401, "denied".getBytes());
				}
				break;
			case "/dated":
				ex.getResponseHeaders().set("Last-Modified", "Wed, 21 Oct 2015 07:28:00 GMT");
				reply(ex, 200, "x".getBytes());
				break;
			// A relative Location; a client following it must resolve it against the current URL.
			case "/moved": ex.getResponseHeaders().set("Location", "/hello"); reply(ex, 302, new byte[0]); break;
			case "/big": reply(ex, 200, BIG); break;
			default: reply(ex, 404, "nope".getBytes());
			}
		});
		// The proxy is given no executor, so its exchanges run on the server's own dispatcher
		// thread.
		origin.setExecutor(Executors.newCachedThreadPool());
		origin.start();
		base = "http://127.0.0.1:" + origin.getAddress().getPort();
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex -> {
			if (AUTH.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				reply(ex, 200, ("proxied " + ex.getRequestURI()).getBytes());
			} else {
				ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"p\"");
				reply(ex, 407, new byte[0]);
			}
		});
		proxy.start();
	}

	/**
	 * For HEAD, Content-Length is set by hand and -1 (no body) is passed, so a HEAD still reports
	 * the real size. An empty body also passes -1, because 0 would ask HttpServer for a chunked
	 * answer.
	 */
	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		boolean head = ex.getRequestMethod().equals("HEAD");
		if (head)
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0)
			ex.getResponseBody().write(body);
		ex.close();
	}

	@AfterAll
	static void stop() {
		origin.stop(0);
		proxy.stop(0);
	}

	@Test
	void getAndPost() throws Exception {
		// The same /hello answer fails once the expected content type is no longer the server's
		// text/plain.
		HTTP http = new HTTP(new NetworkConfig());
		http.setGetAccept("text/plain");
		http.setGetContentCheck("text/plain");
		assertEquals("hello", new String(http.doGet(base + "/hello", null)));
		assertEquals("text/plain", seen.get("/hello#accept"));
		http.setGetContentCheck("application/pkix-crl");
		assertEquals(91007, assertThrows(CapiException.class, () -> http.doGet(base + "/hello", null)).getErrorCode());
		byte[] answer = http.doPost(base + "/echo", "application/x-test", new ByteArrayInputStream("data".getBytes()), null);
		assertEquals("application/x-test:data", new String(answer));
		// Shows the server received a POST whose body is the stream's contents.
		assertEquals("POST data", seen.get("/echo"));
	}

	@Test
	void notFoundAndRefusedComeBackAsKO() throws Exception {
		UrlClient client = new UrlClient(new NetworkConfig());
		// A 404 is KO with the server's body in getErrordata, not in getData.
		UrlReturn ret = client.downloadUrl(base + "/missing", null, null);
		assertEquals("KO", ret.getStatus());
		assertEquals(404, ret.getStatus_code());
		assertEquals("nope", new String(ret.getErrordata()));
		int closedPort;
		// Binding to port 0 and closing the socket leaves a port with no listener, so the
		// connection is refused and downloadUrl gives status code -1.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		ret = client.downloadUrl("http://127.0.0.1:" + closedPort + "/", null, null);
		assertEquals("KO", ret.getStatus());
		assertEquals(-1, ret.getStatus_code());
		assertEquals(91004, assertThrows(CapiException.class, () -> new HTTP(new NetworkConfig()).doGet(base + "/missing", null)).getErrorCode());
	}

	@Test
	void basicAuthFromCredentials() throws Exception {
		HTTP http = new HTTP(new NetworkConfig());
		// The first request has no credentials and gets the 401; then the right pair matches AUTH,
		// and a wrong password fails again.
		assertThrows(CapiException.class, () -> http.doGet(base + "/secure", null));
		http.setBasicAuthParams("user", "pwd");
		assertEquals("secret", new String(http.doGet(base + "/secure", null)));
		http.setBasicAuthParams("user", "wrong");
		assertThrows(CapiException.class, () -> http.doGet(base + "/secure", null));
	}

	@Test
	void lastModifiedDate() {
		NetworkConfig config = new NetworkConfig();
		// /dated gives the instant of its Last-Modified header, while /hello sends none and is
		// expected to give null. Port 1 is expected to refuse, so UrlClient falls back to the
		// epoch.
		assertEquals(new Date(1445412480000L), TSLUtils.getLastTSLModifiedDate(base + "/dated", config, null));
		assertNull(TSLUtils.getLastTSLModifiedDate(base + "/hello", config, null));
		assertEquals(new Date(0), new UrlClient(config).getLastModifiedDate("http://127.0.0.1:1/", null));
	}

	@Test
	void redirectFollowedOnlyWhenAsked() {
		NetworkConfig config = new NetworkConfig();
		// The default configuration leaves redirects alone, so the 302 itself comes back; with
		// following on, /hello is fetched instead.
		assertEquals(302, new UrlClient(config).downloadUrl(base + "/moved", null, null).getStatus_code());
		config.setFollowRedirect(true);
		assertEquals("hello", new String(new UrlClient(config).downloadUrl(base + "/moved", null, null).getData()));
	}

	@Test
	void urlInputReadTwice() throws Exception {
		// The input reads from the URL; its size and two independent streams must each give all of
		// BIG.
		InputHandler input = DataHandlerBuilder.get().setUrl(new URL(base + "/big")).buildInput();
		assertEquals(BIG.length, input.getTotalSize());
		try (InputStream first = input.getInputAsNewStream(); InputStream second = input.getInputAsNewStream()) {
			assertArrayEquals(BIG, first.readAllBytes());
			assertArrayEquals(BIG, second.readAllBytes());
		}
		input.close();
	}

	@Test
	void urlOutputUploaded() throws Exception {
		// The POST happens on close: seen holds "POST uploaded" only after it, and /nowhere's 404
		// surfaces as an IOException from close.
		OutputHandler output = DataHandlerBuilder.get().setUrl(new URL(base + "/secure"))
				.setUrlCredentials(new URLCredentials("user", "pwd", null, null)).buildOutput();
		output.write("uploaded".getBytes());
		output.close();
		assertEquals("POST uploaded", seen.get("/secure"));
		OutputHandler refused = DataHandlerBuilder.get().setUrl(new URL(base + "/nowhere")).buildOutput();
		refused.write(1);
		assertThrows(IOException.class, refused::close);
	}

	@Test
	void proxyWithAuthenticationAndNoProxyHosts() {
		NetworkConfig config = new NetworkConfig();
		config.setProxy("127.0.0.1");
		config.setProxyPort(String.valueOf(proxy.getAddress().getPort()));
		// Without a proxy user the proxy's 407 comes back; with one, the proxy's own answer
		// arrives. Listing the loopback host as a no-proxy host, or the "direct" type, sends the
		// request straight to the origin.
		assertEquals(407, new UrlClient(config).downloadUrl(base + "/hello", null, null).getStatus_code());
		config.setUserProxy("user");
		config.setPasswordProxy("pwd");
		assertEquals("proxied " + base + "/hello", new String(new UrlClient(config).downloadUrl(base + "/hello", null, null).getData()));
		config.setProxynohosts(new String[] { "127.0.0.1" });
		assertEquals("hello", new String(new UrlClient(config).downloadUrl(base + "/hello", null, null).getData()));
		config.setProxynohosts(null);
		config.setProxyType("direct");
		assertEquals("hello", new String(new UrlClient(config).downloadUrl(base + "/hello", null, null).getData()));
	}

	@Test
	void restRequest() {
		// A String body is sent with application/json as both Content-Type and Accept, and a 404's
		// error body still comes back as response data.
		RestClient rest = new RestClient(new UrlClient(new NetworkConfig()), null, false);
		RestClientRequest request = new RestClientRequest();
		request.setMethod("POST");
		request.setBody("{\"a\":1}");
		RestResponse response = rest.sendRequest(base + "/echo", request, null);
		assertEquals("OK", response.getStatus());
		assertEquals("application/json:{\"a\":1}", new String(response.getResponseData()));
		assertEquals("application/json", seen.get("/echo#accept"));
		assertEquals("nope", new String(rest.sendRequest(base + "/missing", new RestClientRequest(), null).getResponseData()));
	}
}
