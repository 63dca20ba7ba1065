/*
 * Determines the level a signature reaches (plain, T, LT or LTA) from its timestamp and the
 * revocation data embedded with it, and reports the revocation status of the signer and TSA
 * certificates. validateLevel turns raw CRLs into RefCRL references and delegates to
 * validateLevelByRefCRL, which runs checkCertificateStatus once for the signer and once for the
 * TSA and derives the level from where each status came from. checkCertificateStatus looks at CRLs
 * first and falls back to OCSP responses only when no CRL lists the certificate. For OCSP it
 * builds a temporary in-memory certificate store from the chain so that each responder's issuer
 * can be found. retrieveCertificateStatus repeats that check later from the data a LevelValidation
 * already holds.
 */
package zalmeno.validator.utils;

import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.validator.bean.CertStatusValidation;
import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.bean.RefCRL;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.VerifiedSerial;
import zalmeno.validator.constants.StatusValidation;
import zalmeno.validator.parser.utils.CRLUtils;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;

/**
 * Stateless helper; every method is static and works only on its arguments, so calls can come in
 * any order.
 */
public class LevelValidationUtils {
  
  /**
   * Returns a LevelValidation holding only the signer certificate when there is no timestamp, no
   * TSA certificate, or the timestamp cannot be read; both exception types are logged, not thrown.
   * Because null signature information is passed on, a result from this path is at most LT.
   */
  public static LevelValidation validateLevel(TimeStampToken timestamp, Certificate signingCertificate,
      LinkedList<Certificate> chain, LinkedList<BasicOCSPResp> basicOcspResps,
      LinkedList<CRL> crls, Logger logger, NetworkConfig networkConfig) {
    LevelValidation levelValidation = new LevelValidation();
    levelValidation.setSignerCertificate(signingCertificate);
    if (timestamp == null) {
      return levelValidation;
    }
    // The TSA certificate is added to a copy of the chain so that CRLs issued for the TSA can also
    // be resolved; the signer chain passed further on stays unchanged.
    LinkedList<Certificate> chainTimeStamp = new LinkedList<>();
    try {
      Certificate tsaCertificate = timestamp.getTSACert();
      if (tsaCertificate==null) {
        return levelValidation;
      }
      if (chain != null) {
        chainTimeStamp.addAll(chain);
      }
      chainTimeStamp.add(tsaCertificate);
      LinkedList<RefCRL> refCrls = new LinkedList<>();
      if (crls != null) {
        for (CRL crl : crls) {
          // Each raw CRL becomes a RefCRL resolved against the extended chain, which is the form
          // checkCertificateStatus reads serials from.
          CRLUtils.addRefCrl(refCrls, crl, chainTimeStamp);
        }
      }
      return validateLevelByRefCRL(timestamp.getDate(), signingCertificate, tsaCertificate, chain,
          basicOcspResps, refCrls, logger, networkConfig, null);

    } catch (ApiGeneralException e) {
      if (logger != null) {
        logger.error("Invalid timestamp: " + e.getMessage());
      }

    } catch (CapiException e) {
      if (logger != null) {
        logger.error("Invalid timestamp: " + e.getMessage());
      }
    }
    return levelValidation;
  }

