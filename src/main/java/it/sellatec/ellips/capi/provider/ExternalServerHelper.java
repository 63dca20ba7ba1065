package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Oggetto astratto utilizzato per loperazioni svolte sul server di firma remoto
 * lo scopo i astrarre il supporto fra diversi metodi di implementazione di connessione al
 * server di firma remoto.
 */
public abstract class ExternalServerHelper {
    /**
     * Apre una sessione del server remoto per poter effetuare le operazioni di firma
     * e demandato all'implementazione il controllo dello stato della sessione nel caso fosse gia'
     * aperta o altro...
     *
     * @param userPIN password della sessione
     * @throws CapiException
     */
    public abstract void openSession(boolean allowChallenge, String userPIN) throws CapiException;

    /**
     * operazione di firma.
     * Demandato al modulo server la parte di generazione del messaggio bisogna comunque eseguire
     * una decodifica dei parametri al fine di eseguire la post sul server e compilare la struttura
     * di ritono.
     *
     * @param tbs da firmare
     * @param keyId identifica la chiave privata da utilizzare nell'operazione
     * @param len lunghezza del TBS da firmare... spesso è inutilizzato
     * @param param Parametro contiene contentype e altri dati informativi
     * @return La firma del TBS viene ritornato in modalita asn1
     * @throws CapiException
     */
    public abstract byte[] doSign(byte[] tbs, String keyId, int len, byte[] param) throws CapiException;

    /**
     * Lista le chiavi presenti nel token supportate all'interno di nostro client capi con lopzione
     * di vedere solo quelle per la firma o quelle per la decifratura o tutte
     *
     * @param param stringa di escape per identificare la funzionalita
     * @return lista di stringhe
     * @throws CapiException
     */
    public abstract String[] listObjects(String param, byte model) throws CapiException;

    /**
     * chiude la sessione di firma se ci sono dei meccanismi in atto per mantenere in
     * vita la sessione si puo eseguire quietamente il return
     *
     * @throws CapiException
     */
    public abstract void closeSession() throws CapiException;

    /**
     * ritorna il certificato associata al alias .
     *
     * @throws CapiException
     */
    public abstract String getCert(String alias) throws CapiException;

    /**
     * ritorno lo stato della sessione
     *
     * @return true se aperta
     * @throws CapiException
     */
    public abstract boolean isSessionOpen() throws CapiException;

    /**
     * Crea l'oggetto di chiave privata da utilizzare nei vari metodi
     * es: firma pdf, autenticazione ssl etc.
     *
     * @param kid identificatore della chiave
     * @throws CapiException
     */
    public abstract PrivateKey getPrivateKey(String kid) throws CapiException;

    /**
     * indica se esiste una chiave
     *
     * @throws CapiException
     */
    public abstract boolean exist(String alias) throws CapiException;

    /**
     * Crea l'oggetto di chiave pubblica associata alla chiave
     *
     * @param kid identificatore della chiave
     * @throws CapiException
     */
    public abstract PublicKey getPublicKey(String kid) throws CapiException;


}
