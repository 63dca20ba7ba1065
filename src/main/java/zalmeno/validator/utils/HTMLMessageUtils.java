package zalmeno.validator.utils;

import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.core.msg.ReportMessageEnum;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.LinkedList;

import org.slf4j.Logger;

/**
 * Class that provide methods to develop a html summary of the signature.
 */

public class HTMLMessageUtils {

    /** Success icon as a base64 png data URI. */
    public static String SUCCESS_BASE64 = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAJKSURBVHjapFNNaBNREJ63b1+ymzbbJqJoEtCWHAIiVow1oCIigtCDqAfFVjwLJnjw4tGTiMfGiwdz9ODPpWcPHrQgBUGlHqINSEyr0fxs/vbnvX3OJtgaqCJk2N3hDTPfm++bWSKlhFFMgRFN9T+nrxOQHgDT8YBecPQEHzKcLFyAUES5yG2vYrVgmQb+0YHPzEMwTwxepwegG+zq2WtHnx4/v/8JUWHGj/8XBY43j0XVhVOXDjzSNQNiexPxY+eSz1mQzNLl5h2gKgFCCUEaisqIlNi6T2mzeJLOn7iQKoSNCOuYXYwJ0MZZZL307YsySJLxaCx4d+qQ8Uy48uAQ5wll/sjcvoKmh5hZbwL3bGi1avBq6f0Ds8rv+SLO7Z7WL6cy8YVAUAPG1pPFlZ83uQ0vQhFyZeZMrBAM6qxZN7E9BdyuDR9fl/O1r05WRRHJjccTdiisY60Ori3AV9astjdK7+oPk7PRW2HDCNkWB0oJcORTXKnmGxWeZcFBl3Q6AxkhvAhVvTFuu+BYDjCNju9IBE4qQJnVsVAPDlavB2tva4vmhsipbGvEdNe0WOo2nDVJ3DTVvUnXQRDbAdcRfS88F2wELa+2860fMkfZoHATYCoNDvL90Gt5q5icpprY6XKOwnIQuFFOj8P3TzzfbUCWqluj/ROgf8CxfXY68Ma14DCOZg9ejIIBNMqwaLchp6jDuzEE0A/4A5VQwW5ecgsSUkCqW4M8AubINuv2G0DdZoVLCHIb17SI2t1XlMFa/83IqL/zLwEGAFLLD6jFbLX/AAAAAElFTkSuQmCC";

    /** Warning icon as a base64 png data URI. */
    public static String WARNING_BASE64 = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAACgUlEQVR42pWST0gUURzHv29n/7S7rpuhlroW/kFdobQ8qBgdxItWB6NDkVAdukREWdShEr3YHyiicwQlJRJJEP2hOoVmapq1qbEuaWq7Cu6s6+7OjLuz7zU7I1aYZXP5vWHm++bWSKlhFFMgRFN9T+nrxOQHgDT8YBecPQEHzKcLFyAUES5yG2vYrVgmQb+0YHPzEMwTwxepwegG+zq2WtHnx4/v/8JUWHGj/8XBY43j0XVhVOXDjzSNQNiexPxY+eSz1mQzNLl5h2gKgFCCUEaisqIlNi6T2mzeJLOn7iQKoSNCOuYXYwJ0MZZZL307YsySJLxaCx4d+qQ8Uy48uAQ5wll/sjcvoKmh5hZbwL3bGi1avBq6f0Ds8rv+SLO7Z7WL6cy8YVAUAPG1pPFlZ83uQ0vQhFyZeZMrBAM6qxZN7E9BdyuDR9fl/O1r05WRRHJjccTdiisY60Ori3AV9astjdK7+oPk7PRW2HDCNkWB0oJcORTXKnmGxWeZcFBl3Q6AxkhvAhVvTFuu+BYDjCNju9IBE4qQJnVsVAPDlavB2tva4vmhsipbGvEdNe0WOo2nDVJ3DTVvUnXQRDbAdcRfS88F2wELa+2860fMkfZoHATYCoNDvL90Gt5q5icpprY6XKOwnIQuFFOj8P3TzzfbUCWqluj/ROgf8CxfXY68Ma14DCOZg9ejIIBNMqwaLchp6jDuzEE0A/4A5VQwW5ecgsSUkCqW4M8AubINuv2G0DdZoVLCHIb17SI2t1XlMFa/83IqL/zLwEGAFLLD6jFbLX/AAAAAElFTkSuQmCC";