  /**
   * Fills a LevelValidation with the inputs, then raises the level step by step: T when a TSA
   * certificate is present, LT when both signer and TSA statuses came from embedded CRL or OCSP
   * data, and LTA when signature information is also given. A failing status check is logged and
   * leaves that status unset, which keeps the level at T or below.
   */
  public static LevelValidation validateLevelByRefCRL(Date verificationDate, Certificate signingCertificate,
      Certificate tsaCertificate, LinkedList<Certificate> chain,
      LinkedList<BasicOCSPResp> basicOCSPResps, LinkedList<RefCRL> crls, Logger logger,
      NetworkConfig networkConfig, List<SignatureInformation> signatureInformations) {

    LevelValidation levelValidation = new LevelValidation();
    levelValidation.setSignerCertificate(signingCertificate);
    levelValidation.setChain(chain);
    levelValidation.setOcsps(basicOCSPResps);
    levelValidation.setCrls(crls);
    levelValidation.setVerificationDate(verificationDate);
    // Without a TSA certificate no level is set here, so the result keeps the default level of
    // LevelValidation.
    if (tsaCertificate != null) {
      levelValidation.setTsaCertificate(tsaCertificate);
      levelValidation.setLevel(SignatureLevel.T);
    }

    try {
      
      levelValidation.setSignerStatus(checkCertificateStatus(verificationDate, signingCertificate, chain,
          basicOCSPResps, crls, networkConfig));
       
    } catch (CapiException | NullPointerException | CertificateException | OCSPException | IOException
        | OperatorCreationException e) {
      if (logger != null) {
        logger.error(
            "Error checking CRL/OCSP status for signer: " + signingCertificate.getSubjectDN(), e);
      }
    }
    
    try {
      // The TSA status is checked against the signer's chain, OCSP list and CRL list, not against
      // a chain of its own; a null TSA certificate just yields an empty status.
      levelValidation.setTsaSignerStatus(checkCertificateStatus(verificationDate, tsaCertificate, chain,
          basicOCSPResps, crls, networkConfig));
    } catch (CapiException | NullPointerException | CertificateException | OCSPException | IOException
        | OperatorCreationException e) {
      if (logger != null) {
        logger.error(
            "Error checking CRL/OCSP status for TSA: " + (tsaCertificate != null ? tsaCertificate.getSubjectDN() : "null"), e);
      }
    }
    CertStatusValidation signerCertificateStatusValidation = levelValidation.getSignerStatus();
    CertStatusValidation tsaCertificateStatusValidation = levelValidation.getTsaSignerStatus();
    // If either check threw and left its status unset, the level reached above is kept.
    if (signerCertificateStatusValidation!=null && tsaCertificateStatusValidation!=null) {
      // A status counts as embedded only when checkCertificateStatus matched a supplied CRL or
      // OCSP response; any other validation type leaves the level at T.
      boolean containsInformationRevocation=((signerCertificateStatusValidation.getValidationType()==StatusValidation.EMBEDDED_CRL || 
          signerCertificateStatusValidation.getValidationType()==StatusValidation.EMBEDDED_OCSP));
      boolean containsInformationRevocationTsa=((tsaCertificateStatusValidation.getValidationType()==StatusValidation.EMBEDDED_CRL || 
          tsaCertificateStatusValidation.getValidationType()==StatusValidation.EMBEDDED_OCSP));
      // Logged at info level only for the signer; a TSA without embedded data lowers the level
      // with no log entry.
      if (!containsInformationRevocation && logger != null) {
        logger.info("Formato non LT: non sono state trovate informazioni di revoca embedded per il signer {}",signingCertificate.getSubjectDN());
      }
      if (containsInformationRevocation && containsInformationRevocationTsa) {
        // Signature information is only tested for being present and non-empty; its contents are
        // not read.
        boolean containsRevocationInfo=(signatureInformations!=null && !signatureInformations.isEmpty());
        if (containsRevocationInfo) {
          // livello LTA
          levelValidation.setLevel(SignatureLevel.LTA);
        }else {
          levelValidation.setLevel(SignatureLevel.LT);
        }
      }
    }
    
    return levelValidation;
  }

