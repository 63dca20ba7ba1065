/*
 * Records where one cached CRL lives and when it is valid: the file name inside crl.dir, plus its
 * thisUpdate and nextUpdate as yyyyMMddHHmmss strings. It does not override equals or hashCode, so
 * equal dates in two objects still count as different keys.
 */
package zalmeno.validator.x509status.crl;

public class CRLSavedData {
  private String dataInizioValidita;
  private String dataFineValidita;
  private String uuid;

  public String getDataInizioValidita() {
    return dataInizioValidita;
  }

  public void setDataInizioValidita(String dataInizioValidita) {
    this.dataInizioValidita = dataInizioValidita;
  }

  public String getDataFineValidita() {
    return dataFineValidita;
  }

  public void setDataFineValidita(String dataFineValidita) {
    this.dataFineValidita = dataFineValidita;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public CRLSavedData(String dataInizioValidita, String dataFineValidita, String uuid) {
    this.dataInizioValidita = dataInizioValidita;
    this.dataFineValidita = dataFineValidita;
    this.uuid = uuid;
  }
}
