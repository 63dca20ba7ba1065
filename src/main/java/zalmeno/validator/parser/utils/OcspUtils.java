/*
 * Builds a BasicOCSPResp from bytes that hold either a bare BasicOCSPResponse or a full OCSP
 * response wrapping one, and returns null when neither parse works.
 */
package zalmeno.validator.parser.utils;

import java.io.IOException;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class OcspUtils {

	public static BasicOCSPResp getInstaceByBytes(byte[] ocspBytes) throws IOException {
		BasicOCSPResp ocspResp = null;
		BasicOCSPResponse basicOcspResp = null;
		try {
			// Parse failures are swallowed so that the full-response form can be tried next.
			basicOcspResp = BasicOCSPResponse.getInstance(ocspBytes);
		} catch(Exception e) {}
		
		if (basicOcspResp != null) {
		    ocspResp = new BasicOCSPResp(basicOcspResp);
		} else {
			try {
				OCSPResp resp = new OCSPResp(ocspBytes);
				ocspResp = (BasicOCSPResp) resp.getResponseObject();
			} catch (OCSPException e1){}
		    
		}
		
		return ocspResp;
	}
}
