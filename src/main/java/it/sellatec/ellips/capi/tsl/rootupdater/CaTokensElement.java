/*
 * Plain bean for one token entry whose seven fields are all kept as strings; notAfter is stored as
 * text and not parsed. Under JavaBeans naming, the accessors getTokenid and getTokentype expose
 * properties named tokenid and tokentype, not tokenId and tokenType.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

public class CaTokensElement {
	private String tokenId;
	private String tokenType;
	private String name;
	private String manufacturer;
	private String atx;
	private String description;
	private String notAfter;


	public String getTokenid() {
    return tokenId;
  }
	public void setTokenid(String tokenId) {
    this.tokenId = tokenId;
  }
	public String getTokentype() {
    return tokenType;
  }
	public void setTokentype(String tokenType) {
    this.tokenType = tokenType;
  }
	public String getName() {
    return name;
  }
	public void setName(String name) {
    this.name = name;
  }
	public String getManufacturer() {
    return manufacturer;
  }
	public void setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
  }
	public String getAtx() {
    return atx;
  }
	public void setAtx(String atx) {
    this.atx = atx;
  }
	public String getDescription() {
    return description;
  }
	public void setDescription(String description) {
    this.description = description;
  }
	public String getNotAfter()
	{
		return notAfter;
	}
	public void setNotAfter(String notAfter)
	{
		this.notAfter = notAfter;
	}
}
