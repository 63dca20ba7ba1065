/*
 * Detects M7M inputs, meaning a MIME multipart holding content and timestamp parts, and rejects
 * plain email messages. A cheap header peek runs before the full MIME parse.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePartDataSource;

public class M7MParserUtils {

	public static boolean isM7M(InputHandler input) {
		if (input == null)
			return false;
		
		// The twenty-byte peek avoids building a MimeBodyPart for inputs that plainly are not
		// MIME.
		if(!hasMimeHeader(input)) {
			return false;
		}

		try {
			InputStream iS = input.getInputAsNewStream();
			MimeBodyPart mimeBodyPart = new MimeBodyPart(iS);
			
			// Inputs that carry To, From and Received headers together are treated as mail, not
			// M7M.
			if(mimeBodyPart.getHeader("To") != null && mimeBodyPart.getHeader("From") != null && mimeBodyPart.getHeader("Received") != null) {
				return false;
			}
			MimePartDataSource mimePartDataSource = new MimePartDataSource(mimeBodyPart);

			MimeMultipart bodyMimeMultipart = new MimeMultipart(mimePartDataSource);
			if(!bodyMimeMultipart.isComplete()) {
				return false;
			}
			int contentIndex = -1;
			int timestampIndex = -1;
			for (int i=0; i < bodyMimeMultipart.getCount(); i++) {
				// Parts whose content type starts with either timestamp prefix mark the timestamp
				// and every other part counts as content; later parts overwrite earlier indexes.
				if(bodyMimeMultipart.getBodyPart(i).getContentType().startsWith("time-stamp response")) {
					timestampIndex = i;
				} else if(bodyMimeMultipart.getBodyPart(i).getContentType().startsWith("application/timestamp")) {
					timestampIndex = i;
				} else {
					contentIndex = i;
				}
			}

			// Both indexes stay -1 only when the multipart has no parts, since each part sets one
			// of them.
			if(contentIndex == -1 && timestampIndex == -1) {
				return false;
			}

			return true;	
		} catch (Throwable e) {
			return false;
		}
	}

	private static boolean hasMimeHeader(InputHandler input) {
		byte[] header = new byte[20];
		try {
			// A short read still gives a string padded with zero bytes, so the MIME- test runs on
			// whatever was read.
			int ret = input.getInputAsNewStream().read(header);
			if(ret  == -1)
				return false;

			String data = new String(header);
			return data.toUpperCase().contains("MIME-");	
		} catch (IOException e) {
			return false;
		}

	}
}