    /** Error icon as a base64 png data URI. */
    public static String ERROR_BASE64 = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAKdSURBVHjajFNLaxRBEK5+zYyzm4eZJG58kOxBQjwoIgSM+BN8blSMejIHFbx4VCNEvOViBFG8iCAeJGfN3UNEiQrRg5foaQMu2WSz2d3Z6Z5uq2fyxoMNtVNbX1fN91XVgDEGtlr17MCNnbEt2MTOGAc8s34AShqvq9d73X0oe3ou6HTqVf2EcgIEcaM0ZNvIvd6h4M58355cqShHGYemxagtEMdmV9DjvMofzhSyrhIHB9snfZ/e1rEBrQ1ks+Quxh75Iqb5o61Xg27+Qivj2lxiaczv73qbP5K9oJshgIqBeQ6EEYefs9WbnJps/7GWCcoV6FACFQyI8GD+S+XN0pK+n0igRB9Qy1UwGunifxWGIFwG/QPOM2YlRCHI1RisHh3hJZBAiOkiYPykQKkEhVjKqZ4cOW7wEpIC2VBAGQF7XTdMkkwshoFi0bxfWWUjiC+nDBgUyxVeMEpOBR16yDbnX0djcqnM3q3U2QhjULF0eQoZoBQWyjVxhunwc1tG9cUmnUCKAjD8XVoV3ytNPsyYaaTRtSmgFqRq4H/OYGOxEa+V3Rjj+mmlajTQUS6qKZA1ucMUdJoo/8Nvu7U1J5FgG9Wi1VgO6g9XmhpU2rMN+taPbO+Jzuw18dMiyYiQsknLPCngx3K8XdUf/MH2x7CZvK3Cmhvi6zpI7fEi93lE+cukgFHxtVJMMJluSzaON00MZHCmJ9erNNEaVj/V14GRD0kPmo57JWLeQoSEmiDQGGjhTRvhDWvXK2jhz4QYw/VCKQwkdX9J4V5CCZ/SKRAyQz33HDCxgDuGD2cahLiMHGq4VSXiOOc5dz4qxCgTv/HuKXTnNr6Fr5nd6FG7gidQzkXC6Thi5SS2KWgfSDUGnD9H/1u6lgb+CjAAEaBRdKFbm0EAAAAASUVORK5CYII=";

    /**
     * Retrieves an HTML representation of a {@link ValidatedSigner}
     * 
     * @param signer
     *            the {@link ValidatedSigner} object
     * @param successImageBase64
     *            the base64 representation of the success image, optional.
     *            Standard image is used if null or empty
     * @param errorImageBase64
     *            the base64 representation of the error image, optional.
     *            Standard image is used if null or empty
     * @param warningImageBase64
     *            the base64 representation of the warning image, optional.
     *            Standard image is used if null or empty
     * @param languageCode
     *            the language code in which the summary will be built. English
     *            is used by default
     * @param logger
     *            basic error logging
     * @return an HTML representation of a {@link ValidatedSigner}
     * @throws CapiException
     */
    public static String retrieveHtmlSummary(ValidatedSigner signer, String successImageBase64, String errorImageBase64, String warningImageBase64, LanguagesCode languageCode, Logger logger) throws CapiException {
        // check images and language
        if (successImageBase64 == null || successImageBase64.isEmpty()) {
            // Any null or empty image falls back to the built-in icon. The value is placed
            // unquoted in an img src attribute, so a custom image string must not contain spaces
            // or '>'.
            successImageBase64 = SUCCESS_BASE64;
        }
        if (errorImageBase64 == null || errorImageBase64.isEmpty()) {
            errorImageBase64 = ERROR_BASE64;
        }
        if (warningImageBase64 == null || warningImageBase64.isEmpty()) {
            warningImageBase64 = WARNING_BASE64;
        }
        if (languageCode == null) {
            // English is the fallback when no language is given.
            languageCode = LanguagesCode.EN;
        }

        // load the report dictionary
        MessageFactory factory;
        try {
            // If the report dictionary fails to load, the error is logged when a logger exists and
            // an empty string is returned instead of an exception.
            factory = new MessageFactory(languageCode, "reportDictionary");
        } catch (VolException e) {
            if (logger != null) {
                logger.error(e.getMessage());
            }
            return "";
        }

        // open the title
        String html = "<b>";

        // signer and its format must be non-null, because equals is called on the format.
        // Timestamp tokens get their own title and an optional date paragraph.
        if (!signer.getFormat().equals(SignatureFormat.TST)) {
            // build the signature title
            html += factory.getMessage(ReportMessageEnum.R0043_SIGNATURE_TITLE);
        } else {
            // build the TST title
            html += factory.getMessage(ReportMessageEnum.R0044_TIMESTAMP_TITLE);
            html += "</b>";

            // print the timestamp date
            if (signer.getSignatureDate() != null) {
                // A new formatter is built on each call. Dates are rendered in
                // Constants.DEFAULT_TIMEZONE, not the JVM default, as day/month/year with 24-hour
                // time and a zone abbreviation.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
                df.setTimeZone(Constants.DEFAULT_TIMEZONE);
                html += String.format("<p>%s: %s</p>", factory.getMessage(ReportMessageEnum.R0045_TIMESTAMP_DATE), df.format(signer.getSignatureDate()));
            }
        }

        // close the title
        html += "</b>";

        // open the tables
        html += "<table>";

        // A CapiException from the row builders does not propagate. Rows already appended are
        // kept, and the table is still closed.
        try {
            // print signer info rows
            html += signerRows(signer, factory, successImageBase64, errorImageBase64, warningImageBase64);

            // print the certificates rows
            ValidatedCertificate cert = signer.getCert();
            signer.getVerificationDate();
            html += certificateRows(cert, factory, successImageBase64, errorImageBase64, warningImageBase64);
        } catch (CapiException e) {
            // close the tables
            html += "</table>";

            // The returned summary is partial: signer rows are present but certificate rows are
            // missing if certificateRows failed.
            return html;
        }

        // close the tables
        html += "</table>";

        return html;
    }

