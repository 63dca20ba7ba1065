package zalmeno.validator;

import java.util.Date;

/**
 * The date a validation is made at, and where it comes from.
 */
public class ValidationDate {

	private final Date date;

	private final DateSource dateSource;

	/**
	 * Neither argument is checked; a null date or source is kept as given.
	 */
	public ValidationDate(final Date date, final DateSource dateSource) {
		this.date = date;
		this.dateSource = dateSource;
	}

	/**
	 * The current instant, with SYSTEM as its source.
	 */
	public static ValidationDate getNow() {
		return new ValidationDate(new Date(), DateSource.SYSTEM);
	}

	public Date getDate() {
		return date;
	}

	public DateSource getDateSource() {
		return dateSource;
	}
}
