package it.sellatec.ellips.capi.tsl;

/**
 * Enumeration of the TSL Service Types
 */
public class TSLServiceType {
   public static final String QC = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC"; // Certificate Generation Service
   public static final String QTST = "http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST"; // Qualified Time Stamp Generation Service
   public static final String TSS_QC = "http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-QC"; // Time Stamp Service
   public static final String IdV = "http://uri.etsi.org/TrstSvc/Svctype/IdV"; // Identity Validation Service

   /**
    * Transform the url of the service type to a short notation.
    * 
    * @param serviceType the service type URL
    * @return the short notation of the service type
    */
   public static String urlToId(String serviceType) {
      // clean service type
      serviceType = serviceType.replace("http://uri.etsi.org/TrstSvc/Svctype/", "");
      serviceType = serviceType.replace("TSA/", "");
      serviceType = serviceType.replace("CA/", "");
      return serviceType.trim();
   }

   /**
    * Transform the service type short description to the corresponding URL.
    * 
    * @param serviceType the short notation of the service type
    * @return the service type URL, or an empty string if unknown
    */
   public static String idToUrl(String serviceType) {
      // Accepts "TSS_QC" with an underscore, which urlToId never produces, so its output does not
      // always map back; unknown ids give an empty string.
      switch (serviceType) {
      case "QC":
         return QC;
      case "QTST":
         return QTST;
      case "TSS_QC":
         return TSS_QC;
      case "IdV":
         return IdV;
      }
      return "";
   }

}
