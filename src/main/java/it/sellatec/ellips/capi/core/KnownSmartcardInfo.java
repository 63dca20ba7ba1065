/*
 * Describes a supported smart card by ATR and description, with a primary and a backup P11 library
 * id to use for it. All four are plain strings held as given.
 */
package it.sellatec.ellips.capi.core;

/**
 * Informations about a supported SmartCard
 *
 */
public class KnownSmartcardInfo {
	
	
	/**
	 * Description is the second parameter, unlike the field order. The null initializers run
	 * before this body, so the passed values stick.
	 */
	public KnownSmartcardInfo(String atr, String description, String p11LibId, String backupP11LibId) {
		this.atr = atr;
		this.description = description;
		this.p11LibraryId = p11LibId;
		this.backupP11LibraryId = backupP11LibId;
	}
	
	/**
	 * Card ATR
	 */
	private String atr = null;
	/**
	 * P11 Library id to use
	 */
	private String p11LibraryId = null;
	/**
	 * Backup P11 Library id to use
	 */
	private String backupP11LibraryId = null;
	/**
	 * Card Description
	 */
	private String description = null;
	
	/**
	 * The ATR has no setter, so it keeps its constructed value, while the description and both
	 * library ids can change.
	 */
	public String getATR() {
		return atr;
	}

	public String getP11LibraryID() {
		return p11LibraryId;
	}

	public String getBackupP11LibraryID() {
		return backupP11LibraryId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	

	public void setP11LibraryID(String p11LibraryId) {
		this.p11LibraryId = p11LibraryId;
	}

	public void setBackupP11LibraryID(String backupp11LibraryId) {
		this.backupP11LibraryId = backupp11LibraryId;
	}

}
