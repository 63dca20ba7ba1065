/*
 * Reads an HTTP resource once and buffers it for repeated reads. The constructor opens the stream
 * through a UrlClient built from the network configuration, using a default NetworkConfig when
 * none is given. It takes the last path segment as the name and asks the client for the content
 * length. It then hands the stream to the stream-buffering setup, switches the type to URL, and
 * sets total size only for a known non-negative length.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.slf4j.Logger;

/**
 * Input specialization capable of reading
 * from an HTTP resource URL
 */
public class URLInputHandler extends StreamInputHandler {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private URL url;
    private NetworkConfig networkConfig;
    private URLCredentials credentials;
    private UrlClient client;

    public URLInputHandler(URL url, NetworkConfig networkConfig, URLCredentials credentials) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {

        this.url = null;
        this.networkConfig = null;
        this.credentials = null;
        this.client = null;

        if(url == null){ throw new IllegalArgumentException("Please specify a non-null URL!"); }

        this.url = url;
        this.networkConfig = networkConfig != null ? networkConfig : new NetworkConfig();
        this.credentials = credentials;
        this.client = new UrlClient(this.networkConfig, logger);

        // The resource is opened during construction, so client failures surface as the exceptions
        // declared by this constructor.
        InputStream inputStream = client.getInputStream(this.url, this.credentials);

        String fileName = null;
        String path = this.url.getPath();
        String[] chunks;
        // For /docs/report.pdf the name is report.pdf; for /docs/ it is docs because split drops
        // trailing empty strings; for / split returns no chunks and the name stays null.
        if((chunks = path.split("/")) != null && chunks.length > 0){
            fileName = chunks[chunks.length - 1];
        }

        // The length is asked of the client separately from opening the stream, with the same
        // credentials.
        Long contentLength = client.getContentLengthLong(url, this.credentials);

        initStreamInputHandler(inputStream, fileName);
        // Overrides the STREAM type that initStreamInputHandler has just set.
        type = DataHandler.DATA_TYPE.URL;
        // A null or negative length such as -1 leaves the total size null, meaning unknown.
        setTotalSize(contentLength != null && contentLength >= 0 ? contentLength : null);
    }

    public URLInputHandler(URL url, NetworkConfig networkConfig) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
        this(url, networkConfig, null);
    }

    public URLInputHandler(URL url) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
        // A null network configuration leads to a default NetworkConfig, and no credentials are
        // sent.
        this(url, null);
    }
}
