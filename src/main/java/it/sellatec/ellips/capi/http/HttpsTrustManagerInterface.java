/*
 * Boolean callbacks a TrustManager implementation can consult on host-name mismatches and
 * untrusted or invalid certificates. HttpsClient only stores and returns one.
 */
package it.sellatec.ellips.capi.http;

/*
 * Represents a generic interface to a TrustManager implementation. 
 * 
 */
public interface HttpsTrustManagerInterface { 
        public boolean continueWithInvalidHost(String hostname, String certHost);
        public boolean continueWithUntrustedCert(byte[] certBytes); 
        public boolean continueWithInvalidCert(byte[] certBytes, boolean firstInChain, boolean lastInChain);
        public boolean canGoOn();
}
