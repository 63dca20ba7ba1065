/*
 * Holds the URL of one TSL together with the options used when parsing it: whether to verify the
 * XML signature (true by default), an optional archived file, a CertDB and a list of SKI strings.
 * TSLParserFactory creates one per URL and chooses how to build the TSL from its archived file.
 */
package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.certdb.CertDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Data entity used to parse TSLs
 */
public class TSLPointer {

   private String url;
   private CertDB cacerts;
   private List<String> notImportableSki;
   private boolean verifyXMLSignature;
   private File archivedFile;

   public TSLPointer(String url) {
      this.url = url;
      cacerts = null;
      notImportableSki = null;
      verifyXMLSignature = true;
      archivedFile = null;
   }

   public String getUrl() {
      return url;
   }

   public void setUrl(String urlvalue) {
      this.url = urlvalue;
   }

   public CertDB getCacerts() {
      return cacerts;
   }

   public void setCacerts(CertDB cacerts) {
      this.cacerts = cacerts;
   }

   /**
    * The list is created on first call, so this never returns null, and additions made through the
    * returned list are kept in the pointer.
    */
   public List<String> getNot_importable_ski() {
      if (notImportableSki == null)
         notImportableSki = new ArrayList<>();
      return notImportableSki;
   }

   public boolean isVerifyXMLSignature() {
      return verifyXMLSignature;
   }

   public void setVerifyXMLSignature(boolean verifyXMLSignature) {
      this.verifyXMLSignature = verifyXMLSignature;
   }

   public File getArchivedFile() {
      return archivedFile;
   }

   public void setArchivedFile(File archivedFile) {
      this.archivedFile = archivedFile;
   }

}
