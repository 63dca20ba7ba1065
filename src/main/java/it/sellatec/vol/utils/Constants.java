package it.sellatec.vol.utils;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Constants shared by the SDK.
 */
public final class Constants {

	public static final String CAPI_LOGGER_NAME = "it.sellatec.ellips.capi";

	/** Header of a signed-INI certificate DB: the DB format, then the SDK version in brackets. */
	public static final String CERT_DB_HEADER = "Ellips CertDB v. %s [%s]";

	/**
	 * Must stay above the dates: static fields start in text order, so date() would otherwise see
	 * it still null.
	 */
	public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("Europe/Rome");

	public static final String SHA1 = "SHA-1";

	public static final String SHA256 = "SHA-256";

	/** Deliberazione CNIPA 45/2009. */
	public static final Date DPCM_CNIPA_45_2009 = date(2009, 5, 21);

	/** Determinazione AgID 189/2017: the date it starts to apply, and its deadline. */
	public static final Date DPCM_AGID_189_2017_STARTDATE = date(2017, 6, 23);

	public static final Date DPCM_AGID_189_2017_DEADLINE = date(2018, 6, 23);

	/** Determinazione AgID 121/2019. */
	public static final Date DPCM_AGID_121_2019 = date(2019, 5, 17);

	private Constants() {
	}

	/**
	 * Month is 1-based here and shifted to the calendar's 0-based month, so 5 means May. Each date
	 * is midnight in DEFAULT_TIMEZONE.
	 */
	private static Date date(final int year, final int month, final int day) {
		GregorianCalendar calendar = new GregorianCalendar(DEFAULT_TIMEZONE);
		// Clears the current time of day so only the given date remains.
		calendar.clear();
		calendar.set(year, month - 1, day);
		return calendar.getTime();
	}
}
