package zalmeno.dts;

import zalmeno.dts.util.ApiGeneralException;
import zalmeno.dts.util.DTMPException;
import zalmeno.dts.util.DTMPThread;
import zalmeno.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.tsa.TSAData;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.capi.tsa.TSAMessageEnum;
import it.sellatec.ellips.capi.util.DigestUtils;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * 
 * Utente fruitore dei servizi di marcatura temporale. <br>
 * Le richieste di marcatura vengono inviate via HTTP, se configurato,
 * oppure tramite protocollo DTMP su TCP.<br>
 * 
 */
public class Client extends DTSClient {

	private Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Valore standard per la porta TCP su cui un server DTMP risponde.
     */
    public static final int RFC_DEFAULT_PORT = 318;

    /**
     * Valore minimo ammesso per il timeout relativo alle operazioni di
     * marcatura. Il valore e' espresso in millisecondi.
     */
    public static final long MIN_TIMEOUT = 100L;

    /**
     * Valore di default per il timeout relativo alle operazioni di marcatura.
     * Il valore e' espresso in millisecondi.
     */
    public static final long DEFAULT_TIMEOUT = 5000L;

    /**
     * Valore massimo ammesso per il timeout relativo alle operazioni di
     * marcatura. Il valore e' espresso in millisecondi.
     */
    public static final long MAX_TIMEOUT = 60000L;

    private long timeout;

    private String host;

    private int port;

	private String serverUrl = null;

	private HTTP http = null;

    /**
     * Crea un nuovo client DTMP sul server di marcatura predefinito
     * utilizzando la porta standard definita dal protocollo.
     * 
     * @throws IllegalParamException se uno dei parametri non e' valido.
     */
    public Client() throws IllegalParamException {
	// By default the client uses TCP/DTMP; setServer(String, HTTP) switches transmit to HTTP.
	setServer("tsa.sellatec.it", RFC_DEFAULT_PORT);
	setTimeout(DEFAULT_TIMEOUT);
    }

	@Override
	public void initializeClient(TSAData tsaData, NetworkConfig netConf, String requestedUrl) throws IllegalParamException {
		this.tsaData = tsaData;
		if(netConf == null)
			this.netConf = new NetworkConfig();
		else
			this.netConf = netConf;
		this.requestedUrl = requestedUrl;
	}

    /**
     * Permette di modificare il riferimento al server remoto. Il server
     * puo' essere specificato sia come indirizzo IP, sia come
     * nome di dominio (in questo caso richiede una risoluzione DNS). Il
     * protocollo di trasporto sarà TCP.
     * 
     * @param host l'indirizzo dell'host remoto.
     * @param port la porta dove risiede il servizio.
     */
    public void setServer(String host, int port) {
	this.host = host;
	this.port = port;
    }

    /**
	 * Permette di modificare il riferimento al server remoto. Il server
	 * deve essere specificato in formato URL (start with http:// or https://).
	 * 
	 * @param serverUrl
	 *            l'indirizzo dell'host remoto.
	 * @param http
	 *            La classe http con la quale verrà effettuato la chiamata http
     * @throws IllegalParamException 
	 */
	public void setServer(String serverUrl, HTTP http) throws IllegalParamException {
		this.serverUrl = serverUrl;
		this.http = http;
	}

    /**
     * Permette di definire l'intervallo massimo di tempo durante il quale il
     * client attende una risposta di conferma relativa alle operazioni di
     * marcatura dal servizio di timestamping. Se viene specificato un tempo pari
     * a zero il client attendera per tempo indefinito una risposta dal server.
     * <br>
     * Il tempo va espresso in millisecondi.
     * 
     * @param millis il tempo in millisecondi da attendere per una risposta.
     * 
     * @throws IllegalParamException
     */
    public void setTimeout(long millis) throws IllegalParamException {
	// No range check is made against MIN_TIMEOUT or MAX_TIMEOUT; the value goes straight to
	// Thread.join, where 0 waits indefinitely and a negative value throws
	// IllegalArgumentException.
	this.timeout = millis;
    }


    public TimeStampToken timeStamp(String hashAlg, String signAlg,	byte[] dati) throws CapiException, TSAException {
   		return timeStamp(hashAlg, signAlg, dati, null, true);
	}

	public TimeStampToken timeStamp(String hashAlg, String signAlg,	InputStream is) throws CapiException, TSAException {
		return timeStamp(hashAlg, signAlg, is, null, true);
	}

