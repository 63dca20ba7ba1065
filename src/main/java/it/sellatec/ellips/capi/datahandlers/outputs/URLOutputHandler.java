package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;

/**
 * Output specialization uploading the written data to an HTTP resource URL with a chunked POST.
 * The request starts on the first write and its answer is checked on close, which fails unless
 * the server answers 2xx.
 */
public class URLOutputHandler extends OutputHandler {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private URL url;
    private URLCredentials credentials;
    private UrlClient client;
    private HttpURLConnection connection = null;

    /**
     * name and totalSize are only passed to initDataHandler; a null networkConfig gets the default
     * settings.
     */
    public URLOutputHandler(URL url, NetworkConfig networkConfig, URLCredentials credentials, String name, Long totalSize) {

        if (url == null) {
            throw new IllegalArgumentException("Please specify a non-null URL!");
        }
        this.url = url;
        this.credentials = credentials;
        // Without a proxy or time outs set, the defaults in NetworkConfig apply.
        this.client = new UrlClient(networkConfig != null ? networkConfig : new NetworkConfig(), logger);
        initDataHandler(DATA_TYPE.URL, name, totalSize);
    }

    /**
     * Opens the upload; the user and password of the credentials are sent at once, since a
     * streamed body cannot be sent again after a challenge.
     */
    @Override
    protected void initBeforeFirstWrite() throws IOException {

        try {
            this.connection = this.client.openConnection(this.url, this.credentials);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
        // Method, output flag and headers must be set before getOutputStream connects. Setting
        // them afterwards throws IllegalStateException.
        this.connection.setRequestMethod("POST");
        this.connection.setDoOutput(true);
        this.connection.setRequestProperty("Content-Type", "application/octet-stream");
        // Authorization is sent only for a non-empty user, so null credentials or an empty user
        // upload without it.
        if (this.credentials != null && this.credentials.getUser() != null && !this.credentials.getUser().isEmpty()) {
            this.connection.setRequestProperty("Authorization", UrlClient.basic(this.credentials.getUser(), this.credentials.getPassword()));
        }
        // A length of 0 selects HttpURLConnection's default chunk size. The body is streamed
        // without a Content-Length, so its size need not be known in advance.
        this.connection.setChunkedStreamingMode(0);
        // This is where the connection is made; a failure surfaces as IOException from the first
        // write.
        this.outputStream = this.connection.getOutputStream();
    }

    /**
     * Ends the body and reads the answer; a handler closed without writes uploads an empty body.
     */
    @Override
    protected void finalizeBeforeClosing() throws IOException {

        // With no write, the connection is opened here and the handler marked initialized, so an
        // empty body is posted.
        if (this.connection == null) {
            this.isInit = true;
            this.initBeforeFirstWrite();
        }
        // Closing the stream ends the chunked body, and the status can be read only after that.
        this.outputStream.close();
        int code = this.connection.getResponseCode();
        // The answer body is drained and closed before disconnecting. getErrorStream may be null
        // when the server sent no body.
        InputStream in = code >= 200 && code < 300 ? this.connection.getInputStream() : this.connection.getErrorStream();
        if (in != null) {
            try (InputStream is = in) {
                is.readAllBytes();
            }
        }
        this.connection.disconnect();
        // Any status outside 200–299 fails the close, 3xx included.
        if (code < 200 || code >= 300) {
            throw new IOException("Upload to " + this.url + " failed: HTTP " + code + " " + this.connection.getResponseMessage());
        }
        logger.debug("Uploaded " + this.writtenSize + " byte(s) to " + this.url);
    }
}
