/*
 * Lists the error outcomes a timestamp request can end with. Each constant pairs an HTTP status
 * code, the numeric error code string the timestamp server returns, an application code, and an
 * Italian default message for the user. TSAUtil.toMessageEnum picks a constant by matching both
 * the HTTP status and the parsed error code. The (statusCode, errCode) pairs are all distinct, so
 * at most one constant can match, and new constants must keep them distinct.
 */
package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.msg.ZalmenoMessage;

public enum TSAMessageEnum implements ZalmenoMessage  {
	/**
	 * The lookup loop in TSAUtil does not normally reach this constant: it is assigned directly
	 * when the client reports status code -1 with status "KO".
	 */
	NETWORK_ERROR(500,"-1",      "ET0001", "Il server di marcatura temporale non è raggiungibile, controlla la tua configurazione di rete"),
    NO_MORE_TIMESTAMPS(400,"1",  "ET0002", "Hai esaurito le tue marche temporali, ricarica il tuo account"),
    MISSING_TSQ(400,"2",         "ET0003", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),
    BAD_TSQ(400,"3",             "ET0004", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),
    BAD_TSQ_HASH_ALGORITHM(400,"4", "ET0005", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),
    /**
     * Like SERVICE_UNAVAILABLE and RESOURCE_NOT_FOUND, this error makes TSAUtil retry on the
     * alternative URL; it is also used when the reply cannot be parsed or carries failure info.
     */
    INTERNAL_ERROR(500,"5",      "ET0006", "Il server di marcatura temporale non è al momento disponibile, ti invitiamo a riprovare più tardi"),
    ACCOUNT_BAD_CREDENTIALS(401,"6", "ET0007", "Credenziali errate, controlla la username e la password nelle configurazioni e riprova"),
    TOOMANY_REQUESTS(400,"8", "ET0008", "Il server di marcatura temporale ha ricevuto troppe richieste, riduci l'intervallo di richiesta di marcatura e riprova. Se necessiti di aumentare le performance contatta un nostro commerciale"),
    SERVICE_UNAVAILABLE(503,"9", "ET0009", "Il servizio di marcatura temporale non è al momento disponibile, ti invitiamo a riprovare più tardi"),
    ACCOUNT_DISABLED(401,"10", "ET0010", "L'account utilizzato è disabilitato, modifica le configurazioni inserendo le credenziali di un account attivo e riprova"),
    ACCOUNT_EXPIRED(401,"11", "ET0011", "L'account utilizzato è scaduto, modifica le configurazioni inserendo le credenziali di un account attivo e riprova"),
    
    RESOURCE_NOT_FOUND(404,"12", "ET0012", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),

    BAD_REQUEST(400,"13", "ET0013", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),
    AUTOMATIC_TIMESTAMP_ERROR(500,"14", "ET0014", "Errore richiesta marca temporale automatica, ti invitiamo a riprovare più tardi");

    private int statusCode; 
    /**
     * Compared as a string against the integer parsed from the server's JSON body, so it must stay
     * the plain decimal form, for example "10", not "010".
     */
    private String errCode;
    private String code;
    private String defaultMessage;

    TSAMessageEnum(int statusCode, String errCode, String code, String defaultMessage) {
        this.errCode = errCode;
        this.code = code;
        this.defaultMessage = defaultMessage;
        this.statusCode = statusCode;
    }

    @Override
    public final String getCode() {
        return this.code;
    }


    public final String getErrCode(){
        return this.errCode;
    }


    public final int getStatusCode(){
        return this.statusCode;
    }

    /**
     * The enum does not override toString, so this yields the constant's name, for example
     * "ACCOUNT_EXPIRED".
     */
    @Override
    public final String getShortName() {        
        return this.toString();
    }    

    @Override
    public final String getDefaultMessage() {
        return this.defaultMessage;
    }

}