    /**
     * Builds the status rows of the signer, followed by its message details.
     * 
     * @param signer
     *            the signer
     * @param factory
     *            the message factory to use
     * @param successImageBase64
     *            the success image
     * @param errorImageBase64
     *            the error image
     * @param warningImageBase64
     *            the warning image
     * @return the signer rows
     */
    private static String signerRows(ValidatedSigner signer, MessageFactory factory, String successImageBase64, String errorImageBase64, String warningImageBase64) {
        // checks whether the signature lacks signed attributes
        boolean isCleaned = signer.hasMessage(ValidatorMessageEnum.WS0013_NO_RFC5652_SIGNEDATTRIBUTES) ? false : true;

        // initialize empty html
        String html = "";

        String src = "";
        String message = "";

        // Timestamps and signatures follow the same four-way status split and differ only in
        // message text. Valid with no warnings, valid with warnings, invalid with a certificate,
        // and invalid without one.
        if (signer.getFormat().equals(SignatureFormat.TST)) {
            // create the table inserting the tst summary status
            if (signer.isValid() && !signer.hasBeanWarnings()) {
                src = successImageBase64;
                message = factory.getMessage(ReportMessageEnum.R0046_TIMESTAMP_VALID);
            } else if (signer.isValid()) {
                src = warningImageBase64;
                message = factory.getMessage(ReportMessageEnum.R0046_TIMESTAMP_VALID);
            } else if (!signer.isValid() && signer.getCert() != null) {
                src = errorImageBase64;
                message = factory.getMessage(ReportMessageEnum.R0047_TIMESTAMP_NOT_VALID);
            } else {
                src = errorImageBase64;
                message = factory.getMessage(ReportMessageEnum.R0048_TIMESTAMP_WITHOUT_CERTIFICATE);
            }
        } else {
            // create the table inserting the signer summary status
            if (signer.isValid() && !signer.hasBeanWarnings()) {
                message = factory.getMessage(ReportMessageEnum.R0049_SIGNATURE_VALID);
                /* Use a warning image if the signature has no signed attributes */
                if (!isCleaned) {
                    // Only the fully valid branch looks at signed attributes. A valid signature
                    // without them shows the warning icon with the valid message.
                    src = warningImageBase64;
                } else {
                    src = successImageBase64;
                }
            } else if (signer.isValid()) {
                src = warningImageBase64;
                message = factory.getMessage(ReportMessageEnum.R0049_SIGNATURE_VALID);
            } else if (!signer.isValid() && signer.getCert() != null) {
                src = errorImageBase64;
                message = factory.getMessage(ReportMessageEnum.R0050_SIGNATURE_NOT_VALID);
            } else {
                src = errorImageBase64;
                message = factory.getMessage(ReportMessageEnum.R0051_SIGNATURE_WITHOUT_CERTIFICATE);
            }
        }

        // The message is inserted without HTML escaping.
        html += String.format("<tr><td><img src=%s></img></td><td><b>%s</b></td></tr>", src, message);

        // add the signer messages
        LinkedList<ValidatorMessage> signerValidationMessages = signer.getMessages();
        for (int i = 0; i < signerValidationMessages.size(); i++) {
            // The status text is passed down so a detail message that repeats the status row is
            // not printed twice.
            html += messageDetailRows(signerValidationMessages.get(i), message, 0);
        }

        return html;
    }