	public TimeStampToken timeStamp(String hashAlg, String signAlg, byte[] dati, BigInteger nonce, boolean certReq) throws CapiException {
		try {
			return transmit(buildRequest(hashAlg, signAlg, dati , nonce, certReq, false, false));
        } 
		catch (Exception e) {
            throw new CapiException(e.getMessage(), 1003);
		}
	}
	
	private byte[] buildRequest(String hashAlg, String signAlg, Object dati, BigInteger nonce, boolean certReq, boolean hashedMessage, boolean base64) throws IllegalParamException, CapiException {
		// The null check on signAlg reports it as "hashAlgorithm", because signAlg holds the
		// digest algorithm and hashAlg holds the policy OID.
		if ( signAlg == null )
			throw new IllegalParamException("hashAlgorithm", "null");
		
		if ( dati == null )
			throw new IllegalParamException("message", "null");
		
		try {
			TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
			// hashAlg is the policy OID and must be a valid dotted OID, otherwise the request
			// fails as CapiException 1003.
			reqGen.setReqPolicy(new ASN1ObjectIdentifier(hashAlg));
			reqGen.setCertReq(certReq);
			
			DigestAlgorithm hashDig;
			// The name is tried as a Java algorithm name first, then as a CAdES identifier.
			if ( (hashDig = DigestAlgorithm.valueFromJavaName(signAlg)) == null )
				hashDig = DigestAlgorithm.valueFromCadesId(signAlg);

			byte[] hash = null;
			
			// When hashedMessage is true, dati must be a byte array holding the digest, and it is
			// sent unchanged.
			if(hashedMessage){
				logger.debug("hash=" + new String(Hex.encode((byte[]) dati)));
				hash = (byte[]) dati;
			}else{
				if (dati instanceof InputStream)
					hash = DigestUtils.calculate(hashDig, (InputStream) dati);
				else
					hash = DigestUtils.calculate(hashDig, (byte[]) dati);
			}
			
			// The message-imprint OID is the one of the resolved digest algorithm.
			TimeStampRequest tsReq =  reqGen.generate(new ASN1ObjectIdentifier(hashDig.getId()), hash, nonce);
			
			// base64 is true only for getRequest, which returns text; transmit needs raw DER.
			return (base64)? Base64.encode(tsReq.getEncoded()) : tsReq.getEncoded();
		}
		catch ( Exception e ) {
			logger.debug(null, e);
			throw new CapiException(e.getMessage(), 1003);
		}
	}

	public TimeStampToken timeStamp(String hashAlg, String signAlg, InputStream is, BigInteger nonce, boolean certReq) throws IllegalParamException, CapiException, TSAException {
		try{
			return transmit(buildRequest(hashAlg, signAlg, is, nonce, certReq, false, false));
        } 
		catch (Exception e) {
            throw new CapiException(e.getMessage(), 1003);
		}
	}

	/**
	 * Invia al server l'hash del documento fornito in input, per ottenere la marca temporale.<br/> 
	 *  
	 * @param hashAlg OID della policy richiesta. 
	 * @param signAlg algoritmo con cui e' stato calcolato l'hash.
	 * @param whash l' hash del documento da marcare.
	 * @return la marca temporale del servizio TSA.
	 * @throws CapiException
	 * @throws IOException 
	 * @throws TSAException 
	 */
	public TimeStampToken timeStampHash(String hashAlg, String signAlg, byte[] whash) throws CapiException, IOException, TSAException {
		return timeStampHash(hashAlg, signAlg, whash, null, true);
	}

	public TimeStampToken timeStampHash(String hashAlg, String signAlg, byte[] whash, BigInteger nonce, boolean certReq) throws IOException, CapiException {
		try {
			byte[] req = buildRequest(hashAlg, signAlg, whash, nonce, certReq, true, false);
			return transmit(req);
		}catch (InterruptedException e) {
			throw new CapiException(e.getMessage(), 1003);
		}
	}

	@Override
	public TimeStampResponse getMark(InputStream dati, boolean certreq) throws ApiGeneralException, IOException, TSAException {
		throw new UnsupportedOperationException("Not Implemented");
	}