  /**
   * Builds the status from the supplied data only. The first CRL that lists the certificate's
   * serial decides; otherwise the first OCSP response for that serial whose responder chains to
   * the certificate's issuer and whose signature verifies decides. A null certificate gives an
   * empty status, and if nothing matches the returned status has no validation type set by this
   * method.
   */
  private static CertStatusValidation checkCertificateStatus(Date verificationDate, Certificate signingCertificate,
      LinkedList<Certificate> chain, LinkedList<BasicOCSPResp> basicOcspResps, LinkedList<RefCRL> crls,
      NetworkConfig networkConfig) throws CertDBException, CapiException, CertificateEncodingException,
      CertificateException, OCSPException, IOException, OperatorCreationException {
    CertStatusValidation certStatusValidation = new CertStatusValidation();
    if (signingCertificate == null) {
      return certStatusValidation;
    }

    // Check CRL first
    if (crls != null) {
      for (RefCRL crl : crls) {
        // CRLs whose next update falls before the verification date are skipped, so only CRLs
        // still current at that date are used.
        if (crl.getNextUpdate().before(verificationDate)) {
          continue;
        }
        for (VerifiedSerial verifiedSerial : crl.getVerifiedSerial()) {
          // Serials are compared as hex text without leading zeros, in lowercase as
          // BigInteger.toString(16) produces them, so a certificate with serial 255 matches only
          // the stored string "ff".
          if (verifiedSerial.getSerial().equals(signingCertificate.getSerialNumber().toString(16))) {
            certStatusValidation.setValidationType(StatusValidation.EMBEDDED_CRL);
            certStatusValidation.setCrl(crl);
            // A listed serial counts as revoked only if its revocation date is before the
            // verification date; a certificate revoked after that date is reported as not revoked
            // but still keeps the CRL as its source.
            if (verifiedSerial.isRevoked() && verifiedSerial.getRevocationDate().before(verificationDate)) {
              certStatusValidation.setReasonCode(verifiedSerial.getReasonCode());
              certStatusValidation.setRevocationDate(verifiedSerial.getRevocationDate());
              certStatusValidation.setRevoked(true);
            } else {
              certStatusValidation.setRevoked(false);
            }
            break;
          }
        }
        if (certStatusValidation.getValidationType() != StatusValidation.NONE) {
          break;
        }
      }
    }
    // A CRL hit makes the OCSP pass unnecessary, so CRL data wins when both kinds are present.
    if (certStatusValidation.getValidationType() != StatusValidation.NONE) {
      return certStatusValidation;
    }
    // Check OCSP
    if (basicOcspResps != null) {
      // The in-memory store lives only for this OCSP pass and is closed by try-with-resources when
      // it ends. It is filled from the chain, and a null chain therefore throws
      // NullPointerException here, which validateLevelByRefCRL catches and logs.
      try (CertDb chainCertDb = CertDbBuilder.get().setNetworkConfig(networkConfig).setType(CertDbType.MEMORY).build()) {
        for (Certificate cert : chain) {
          Certificate providerCert = cert;
          boolean isSig = false, isEku = false;
          int keyUsage = providerCert.getKeyUsage();
          // isSig and isEku record whether the key usage and extended key usage extensions are
          // marked critical, not whether any usage is present.
          isSig = providerCert.isCritical(X509Extension.keyUsage.getId());
          int nsbit = keyUsage;
          isEku = providerCert.isCritical(X509Extension.extendedKeyUsage.getId());
          String[] extKeyUsages = providerCert.getExtendedKeyUsage();
          // containsEmailExtUsage is true if any extended key usage equals id_kp_emailProtection;
          // the justEmail loops below instead require every entry to be one of the three listed
          // identifiers.
          boolean containsEmailExtUsage = false;
          for (int i = 0; i < extKeyUsages.length; i++) {
            // id_kp_emailProtection 1.3.6.1.5.5.7.3.4
            final String id_kp_emailProtection = "1.3.6.1.5.5.7.3.4";
            if (id_kp_emailProtection.equals(extKeyUsages[i])) {
              containsEmailExtUsage = true;
              break;
            }
          }
          // classify the certificate from its key usage and extended key usage flags
          int type_to_import;

          // With no key usage bits, the value depends only on the extended key usages: none, or
          // only the listed identifiers, give 16.
          if (nsbit == 0) {
            if (extKeyUsages.length > 0) {
              boolean justEmail = true;
              final String id_AdobeSign = "1.2.840.113583.1.1.5";
              final String id_kp_smartcardlogon = "1.3.159.5.1";
              final String id_kp_emailProtection = "1.3.6.1.5.5.7.3.4";

              for (int i = 0; i < extKeyUsages.length; i++) {
                if (!id_kp_emailProtection.equals(extKeyUsages[i])
                    && !id_kp_smartcardlogon.equals(extKeyUsages[i])
                    && !id_AdobeSign.equals(extKeyUsages[i])) {
                  justEmail = false;
                  break;
                }
              }

              if (justEmail) {
                type_to_import = 16;
              } else if (isEku) {
                type_to_import = 64;
              } else {
                type_to_import = 32;
              }
            } else {
              type_to_import = 16;
            }
          } else {
            // Any key usage with bit 0x02 set is handled in this block, whatever other bits it
            // has.
            if ((nsbit & 0x02) > 0) {
              // For exactly 0x02 or 0x03 with no extended key usages, only 0x02 with a critical
              // key usage gives 1; 0x03, or 0x02 when not critical, gives 2.
              if ((nsbit == 0x02) || (nsbit == 0x03)) {
                if (extKeyUsages.length > 0) {
                  boolean justEmail = true;
                  final String id_AdobeSign = "1.2.840.113583.1.1.5";
                  final String id_kp_smartcardlogon = "1.3.159.5.1";
                  final String id_kp_emailProtection = "1.3.6.1.5.5.7.3.4";

                  for (int i = 0; i < extKeyUsages.length; i++) {
                    if (!id_kp_emailProtection.equals(extKeyUsages[i])
                        && !id_kp_smartcardlogon.equals(extKeyUsages[i])
                        && !id_AdobeSign.equals(extKeyUsages[i])) {
                      justEmail = false;
                      break;
                    }
                  }

                  if (justEmail) {
                    type_to_import = 2;
                  } else if (isEku) {
                    type_to_import = 64;
                  } else {
                    type_to_import = 32;
                  }
                } else if (isSig && (nsbit == 0x02)) {
                  type_to_import = 1;
                } else {
                  type_to_import = 2;
                }

              } else if ((nsbit & 0x0C) > 0) {
                if (extKeyUsages.length > 0) {
                  boolean justEmail = true;
                  final String id_AdobeSign = "1.2.840.113583.1.1.5";
                  final String id_kp_smartcardlogon = "1.3.159.5.1";
                  final String id_kp_emailProtection = "1.3.6.1.5.5.7.3.4";

                  for (int i = 0; i < extKeyUsages.length; i++) {
                    if (!id_kp_emailProtection.equals(extKeyUsages[i])
                        && !id_kp_smartcardlogon.equals(extKeyUsages[i])
                        && !id_AdobeSign.equals(extKeyUsages[i])) {
                      justEmail = false;
                      break;
                    }
                  }

                  if (justEmail) {
                    type_to_import = 16;
                  } else if (isEku) {
                    type_to_import = 64;
                  } else {
                    type_to_import = 32;
                  }
                } else {
                  type_to_import = 16;
                }

              } else {
                if (extKeyUsages.length > 0) {
                  boolean justEmail = true;
                  final String id_AdobeSign = "1.2.840.113583.1.1.5";
                  final String id_kp_smartcardlogon = "1.3.159.5.1";
                  final String id_kp_emailProtection = "1.3.6.1.5.5.7.3.4";

                  for (int i = 0; i < extKeyUsages.length; i++) {
                    if (!id_kp_emailProtection.equals(extKeyUsages[i])
                        && !id_kp_smartcardlogon.equals(extKeyUsages[i])
                        && !id_AdobeSign.equals(extKeyUsages[i])) {
                      justEmail = false;
                      break;
                    }
                  }

                  if (justEmail) {
                    if (isSig) {
                      type_to_import = 64;
                    } else {
                      type_to_import = 32;
                    }
                  } else if (isEku) {
                    type_to_import = 64;
                  } else {
                    type_to_import = 32;
                  }
                } else if (isSig) {
                  type_to_import = 64;
                } else {
                  type_to_import = 32;
                }

              }
            } else if (providerCert.isCNSAuthentication()) {
              type_to_import = 16;
            } else if (nsbit == 1) {
              type_to_import = 2;
            } else if ((nsbit & 0x0D) > 0) {
              // Exactly 0x04, 0x05, 0x08 or 0x0C; with an email extended key usage the result is 4
              // when key usage is critical and 8 otherwise.
              if ((nsbit == 0x08) || (nsbit == 0x04) || (nsbit == 0x0C) || (nsbit == 0x05)) {
                if (extKeyUsages.length > 0) {
                  if (containsEmailExtUsage) {
                    if (isSig) {
                      type_to_import = 4;
                    } else {
                      type_to_import = 8;
                    }
                  } else if (isEku) {
                    type_to_import = 64;
                  } else {
                    type_to_import = 32;
                  }
                } else {
                  type_to_import = 16;
                }
              } else if ((nsbit & 0x02) > 0) {
                if (extKeyUsages.length > 0) {
                  if (containsEmailExtUsage) {
                    type_to_import = 16;
                  } else if (isEku) {
                    type_to_import = 64;
                  } else {
                    type_to_import = 32;
                  }
                } else {
                  type_to_import = 16;
                }
              } else {
                if (extKeyUsages.length > 0) {
                  if (containsEmailExtUsage) {
                    if (isSig) {
                      type_to_import = 4;
                    } else {
                      type_to_import = 8;
                    }
                  } else if (isEku) {
                    type_to_import = 64;
                  } else {
                    type_to_import = 32;
                  }
                } else {
                  if (isSig) {
                    type_to_import = 4;
                  } else {
                    type_to_import = 8;
                  }
                }
              }
            } else if ((nsbit & 0x0E) == 0) {
              if (extKeyUsages.length > 0) {
                if (containsEmailExtUsage) {
                  if (isSig) {
                    type_to_import = 64;
                  } else {
                    type_to_import = 32;
                  }
                } else {
                  if (isEku) {
                    type_to_import = 64;
                  } else {
                    type_to_import = 32;
                  }
                }
              } else {
                if (isSig) {
                  type_to_import = 64;
                } else {
                  type_to_import = 32;
                }
              }
            } else {
              type_to_import = 16;
            }
          }

          X509ServiceDbItem icert = null;
          // Values with neither bit 1 nor bit 2 set, such as 16, become Fea service items; values
          // with either bit set, 1 or 2, are imported as unspecified.
          if ((type_to_import & 3) == 0) {
            icert = new X509ServiceDbItem(cert, TSLServiceTypeIdentifiers.Fea);
          } else {
            icert = new X509ServiceDbItem(cert, TSLServiceTypeIdentifiers.unspecified);
          }
          chainCertDb.importService(icert);
        }

        for (BasicOCSPResp basicOCSPResp : basicOcspResps) {
          // Responses produced before the verification date are skipped.
          if (basicOCSPResp.getProducedAt().before(verificationDate)) {
            continue;
          }
          // Only the first single response of each OCSP response is compared with the
          // certificate's serial; other entries in the same response are ignored.
          if (signingCertificate.getSerialNumber().equals(basicOCSPResp.getResponses()[0].getCertID().getSerialNumber())) {
            for (X509CertificateHolder cert : basicOCSPResp.getCerts()) {
              Certificate signerCert = new Certificate(new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(cert));
              // A responder certificate already imported from the chain is removed from the store
              // before its chain is looked up.
              if (chainCertDb.containsCertificate(signerCert)) {
                chainCertDb.removeServiceItem(signerCert);
              }

              // A responder is accepted only if the store gives it a chain with a parent, the
              // response's CertID names that parent as issuer, and the response signature verifies
              // with the responder's public key.
              CertChain certChain = chainCertDb.retrieveCertificateChain(signerCert);
              if (certChain != null && certChain.getStartEntry().getParent() != null
                  && basicOCSPResp.getResponses()[0].getCertID().matchesIssuer(new X509CertificateHolder(certChain.getStartEntry().getParent().getCert().getInternalCert().getEncoded()), new JcaDigestCalculatorProviderBuilder().build()) &&
                  basicOCSPResp.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(ProvUtils.bcProvider).build(signerCert.getPublicKey()))) {
                certStatusValidation.setValidationType(StatusValidation.EMBEDDED_OCSP);
                certStatusValidation.setOcsp(basicOCSPResp);
                // get revocation status
                RevokedStatus status = basicOCSPResp.getResponses()[0].getCertStatus() instanceof RevokedStatus
                    ? (RevokedStatus) basicOCSPResp.getResponses()[0].getCertStatus() : null;
                if (status != null && (status.getRevocationTime().before(verificationDate))) {
                  certStatusValidation.setRevocationDate(status.getRevocationTime());
                  certStatusValidation.setReasonCode(status.getRevocationReason());
                  certStatusValidation.setRevoked(true);
                } else {
                  certStatusValidation.setRevoked(false);
                }
                // The first accepted responder certificate ends the search within this response.
                break;
              }
            }
          }

          // The first accepted response decides, so any later responses for the same serial are
          // never read.
          if (certStatusValidation.getValidationType() != StatusValidation.NONE) {
            break;
          }
        }
      }
    }
    return certStatusValidation;
  }

  /**
   * Re-runs the status check for any certificate against the verification date, chain, OCSP list
   * and CRL list stored in a LevelValidation built by validateLevelByRefCRL. Unlike that method it
   * logs nothing and passes every exception on to the caller.
   */
  public static CertStatusValidation retrieveCertificateStatus(Certificate signingCertificate,
      LevelValidation levelValidation, NetworkConfig networkConfig) throws CertDBException, CapiException,
      CertificateEncodingException, CertificateException, OCSPException, IOException, OperatorCreationException {
    return checkCertificateStatus(levelValidation.getVerificationDate(), signingCertificate, levelValidation.getChain(), levelValidation.getOcsps(),
        levelValidation.getCrls(), networkConfig);
  }
}