    /**
     * Builds the status rows of the certificate, followed by its message
     * details.
     * 
     * @param cert
     *            the certificate, may be null
     * @param factory
     *            the message factory to use
     * @param successImageBase64
     *            the success image
     * @param errorImageBase64
     *            the error image
     * @param warningImageBase64
     *            the warning image
     * @return the certificate rows, empty if the certificate is null
     * @throws CapiException
     */
    private static String certificateRows(ValidatedCertificate cert, MessageFactory factory, String successImageBase64, String errorImageBase64, String warningImageBase64) throws CapiException {
        // A signer without a certificate adds no certificate rows at all.
        if (cert == null) {
            return "";
        }
        String html = "";
        String src = "";
        String message = "";
        // Null was handled above, so there are three states here, not four.
        if (cert.isValid() && !cert.hasBeanWarnings()) {
            src = successImageBase64;
            message = factory.getMessage(ReportMessageEnum.R0052_CERTIFICATE_VALID);
        } else if (cert.isValid()) {
            src = warningImageBase64;
            message = factory.getMessage(ReportMessageEnum.R0053_CERTIFICATE_VALID_WITH_WARNS);
        } else {
            src = errorImageBase64;
            message = factory.getMessage(ReportMessageEnum.R0054_CERTIFICATE_NOT_VALID);
        }
        html += String.format("<tr><td><img src=%s></img></td><td><b>%s<b></td></tr>", src, message);

        // add the certificate messages
        LinkedList<ValidatorMessage> certificateMessages = cert.getMessages();
        for (int i = 0; i < certificateMessages.size(); i++) {
            html += messageDetailRows(certificateMessages.get(i), message, 0);
        }

        return html;
    }

    /**
     * Builds the detail rows of a message and of its notes.
     * 
     * @param m
     *            the message
     * @param statusMessage
     *            the status message (valid or revocation) of the entity that
     *            message details belong to. This message won't be added to the
     *            output string.
     * @param level
     *            the nesting level; at level 0 title tags are added to the
     *            message
     * @return the detail rows
     */
    private static String messageDetailRows(ValidatorMessage m, String statusMessage, int level) {
        // Only top-level messages are bold; nested notes at level 1 and deeper are plain.
        String title = "";
        String endTitle = "";
        if (level == 0) {
            title = "<b>";
            endTitle = "</b>";
        }
        // Every message, at any level, starts with an empty spacer row.
        String html = String.format("<tr><td></td><td></td></tr>");
        String msgString = m.getMessage();
        // The match ignores case, so "Signature valid" and "SIGNATURE VALID" count as the same
        // status and the row is skipped.
        if (!msgString.equalsIgnoreCase(statusMessage)) {
            html += String.format("<tr><td></td><td>%s%s%s</td></tr>", title, m.getMessage(), endTitle);
        }

        LinkedList<ValidatorMessage> notes = m.getNotes();
        for (int i = 0; i < notes.size(); i++) {
            ValidatorMessage note = notes.get(i);
            html += "<tr><td></td><td>";
            // Concatenation renders the note through its toString, not getMessage.
            html += note;
            html += "</td></tr>";
            for (int j = 0; j < note.getNotes().size(); j++) {
                // Sub-notes recurse with level + 1 and are again checked against the status text.
                // Recursion stops only at a note with no sub-notes, so note chains must not loop.
                html += messageDetailRows(note.getNotes().get(j), statusMessage, level + 1);
            }
        }

        return html;
    }
}