	/**
     * Genera un request DTMP in base a una richiesta di marcatura temporale.
     * 
	 * 
	 * @param hashAlg OID della policy richiesta.
     * @param signAlg algoritmo con cui calcolare l'hash.
     * @param dati il documento da marcare, oppure la sua impronta se il parametro hashedMessage e' pari ad un valore di verita'.
     * @param nonce a random nonce.
     * @param certReq un flag che indica la necessita' di ottenere il certificato da utilizzare per la verifica
     *            della marca temporale.
     * @param hashedMessage un flag che indica che l'oggetto "dati" e' in realta' l'impronta del documento da marcare.
     * 
     * @return the DTMP request, codificata in base64.
     * 
     * @throws IllegalParamException se l'algoritmo di hash o i dati sono nulli.
     * @throws CapiException
     * 
     */
    public String getRequest(String hashAlg, String signAlg, byte[] dati, boolean hashedMessage, BigInteger nonce, boolean certReq) throws IllegalParamException, CapiException {
    	byte[] request = buildRequest(hashAlg, signAlg, dati, nonce, certReq, hashedMessage, true);
    	return new String(request);
    }
    
    /**
	 * Genera un request DTMP in base a una richiesta di marcatura temporale.
	 * 
	 * @param hashAlg OID della policy richiesta.
	 * @param signAlg algoritmo con cui calcolare l'hash.
	 * @param dati lo stream da marcare.
	 * @param nonce a random nonce.
	 * @param certReq un flag che indica la necessita' di ottenere il
	 *            certificato da utilizzare per la verifica della marca temporale.
	 * 
	 * @return the DTMP request, codificata in base64.
	 * 
	 * @throws IllegalParamException se l'algoritmo di hash o i dati sono nulli.
	 * @throws CapiException
	 */
    public String getRequest(String hashAlg, String signAlg, InputStream dati, BigInteger nonce, boolean certReq) throws IllegalParamException, CapiException {
    	byte[] request = buildRequest(hashAlg, signAlg, dati, nonce, certReq, false, true);
    	return new String(request);
    }

    public TimeStampToken sendRequest(String request) throws CapiException, IOException, InterruptedException {
	byte[] derRequest;
	try {
	    // The request is decoded and re-encoded so that only a well-formed DER TimeStampRequest is
	    // sent.
	    byte[] encodedRequest = Base64.decode(request);
	    TimeStampRequest tsRequest = new TimeStampRequest(encodedRequest);
	    derRequest = tsRequest.getEncoded();

	} catch (Exception e) {
		logger.debug(null, e);
	    throw new CapiException(e.getMessage(), 50040);
	}

	TimeStampToken resp;
	
	resp = transmit(derRequest);
	
	return resp;
    }

    private TimeStampToken transmit(byte[] request) throws IOException, InterruptedException, CapiException {
    	// A configured HTTP object takes precedence over the host/port DTMP path.
    	if(http != null){
    		byte respTSA[] = null;
    		try {
				respTSA = http.doPost(serverUrl, "application/timestamp-query", new ByteArrayInputStream(request), null);
			} catch (CapiException e) {
				logger.debug(null, e);
	    		throw new CapiException("Capi Error: " + e.getMessage(), 50040);
			}
			return new TimeStampToken(respTSA);
    	}else{
		    try {
				// Tentativo di invio
				DTMPThread thread = new DTMPThread(host, port, request);
				// Daemon status keeps a hung transfer thread from blocking JVM shutdown.
				thread.setDaemon(true);
				thread.start();
				thread.join(timeout);
		
				if (thread.isAlive()) {
					// Thread.stop is deprecated and kills the transfer abruptly; a timeout is then
					// reported as InterruptedException.
					thread.stop();
					throw new InterruptedException("Server timeout: " + timeout);
				}
		
				return new TimeStampToken(thread.getData());
		    } catch (DTMPException e) {
		    	logger.debug(null, e);
		    	throw new CapiException("Protocol Error: " + e.getMessage(), 50040);
		    } catch (CapiException e) {
		       	logger.debug(null, e);
		    	throw new CapiException("Capi Error: " + e.getMessage(), 50040);
		    }
    	}
    }

    @Override
	public byte[] stamp(InputStream content, TimeStampOptions tso) {
		BigInteger nonce = new BigInteger(64, Util.secureRandom);
    	try {
			return timeStamp(tso.getTSAPolicy(), tso.getTSADigestAlgorithm().toString(), content, nonce, tso.isTSACertReq()).toByteArray(false,true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public byte[] stampEx(InputStream content, TimeStampOptions tso) throws TSAException {
		BigInteger nonce = new BigInteger(64, Util.secureRandom);
		try {
			return timeStamp(tso.getTSAPolicy(), tso.getTSADigestAlgorithm().toString(), content, nonce, tso.isTSACertReq()).toByteArray(false,true);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		} catch (CapiException e) {
			logger.error(e.getMessage(), e);
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}
	}

}
