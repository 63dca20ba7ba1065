package it.sellatec.ellips.capi.certdb;

import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.ini.IniSerializableObject;
import it.sellatec.vol.utils.Constants;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * Represents a single certificate database entry.
 */
public class CertDBItem
  implements IniSerializableObject, Comparable
  {
  private static Logger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

  /**
   * Verbose debug logging is on unless the property is set to something other than "true".
   */
  private final static boolean verbose = 
    "true".equals
      (System.getProperty("capi.certdb.verbose",
        "true"));

  /** 
  Recognizes a UNKNOWN entry type 
  */
  public final static int UNKNOWN = 0;

  /** 
  Recognizes a END_ENTITY entry type 
  */
  public final static int END_ENTITY = 1;

  /** 
  Recognizes a INTERMEDIATE_CA entry type 
  */
  public final static int INTERMEDIATE_CA = 2;

  /** 
  Recognizes a ROOT_CA entry type 
  */
  public final static int ROOT_CA = 4;

  /** 
  Recognizes a ALL_CA entry type 
  */
  public final static int ALL_CA = 6;

  /** 
  Recognizes a ALL entry type 
  */
  public final static int ALL = 7;

  /** 
  Recognizes a SUSPECT entry type 
  */
  public final static int SUSPECT = 8;

  /** 
  Recognize a TRUSTED entry trust.
  */
  public final static int TRUSTED = 2;

  /** 
  Recognize a INHERIT entry trust.
  */
  public final static int INHERIT = 1;

  /** 
  Recognize a UNTRUSTED entry trust 
  */
  public final static int UNTRUSTED = 0;

  public final static int ONLY_SIGN = 1;
  public final static int SIGN = 2;
  public final static int ONLY_CIPH = 4;
  public final static int CIPH = 8;
  public final static int GENERIC = 16;
  public final static int OTHER = 32;  
  public final static int ONLY_OTHER = 64;
  
  /**
   * The usage flags are distinct bits, so their OR is 127.
   */
  public final static int ALL_USAGE_TYPE = 
      ONLY_SIGN | SIGN | ONLY_CIPH | CIPH | GENERIC | OTHER | ONLY_OTHER;
  
  public static final int SOURCE_TYPE_SYSTEM = 0;
  public static final int SOURCE_TYPE_TSL = 1;
  public static final int SOURCE_TYPE_USER = 2;
  public static final int SOURCE_TYPE_UNKNOWN = 3;
  public static final int SOURCE_TYPE_CAISSUER = 4;
  public static final int SOURCE_TYPE_PRETSL_CAISSUER = 5;
  public static final int SOURCE_TYPE_SIGNER_CERTIFICATE = 6;
  
  /**
   * Sources kept in the database; SOURCES_EXTRA_CDB lists the others, and together they cover
   * every SOURCE_TYPE value.
   */
  public static final List<Integer> SOURCES_IN_CDB =
      Arrays.asList(SOURCE_TYPE_SYSTEM,
          SOURCE_TYPE_TSL,
          SOURCE_TYPE_USER,
          SOURCE_TYPE_PRETSL_CAISSUER,
          SOURCE_TYPE_UNKNOWN);
  
  public static final List<Integer> SOURCES_EXTRA_CDB =
      Arrays.asList(SOURCE_TYPE_CAISSUER,
          SOURCE_TYPE_SIGNER_CERTIFICATE);

  public final static List<Integer> SOURCES_TRUSTED =
      Arrays.asList(SOURCE_TYPE_SYSTEM,
          SOURCE_TYPE_TSL ,
          SOURCE_TYPE_USER);


  public enum EllipsUsage
    {
    /**
     * Weights are distinct powers of ten, declared from largest to smallest; initAsStringHashMap
     * relies on this order to split a stored sum back into usages.
     */
    SEAL_SIGNATURE (100000000),
    QUALIFIED_SIGNATURE_ONLY (10000000),
    QUALIFIED_TIME_STAMP (1000000),
    QUALIFIED_SIGNATURE (100000),
    NOTAR_GRAPHOMETRIC_SIGNATURE (10000),
    GRAPHOMETRIC_SIGNATURE (1000),
    FEA_SIGNATURE (100),
    CNS_AUTHENTICATION (10),
    GENERIC_TRUSTED_ROOT (1);
    
    private final int weight;
    private EllipsUsage( int weight )
      {
      this.weight = weight;
      }
    
    public final int value()
      {
      return weight;
      }
    }
  
  /**
  Map of all the information related to the certificate 
  */
  private HashMap<String,Object> values = new HashMap<String,Object>();

  private String entryId = null;
  
  private CertDB parent = null;

  private byte[] encodedCert = null;
  private String name = null;
  private String subject = null;
  private String issuer = null;
  private boolean flag = false;
  
  /**
   * The TSL this certificate is linked to. 
   */
  private String tslId = "";
  
  /**
   * Origin of this certificate. Defaults to SOURCE_TYPE_UNKNOWN.
   */
  private int source = SOURCE_TYPE_UNKNOWN;
  
  /**
   * List of EllipsUsage defining this certificate.
   */
  private List<EllipsUsage> ellipsUsages = new ArrayList<EllipsUsage>();
  
  private boolean keyUsageUpdated = false;

  public final static String LBL_CERT = "cert";
  public final static String LBL_TYPE = "type";
  public final static String LBL_NAME_UTF = "name.utf";
  public final static String LBL_NAME = "name";
  public final static String LBL_SUBJ = "subj";
  public final static String LBL_ISS = "iss";
  public final static String LBL_USAGE = "usage";
  public final static String LBL_STATUS = "status";
  public final static String LBL_SOURCE = "source";
  public final static String LBL_ELLIPS_USAGES = "ellipsUsages";
  public final static String LBL_TRUST = "trust";
  public final static String LBL_TSLID = "tsl";
  public final static String LBL_REVOKED = "revoked";
  public CertDBItem()
    {
    this.values = new HashMap<String,Object>();
    }

  public CertDBItem( String id, byte[] cert )
    throws CertDBException, CapiException
    {
    this.initialize( id, cert, SOURCE_TYPE_USER, null );
    }
  
  public CertDBItem( String id, byte[] cert, List<EllipsUsage> ellipsUsages ) 
    throws CertDBException, CapiException
    {
    this.initialize( id, cert, SOURCE_TYPE_USER, ellipsUsages );
    }

  
  private void initialize( String id, byte[] cert, int source, List<EllipsUsage> ellipsUsages ) 
    throws CapiException
    {
    if ( verbose )
      {
      log.debug( "Creating a new certDBItem" );
      }
    
    this.entryId = id;
    // Every call starts from a fresh map and usage list, so anything stored before, such as the
    // revoked mark, is dropped.
    this.values = new HashMap<String,Object>();
    this.source = source;
    this.ellipsUsages = new ArrayList<EllipsUsage>();

    Certificate certObj = new Certificate( cert, verbose );
    try
      {
      encodedCert = certObj.getInternalCert().getEncoded();
      }
    catch( CertificateEncodingException e )
      {
      throw new CapiException
        ( "Certificate format unknown or not implemented",
          30002, e );
      }


    name = certObj.getName();
    
    subject = CertDBUtils.getSubjectFromCert(certObj, verbose);
    issuer = CertDBUtils.getIssuerFromCert(certObj);

    // Trust starts from the derived type: ROOT_CA is TRUSTED, END_ENTITY and INTERMEDIATE_CA are
    // INHERIT, and SUSPECT or UNKNOWN are UNTRUSTED.
    int eType = deriveType( certObj );
    
    values.put( LBL_TYPE, Integer.valueOf(eType).toString() );
    
    switch( eType )
      {
      case INTERMEDIATE_CA:
      case END_ENTITY:
        values.put( LBL_TRUST, Integer.valueOf(INHERIT).toString() );
        break;
      case ROOT_CA:
        values.put( LBL_TRUST, Integer.valueOf(TRUSTED).toString() );
        break;
      default:
        values.put( LBL_TRUST, Integer.valueOf(UNTRUSTED).toString() );
      }

    if ( verbose )
      {
      log.debug( "evaluating usage value ..." );
      }
    int eUsage = evaluateUsage(); 
    values.put( LBL_USAGE, Integer.toString(eUsage) );
    if ( verbose )
      {
      log.debug( "setting usage value to {}", Integer.valueOf(eUsage) );
      }
    
    // Usages passed in replace the list as they are, even when empty; only a null list lets
    // FEA_SIGNATURE be added by default.
    if (ellipsUsages != null)
      {
      this.ellipsUsages = ellipsUsages;
      }
    else
      {
      // FEA_SIGNATURE is added only when the evaluated usage has neither ONLY_SIGN nor SIGN.
      if ( ( eUsage & (ONLY_SIGN | SIGN)) == 0 )
        {
        // If no signature is permitted and no ellipsUsages were advised
        addEllipsUsage(EllipsUsage.FEA_SIGNATURE);
        }
      }
    
    values.put( LBL_STATUS, "" );

    if ( verbose )
      {
      log.debug( "Created {} with type={} trust={}",
        new Object[] { name, getTypeAsString(), getTrustAsString() } );
      }
    }

  /**
  Returns the associated certificate.
  @param binary if <CODE>true</CODE> this returns the binary version of the certificate
  if <CODE>false</CODE> this returns the DER BASE64 encoded version of the certificate.
  */
  public byte[] getCert( boolean binary )
    {
    if ( binary )
      return encodedCert;
    else
      {
      return Base64.encode( encodedCert );
      }
    }

  public Certificate getCertificate()
    throws CapiException
    {
    // The certificate is rebuilt from its Base64 form, not from the raw bytes.
    byte [] encodedCert = getCert(false);
    return new Certificate(encodedCert, verbose);
    }

  // java.lang.Comparable interface
  @Override
  public int compareTo(Object o)
    {
    return compareTo( (CertDBItem)o );
    }

  /**
  Compares by name this certificate database item 
  with the passed one.
  @see java.lang.Comparable
  */
  public int compareTo( CertDBItem other )
    {
    return this.getName().compareTo( other.getName() );
    }

  public String getName()
    {
    return name;
    }

  public void setName( String name )
    throws CertDBException
    {
    this.name = name;
    }
  
  public String getSubject()
    {
    return subject;
    }


  public void setSubjectAndIssuer( Certificate cert )
    throws CertDBException
    {
    this.subject = CertDBUtils.getSubjectFromCert(cert, verbose);
    this.issuer = CertDBUtils.getIssuerFromCert(cert);
    }

  public String getIssuer()
    {
    return issuer;
    }

  /**
  Returns the certificate database entry type:
  <OL>
  <LI>UNKNOWN</LI>
  <LI>END_ENTITY</LI>
  <LI>INTERMEDIATE_CA</LI>
  <LI>ROOT_CA</LI>
  <LI>ALL_CA</LI>
  <LI>ALL</LI>
  <LI>SUSPECT</LI>
  </OL>
  @throws CertDBException if a null value for the type is encountered
  */
  public int getType()
    throws CertDBException
    {
    String aux = (String)values.get(LBL_TYPE);
    if ( aux == null )
      throw new CertDBException
        ( "Null type",
          80000 );

    int rv = Integer.parseInt(aux);
    return rv;
    }


  /**
   * Returns certificate type in string form.
   * @return certificate type.
   */
  public String getTypeAsString()
    throws CertDBException
    { switch( getType() )
    {
    case UNKNOWN:
      return "UNKNOWN";
      
    case END_ENTITY:
      return "END_ENTITY";
      
    case INTERMEDIATE_CA:
      return "INTERMEDIATE_CA";
      
    case ROOT_CA:
      return "ROOT_CA";
      
    case SUSPECT:
      return "SUSPECT";
      
    }
  return "UNKNOWN";
  }

  /**
  Sets the certificate store type for this certificate item.
  Only the following type values are accepted: 
  <CODE>END_ENTITY</CODE>, <CODE>INTERMEDIATE_CA</CODE> and <CODE>ROOT_CA</CODE>.
  @see CertDBItem#guessType
  */
  public void setType( int newType )
    throws CertDBException
    {
    // Only END_ENTITY, INTERMEDIATE_CA and ROOT_CA can be set; ALL_CA and ALL fall to the "Wrong
    // type" error.
    switch( newType )
      {
      case END_ENTITY:
      case INTERMEDIATE_CA:
      case ROOT_CA:
        if( verbose )
          {
          log.debug( "Change type to {}", Integer.valueOf(newType) );
          }
        values.put( LBL_TYPE, Integer.valueOf(newType).toString() );
        return;
      case SUSPECT:
        throw new CertDBException
          ( "CA altered type not allowed",
            80008 );
      case UNKNOWN:
        throw new CertDBException
          ( "Unknown type not allowed",
            80012 );
      default:
        throw new CertDBException
          ( "Wrong type",
            1002 );
      }
    }

  /**
   * Deduce type of certificate. 
   */
  public int guessType()
    throws CertDBException, CapiException
    {
    Certificate cert = new Certificate( getCert(false), verbose );
    return ( deriveType( cert ) );
    }
  /**
   * Deduce type of certificate. 
   */
  private static int deriveType(Certificate cert)
   throws CertDBException, CapiException
  {
  // Being a CA comes from basic constraints or key usage bit 0x20; being a root comes from equal
  // subject and issuer plus a signature that verifies with the certificate's own public key. A CA
  // whose self-signature fails is SUSPECT; a non-CA with equal subject and issuer is UNKNOWN
  // whether or not it verifies.
  boolean isCA = false;
  boolean isRootCA = false;
  boolean caAltered = false;


  // controls if is a CA
  if ( cert.getBasicConstraints() || (cert.getKeyUsageBits() & 0x20) > 0 )
  {
    if( verbose )
    {
      log.debug( "guessType: CA extensions found " );
    }
    isCA = true;
  }

  // same subject and issuer: checks whether it is signed by its own key
  if ( cert.getSubjectDN().equals( cert.getIssuerDN() ) )
  {
    try
    {
      // Any exception from verification marks the certificate as altered rather than failing the
      // call.
      cert.getInternalCert().verify( cert.getInternalCert().getPublicKey() );
      isRootCA = true;
    }
    catch ( Exception e )
    {
      isRootCA = false;
      caAltered = true;
    }
  }

  if ( isCA == true )
  {
    if ( isRootCA == true )
    {
      if( verbose )
      {
        log.debug( "guessType: cert with CA extensions and self signed, type=ROOT_CA"  );
      }
      return ROOT_CA;
    }
    else
    {
      if ( caAltered == true )
      {
        if( verbose )
        {
          log.debug( "guessType: cert with CA extensions and same subject&issuer NOT self signed, type=SUSPECT"  );
        }
        return SUSPECT;
      }
      else
      {
        if( verbose )
        {
          log.debug( "guessType: cert with CA extensions and NOT self signed, type=INTERMEDIATE_CA" );
        }
        return INTERMEDIATE_CA;
      }
    }
  }
  else
  {
    if ( isRootCA == true )
    {
      if( verbose )
      {
        log.debug( "guessType: cert without CA extensions and self signed, type=UNKNOWN"  );
      }
      return UNKNOWN;
    }
    else
    {
      if ( caAltered == true )
      {
        if( verbose )
        {
          log.debug( "guessType: cert without CA extensions and same subject&issuer NOT self signed, type=UNKNOWN" );
        }
        return UNKNOWN;
      }
      else
      {
        if( verbose )
        {
          log.debug( "guessType: cert without CA extensions and NOT self signed, type=END_ENTITY" );
        }
        return END_ENTITY;
      }
    }
  }
  }

  /**
  Returns the certificate database entry trust:
  <OL>
  <LI>UNTRUSTED</LI>
  <LI>INHERIT</LI>
  <LI>TRUSTED</LI>
  </OL>
  @throws CertDBException if a null value for the type is encountered
  */
  public int getTrust()
    throws CertDBException
    {
    String aux = (String)values.get( LBL_TRUST );
    if ( aux == null )
      throw new CertDBException
        ( "Null trust",
          80000 );
    int rv = Integer.parseInt(aux);
    return rv;
    }


  /**
   * Returns certificate trust in string form.
   * @return certificate trust.
   */
  public String getTrustAsString()
    throws CertDBException
    { switch( getTrust() )
    {
    case UNTRUSTED:
      return "UNTRUSTED";
      
    case INHERIT:
      return "INHERIT";
      
    case TRUSTED:
      return "TRUSTED";
    }
  return "UNKNOWN";
  }


  /**
  Sets the certificate store trust for this certificate item.
  Accepted values are: <CODE>UNTRUSTED</CODE>, <CODE>INHERIT</CODE> and <CODE>TRUSTED</CODE>.
  @throws CertDBException if the value is out of range or INHERIT is set on a self-signed certificate
  */
  public void setTrust( int newTrust )
    throws CertDBException
    {
    // Trust values are contiguous from UNTRUSTED (0) to TRUSTED (2), so one range check covers
    // them all.
    if( newTrust < UNTRUSTED || newTrust > TRUSTED )
      {
      throw new CertDBException
        ( "Wrong trust value",
          1002 );
      }

    // checks if inherit is setted on a self signed cert
    if ( newTrust == INHERIT )
      {
      boolean guessedSigned = false;
      try
        {
        Certificate c = this.getCertificate();
        if ( c.getSubjectDN().equals( c.getIssuerDN() ) )
          {
          c.verify( Util.getBytes(c.getEncoded()) );
          guessedSigned = true;
          }
        }
      catch ( Exception e )
        {
        guessedSigned = false;
        }

      if ( guessedSigned == true )
        {
        throw new CertDBException ( "Cannot set INHERIT trust to self-signed certs", 80009 );
        }
      }

    if ( verbose )
      log.debug( "Change trust to {}", Integer.valueOf(newTrust) );

    values.put( LBL_TRUST, Integer.valueOf(newTrust).toString() );
    }


  /**
   * Set as Revoked (i.e. from CRL)
   * @param newRevoked as revoked
   */
  public void setRevoked(boolean newRevoked)
    {
    if (newRevoked)
      {
      values.put( LBL_REVOKED, "1" );
      }
    else
      {
      values.remove( LBL_REVOKED );
      }
    }


  /**
   * Get revoked status
   * @return revoked status
   */
  public boolean isRevoked()
    {
    boolean rv = false;

    try
      {
      String aux = (String)values.get( LBL_REVOKED );
      // A missing key makes aux null, and the NullPointerException is caught and read as not
      // revoked.
      if ( aux.equals("1") )
        rv = true;
      else
        rv = false;
      }
    catch ( Exception e )
      {
      rv = false;
      if ( verbose )
        log.debug( e.getMessage(), e );
      }
    return rv;
    }


  /**
  Returns the certificate database entry usage:
  <OL>
  <LI>ONLY_SIGN</LI>
  <LI>SIGN</LI>
  <LI>ONLY_CIPH</LI>
  <LI>CIPH</LI>
  <LI>GENERIC</LI>
  <LI>OTHER</LI>
  <LI>ONLY_OTHER</LI>
  </OL>
  @throws CertDBException if a null or non valid value for the type is encountered
  */
  public int getUsage()
    throws CertDBException
    {
    String aux = (String)values.get( LBL_USAGE );

    try
      {
      // A missing or empty usage is computed again from the certificate and cached, and
      // keyUsageUpdated records that this happened.
      if ( aux == null || aux.equals("") )
        {
        if ( verbose )
          {
          log.debug( "evaluating usage value ..." );
          }
        int eUsage = evaluateUsage();
        if ( verbose )
          {
          log.debug( "setting usage value to {}", Integer.valueOf(eUsage) );
          }
        aux = Integer.valueOf(eUsage).toString();
        keyUsageUpdated = true;
        }
      values.put( LBL_USAGE, aux );
      }
    catch ( Exception e )
      {
      if ( verbose )
        {
        log.debug( e.getMessage(), e );
        }
      }
    // If aux is still null or empty here, parseInt throws NumberFormatException, which is not a
    // CertDBException.
    int rv = Integer.parseInt(aux);
    return rv;
    }

  /**
   * Returns certificate usage in string form
   * @return certificate usage.
   */
  public String getUsageAsString()
    throws CertDBException
    { switch( getUsage() )
    {
    case ONLY_SIGN:
      return "ONLY_SIGN";
      
    case ONLY_CIPH:
      return "ONLY_CIPH";
      
    case SIGN:
      return "SIGN";
      
    case CIPH:
      return "CIPH";
      
    case GENERIC:
      return "GENERIC";
      
    case OTHER:
      return "OTHER";
      
    case ONLY_OTHER:
      return "ONLY_OTHER";
    }
  return "USAGE UNKNOWN";
  }

  /**
  Returns the string representing the certificate source. 
  */
   
  public String getSourceAsString()
    { switch( source )
    {
    case SOURCE_TYPE_SYSTEM:
      return "system";
    case SOURCE_TYPE_TSL:
      return "TSL";
    case SOURCE_TYPE_USER:
      return "user";
    case SOURCE_TYPE_UNKNOWN:
      return "unknown";
    case SOURCE_TYPE_CAISSUER:
      return "caIssuer";   
    case SOURCE_TYPE_PRETSL_CAISSUER:
      return "preCAIssuer";
    case SOURCE_TYPE_SIGNER_CERTIFICATE:
        return "signerCertificate";
    }
  return "";
  }

  /**
   * Tells whether the usage value has been evaluated again by getUsage.
   */
  public boolean updateKeyUsage()
    {
    return keyUsageUpdated;
    }

  ////////// Package local methods
  final void setId( String id )
    {
    this.entryId = id;
    }
  
  @Override
  public String getID()
    {
    return entryId;
    }
  
  /**
   * Evaluates the usage type from the key usage and the extended key usage
   * of the certificate.
   * @return the usage type
   */
  private int evaluateUsage()
    throws CertDBException, CapiException
    {
    boolean found = false;
      
    // check KeyUsage 
    Certificate certObj = new Certificate( getCert(false), verbose );
    boolean isCritical = certObj.isCritical( X509Extension.keyUsage.getId() );
    int keyUsageBits = certObj.getKeyUsage();

    if ( verbose )
      {
      log.debug( "evalUsageType: iscritical = {} KeyUsageBits= {}", isCritical, keyUsageBits );
      log.debug( " KeyUsageBits is {}", certObj.keyUsageToString( keyUsageBits ) );
      }

    // ExtendedKeyUsage 
    boolean isCriticalEx = certObj.isCritical( X509Extension.extendedKeyUsage.getId() );
    String [] extendedKeyUsage = certObj.getExtendedKeyUsage();

    if( log.isDebugEnabled() )
      {
      if ( verbose )
        {
        log.debug("critical = {} ExtendedKeyUsage ", isCriticalEx );
        }
      for( int i=0; i<extendedKeyUsage.length; i++ )
        {
        if ( verbose )
          {
          log.debug( "{}:{}", i, extendedKeyUsage[i] );
          }
        }
      }

    // default uses
    boolean emailUsage = false;
    String EMAIL_PROTECTION = "1.3.6.1.5.5.7.3.4";

    String CNS1 = "1.3.159.5.1";
    String CNS2 = "1.2.840.113583.1.1.5";

    if ( verbose )
      {
      log.debug("searching emailProtectionID {}", EMAIL_PROTECTION );
      }
    for( int i=0; i<extendedKeyUsage.length && !found ; i++ )
      {
      if( EMAIL_PROTECTION.equals( extendedKeyUsage[i] ) )
        {
        if ( verbose )
          {
          log.debug("found emailProtectionID " );
          }
        found = true;
        emailUsage=true;
        }
      }

    // DEFINISCE USO
    // === KEY USAGE ABSENT ===
    if( keyUsageBits == 0 )
      {
      if( extendedKeyUsage.length > 0 )
        {
        for( int i=0; i<extendedKeyUsage.length ; i++ )
          {
          if( !EMAIL_PROTECTION.equals( extendedKeyUsage[i] )
            && !CNS1.equals( extendedKeyUsage[i] )
            && !CNS2.equals( extendedKeyUsage[i] ) )
            {
            if( isCriticalEx )
              return ONLY_OTHER;
            else
              return OTHER;
            }
          }
        return GENERIC;
        }
      else
        return GENERIC;
      }

    // === NON REPUDIATION SET ===
    if( ( keyUsageBits & 2 ) > 0 )
      {
      if ( verbose )
        log.debug( "evalUsageType: nonRepudiation set" );

      // nonRepudiation alone or with digitalSignature
      if( keyUsageBits == 2 || keyUsageBits == 3 )
        {
        if( extendedKeyUsage.length > 0 )
          {
          for( int i=0; i<extendedKeyUsage.length ; i++ )
            {
            if( !EMAIL_PROTECTION.equals( extendedKeyUsage[i] )
              && !CNS1.equals( extendedKeyUsage[i] )
              && !CNS2.equals( extendedKeyUsage[i] ) )
              {
              if( isCriticalEx )
                return ONLY_OTHER;
              else
                return OTHER;
              }
            }
          return SIGN;
          }
        else
          {
          if( keyUsageBits == 2 && isCritical )
            return ONLY_SIGN;
          else
            return SIGN;
          }
        }
      else
        {
        if ( verbose )
          log.debug( "nonRepudiation SHOULD NOT be combined" );

        // nonRepudiation together with bit 4 or 8 gives GENERIC unless an unlisted extended key
        // usage makes it OTHER.
        if ( ( keyUsageBits & 0xc ) > 0 )
          {
          if ( verbose )
            log.debug( "nonRepudiation SHOULD NOT be combined with cipher" );

          if( extendedKeyUsage.length > 0 )
            {
            for( int i=0; i<extendedKeyUsage.length ; i++ )
              {
              if( !EMAIL_PROTECTION.equals( extendedKeyUsage[i] )
                && !CNS1.equals( extendedKeyUsage[i] )
                && !CNS2.equals( extendedKeyUsage[i] ) )
                {
                if( isCriticalEx )
                  return ONLY_OTHER;
                else
                  return OTHER;
                }
              }
            return GENERIC;
            }
          else
            return GENERIC;
          }
        else	// nonRepudiation combined with other, non cipher, bits
          {
          if( extendedKeyUsage.length > 0 )
            {
            for( int i=0; i<extendedKeyUsage.length ; i++ )
              {
              if( !EMAIL_PROTECTION.equals( extendedKeyUsage[i] )
                && !CNS1.equals( extendedKeyUsage[i] )
                && !CNS2.equals( extendedKeyUsage[i] ) )
                {
                if( isCriticalEx )
                  return ONLY_OTHER;
                else
                  return OTHER;
                }
              }
            if( isCritical )
              return ONLY_OTHER;
            else
              return OTHER;
            }
          else
            {
            if( isCritical )
              return ONLY_OTHER;
            else
              return OTHER;
            }
          }
        }
      }

    // === NO NON-REPUDIATION ===

    // === TEST CNS AUTHENTICATION ===
    if ( certObj.isCNSAuthentication() )
      {
      return GENERIC;
      }

    // Past the nonRepudiation branch bit 2 is clear, so the inner bit-2 test below never matches
    // there.
    if( keyUsageBits == 1 )
      {
      return SIGN;
      }
    else if ( ( keyUsageBits & 0xd ) > 0 )
      {
      if ( verbose )
        log.debug( "evalUsageType: dataEncipherment|keyEncipherment |digitalSignature set" );

      // Values 8, 4, 12 and 5 with no extended key usage fall through past the branches and end as
      // GENERIC.
      if( keyUsageBits == 8 ||
        keyUsageBits == 4 ||
        keyUsageBits == 12 ||
        keyUsageBits == 5 )
        {

        if( extendedKeyUsage.length > 0 )
          {
          // With any extended key usage present, email protection gives ONLY_CIPH or CIPH by key
          // usage criticality; otherwise OTHER or ONLY_OTHER by extended key usage criticality.
          if( emailUsage )
            {
            if ( isCritical )
              return ONLY_CIPH;
            else
              return CIPH;
            }
          else
            {
            if( isCriticalEx )
              return ONLY_OTHER;
            else
              return OTHER;
            }
          }
        // without extended key usage the generic usage applies
        }
      else // Qualcosa in piu
        {
        if ( ( keyUsageBits & 2 ) > 0 )
          {
          if ( verbose )
            log.debug( "nonRepudiation SHOULD NOT be combined" );

          if( extendedKeyUsage.length > 0 )	//viene data prevalenza all'estended
            {
            if( emailUsage )
              {
              return GENERIC;
              }
            else
              {
              if( isCriticalEx )
                return ONLY_OTHER;
              else
                return OTHER;
              }
            }
          else
            {
            return GENERIC;
            }
          }
        else
          {
          if( extendedKeyUsage.length > 0 )	//viene data prevalenza all'estended
            {
            if( emailUsage )
              {
              if (isCritical)
                return ONLY_CIPH;
              else
                return CIPH;
              }
            else
              {
              if( isCriticalEx )
                return ONLY_OTHER;
              else
                return OTHER;
              }
            }
          else
            {
            if (isCritical)
              return ONLY_CIPH;
            else
              return CIPH;
            }
          }
        }
      }
    else if( ( keyUsageBits & 0xe ) == 0 )
      {
      if ( verbose )
        log.debug( "evalUsageType: no sign&cipher bits set" );

      if( extendedKeyUsage.length > 0 )
        {
        if( emailUsage )
          {
          if (isCritical)
            return ONLY_OTHER;
          else
            return OTHER;
          }
        else
          {
          if( isCriticalEx )
            return ONLY_OTHER;
          else
            return OTHER;
          }
        }
      else
        {
        if (isCritical)
          return ONLY_OTHER;
        else
          return OTHER;
        }
      }

    if ( verbose )
      log.debug( "evalUsageType: generic" );

    return GENERIC;
    }

  public void setStatus( String status )
    {
    values.put( LBL_STATUS, status );
    }

  public String getStatus()
    {
    return (String)values.get( LBL_STATUS );
    }

  ////////// IniSerializableObject interface

  /** 
   * How to create a new object directly from 
   * a map of string values.
   */
  @Override
  public void initAsStringHashMap( HashMap<String,IniSerializableObject> hash, String id, HashMap<String,String> props )
    {
    // Creates the ellipsUsages from the hashMap ellipsUsages value
    String ellipsUsagesAsString = props.get(LBL_ELLIPS_USAGES);
    List<EllipsUsage> ellipsUsages =
      new ArrayList<EllipsUsage>();
    if (ellipsUsagesAsString != null && !ellipsUsagesAsString.equals(""))
      {
      // The stored value is a sum of EllipsUsage weights; it is split greedily from the largest
      // weight down. Example: 100100 gives QUALIFIED_SIGNATURE (100000) then FEA_SIGNATURE (100),
      // leaving 0. Any remainder left after the smallest weight is only logged, and the usages
      // found so far are kept.
      int eUValue = Integer.parseInt(ellipsUsagesAsString);
      //Scrolls through the Enum till the last one not excedeed
      for (int i = 0; i <  EllipsUsage.values().length; i++)
        {
        if (eUValue - EllipsUsage.values()[i].value() >= 0)
          {
          ellipsUsages.add(EllipsUsage.values()[i]);
          eUValue = eUValue - EllipsUsage.values()[i].value();
          }
        if (eUValue == 0)
          {
          break;
          }
        }
      if (eUValue != 0)
        {
        log.error(
          "ellips usages not valid for entry " + id );
        }
      }
    
    // Sets the source field
    try
      {
      // A missing or non-numeric source falls back to SOURCE_TYPE_UNKNOWN.
      source = Integer.parseInt(props.get(LBL_SOURCE));
      }
    catch (Exception e)
      {
      source = SOURCE_TYPE_UNKNOWN;
      }
    
    
    // Initializes this object.
    try
      {
      // The certificate text is passed as the bytes of its Base64 form, as written by
      // getAsStringHashMap. If initialize fails, the error is only logged and the item stays
      // partly filled.
      this.initialize(id, props.get(LBL_CERT).getBytes(), source, ellipsUsages);
      }
    catch (CapiException e) 
      {
      log.error(
        "Unable to initialize the entry " + id + " " + e.getMessage() +
        " code: " +e.getErrorCode() );
      }

    // This runs after initialize, which sets the status to an empty string, so the stored status
    // overrides it; a missing status key stores null.
    values.put( LBL_STATUS, props.get(LBL_STATUS) );

    // A numeric id is replaced by the first name from CertDB.buildObjectName that is not already a
    // key in hash, counting cnt up from 0. A non-numeric id is kept as it is.
    String entryId = id;
    try
      {
      // If id is numeric, a unique entry id is built for this item
      Integer.parseInt(id);
      int cnt = 0;
      entryId = CertDB.buildObjectName(this, cnt);
      while ( hash.containsKey( entryId ) )
        {
        cnt++;
        entryId = CertDB.buildObjectName(this, cnt);
        }
      }
    catch ( NumberFormatException e )
      {
      }
    catch ( Exception e1 )
      {
      log.error(
        "Impossibile inizializzare l'entry: " + e1.getMessage() );
      }
    this.entryId = entryId;
    }
  
  /** 
   * Stores the value, as a string, under the given key.
   * @param key
   * @param value
   */
  @Override
  public void put( String key, Object value )
    {
    // Values are always stored as strings, because the getters cast them to String; a null value
    // throws here.
    values.put(key, value.toString());
    }
  
  /** 
   * Removes the value stored under the given key.
   * @param key
   */
  @Override
  public Object remove( String key )
    {
    return values.remove(key);
    }

  /** 
  How to transform the current object into a string hash map. 
  @return A map of string objects
  */
  @Override
  public HashMap<String,String> getAsStringHashMap()
    {
    HashMap<String,String> ret = new HashMap<String,String>();
    Set<Map.Entry<String,Object>> entrySet = values.entrySet();
    Iterator<Map.Entry<String,Object>> iterator = entrySet.iterator();
    while ( iterator.hasNext() )
      {
      Map.Entry<String,Object> entry = iterator.next();
      if ( entry.getValue() != null )
        ret.put( entry.getKey(), entry.getValue().toString() );
      else
        ret.put( entry.getKey(), "" );
      }
    // These keys are written last, so they override any entry in values stored under the same key
    // through put.
    ret.put( LBL_CERT, new String(Base64.encode(encodedCert)) );
    ret.put( LBL_SOURCE, source + "" );
    ret.put( LBL_ELLIPS_USAGES, this.getIniPropertyStringValue(LBL_ELLIPS_USAGES) );
    return ret;
    }

  @Override
  public String getIniPropertyStringValue(String key)
    {
    switch (key)
    {
    case LBL_CERT:
      {
      return new String(Base64.encode(encodedCert));
      }
    case LBL_NAME:
    case LBL_NAME_UTF:
      {
      return name;
      }
    case LBL_SOURCE:
      {
      return source + "";
      }
    case LBL_ELLIPS_USAGES:
      {
      // Each usage weight is a distinct power of ten, so the sum holds each usage once and can be
      // split back by initAsStringHashMap. Example: QUALIFIED_TIME_STAMP plus CNS_AUTHENTICATION
      // gives 1000010.
      int ellipsUsagesAsInt = 0;
      for (EllipsUsage eU: ellipsUsages)
        {
        ellipsUsagesAsInt += eU.value();
        }
      return ellipsUsagesAsInt + "";
      }
    default:
      {
      Object obj = values.get(key);
      if (obj != null)
        {
        return obj.toString();
        }
      else 
        {
        return null;
        }
      }
    }
  }
  
  ////////// Local methods
  public CertDB getParent()
    {
    return this.parent;
    }
  
  final void setParent( CertDB parent )
    {
    this.parent = parent;
    }

  /**
   * Get the source this certificate is extracted from.
   * The possible sources are the SOURCE_TYPE_* constants.
   * @return the source of this certificate
   */
  public int getSource()
    {
    return source;
    }

  /**
   * Set the source of this certificate.
   * The possible sources are the SOURCE_TYPE_* constants.
   * @param source
   */
  public void setSource(int source)
    {
    this.source = source;
    }

  /**
   * Get the List of all EllipsUsage assigned to this certificate
   * @return the list of Ellips usages
   */
  public List<EllipsUsage> getEllipsUsages()
    {
    return ellipsUsages;
    }

  /**
   * Add an EllipusUsage to this certificate EllipsUsages list
   * @param ellipsUsage
   */
  public void addEllipsUsage(EllipsUsage ellipsUsage)
    {
    if (!this.ellipsUsages.contains(ellipsUsage))
      {
      this.ellipsUsages.add(ellipsUsage);
      }
    }

  /**
   * Add multiple EllipusUsage to this certificate EllipsUsages list
   * @param ellipsUsages A list of EllipsUsages
   */
  public void addEllipsUsages(List<EllipsUsage> ellipsUsages)
    {
    for (int i = 0; i < ellipsUsages.size(); i++)
      {
      addEllipsUsage(ellipsUsages.get(i));
      }
    }
  
  /**
   * Return true if the CertDBItem has the EllipsUsage asked.
   * False otherwise.
   * @param ellipsUsage
   * @return true if the CertDBItem has the EllipsUsage asked
   */
  public boolean hasEllipsUsage(EllipsUsage ellipsUsage)
    {
    return this.ellipsUsages.contains(ellipsUsage);
    }
  
  /**
   * Resets the ellips usage list of this CertDBItem.
   */
  public void resetEllipsUsage()
    {
    this.ellipsUsages.clear();
    }
  
  /**
   * Tests if this CertDBItem is equals to the given one
   * @param other the other CertDBItem
   * @return true if equals
   * @throws CertDBException 
   */
  public boolean isEqualTo ( CertDBItem other ) 
    throws CertDBException
    {
    if (other == null)
      {
      return false;
      }
    else 
      {
      boolean rv = true;
      // Controls the ellips usages
      if ( this.getEllipsUsages().size() != other.getEllipsUsages().size() )
        {
        return false;
        }
      for ( EllipsUsage ellipsUsage : this.getEllipsUsages() )
        {
        if ( other.getEllipsUsages().contains(ellipsUsage) == false )
          {
          return false;
          }
        }
      rv = rv & ( this.getSource() == other.getSource() );
      rv = rv & ( this.getTrust() == other.getTrust() );
      // getUsage may compute and cache the usage, so this comparison can change either item.
      rv = rv & ( this.getUsage() == other.getUsage() );
      rv = rv & ( this.getType() == other.getType() );
      rv = rv & this.getID().equals( other.getID() );
      rv = rv & this.getIssuer().equals( other.getIssuer() );
      rv = rv & this.getName().equals( other.getName() );
      rv = rv & this.getStatus().equals( other.getStatus() );
      rv = rv & this.getSubject().equals( other.getSubject() );
      return rv;
      }
    }
  
  public static Comparator<CertDBItem> getCompByName() 
    {
    Comparator<CertDBItem> compByName = new Comparator<CertDBItem>()
      {
      @Override
      public int compare(CertDBItem o1, CertDBItem o2)
        {
        // Compares names directly, so a null name throws NullPointerException.
        return o1.name.compareTo(o2.name);
        }
      };
    return compByName;
    }

  /**
   * Get id of the TSL this certificate is linked.
   * @return the id of the linked TSL. Could be null.
   */
  public String getTslId()
    {
    return tslId;
    }

  /**
   * Sets this certificate as linked to the TSL linked
   * to certTslId.
   * @param certTslId
   */
  public void setTslId(String certTslId)
    {
    this.tslId = certTslId;
    }
  
  /**
   * Return a string containing the values of this CertDBItem
   * @return the values of this item, one per line
   */
   @Override
   public String toString()
    {
    String rv = "";
    rv +=  String.format("  Name: %s\n", getName());
    rv +=  String.format("  ID: %s\n", getID());
    rv +=  String.format("  Subject: %s\n", getSubject());
    rv +=  String.format("  Issuer: %s\n", getIssuer());
    rv +=  String.format("  Status: %s\n", getStatus());
    try
      {
      rv +=  String.format("  Type: %s\n", getTypeAsString());
      }
    catch (CertDBException e)
      {
      // the line is omitted
      }
    try
      {
      rv +=  String.format("  Trust: %s\n", getTrustAsString());
      }
    catch (CertDBException e)
      {
      // the line is omitted
      }
    try
      {
      rv +=  String.format("  Usage: %s\n", getUsageAsString());
      }
    catch (CertDBException e)
      {
      // the line is omitted
      }
    rv +=  String.format("  Source: %s\n", 
        getSourceAsString());
    rv +=  String.format("  Ellips usage: %s\n", 
        getEllipsUsages().toString());
    return rv;
    }

  /**
   * Returns true if the certificate is admitted by the given profile.
   * being true if the certificate has been issued for this signature 
   * profile.
   * False otherwise.
   * @param signatureProfile
   * @return true if certificate admitted
   */
  public boolean isAdmittedByProfile(
    ValidationProfile signatureProfile)
    {
    if (signatureProfile == null)
      {
      return false;
      }
    else 
      {
      boolean rv = false;
      // A profile not listed in the switch is never admitted.
      switch (signatureProfile)
      {
      case QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE:
      {
      if (this.hasEllipsUsage(EllipsUsage.QUALIFIED_SIGNATURE))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.QUALIFIED_TIME_STAMP))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.QUALIFIED_SIGNATURE_ONLY))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.SEAL_SIGNATURE))
        {
        rv = true;
        }
      break;
      }
      case CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE:
      {
      if (this.hasEllipsUsage(EllipsUsage.CNS_AUTHENTICATION))
        {
        rv = true;
        }
      break;
      }
      case ADVANCED_ELECTRONIC_SIGNATURE_PROFILE:
      {
      if (this.hasEllipsUsage(EllipsUsage.QUALIFIED_SIGNATURE))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.QUALIFIED_TIME_STAMP))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.QUALIFIED_SIGNATURE_ONLY))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.SEAL_SIGNATURE))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.FEA_SIGNATURE))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.CNS_AUTHENTICATION))
        {
        rv = true;
        }
      break;
      }
      case GRAPHOMETRIC_SIGNATURE_PROFILE:
      {
      if (this.hasEllipsUsage(EllipsUsage.QUALIFIED_TIME_STAMP))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.QUALIFIED_SIGNATURE))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.QUALIFIED_SIGNATURE_ONLY))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.SEAL_SIGNATURE))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.GRAPHOMETRIC_SIGNATURE))
        {
        rv = true;
        }
      else if (this.hasEllipsUsage(EllipsUsage.NOTAR_GRAPHOMETRIC_SIGNATURE))
        {
        rv = true;
        }
      break;
      }
      default:
      {
      break;
      }
      }
      return rv;
      }
    }
  }
