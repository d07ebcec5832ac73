package unnamed;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * A class to represent a partial date of format YYYY-MM-DD, YYYY-MM, or YYYY
 */
public final class PartialDate
{
	/**
	 * Each nonzero argument prints followed by '-', and a zero prints nothing; 2005, 3, 0 gives
	 * "2005-03-", and the caller trims the last dash.
	 */
	private static final MessageFormat formatter =
		new MessageFormat(
			"{0,choice,0#|1#{0,number,0000}-}"+
			"{1,choice,0#|1#{1,number,00}-}" +
			"{2,choice,0#|1#{2,number,00}-}");

	/** An array of the three possible date formats from which to select */
	private static SimpleDateFormat[] formats = null;

	/** The year */
	public int year;

	/** The month, or 0 for unspecified */
	public int month;

	/** The day, or 0 for unspecified */
	public int day;

	/** The cached formatted value */
	private String cached;

	/** The cached calendar */
	private GregorianCalendar calendar = new GregorianCalendar();

	/**
	 * Construct an empty PartialDate
	 */
	public PartialDate()
	{
		// The formats are shared by all instances and built on the first construction.
		if (formats == null)
			formats = createFormats();
		year = month = day = 0;
		// The parsing constructor leaves cached null instead, so format() builds the string on
		// first call.
		cached = "";
	}


	/**
	 * Construct a new PartialDate
	 */
	public PartialDate(String v, PartialDate prev)
		throws ParseException
	{
		if (formats == null)
			formats = createFormats();
		int[] partialDateParts = new int[3];
		int idx = 0;

		// Break it down into pieces
		StringTokenizer st = new StringTokenizer(v, "-");
		String fld;
		while (st.hasMoreElements()) {
			if (idx >= 3)
				throw new ParseException(
					new StringBuffer(
					"Too many fields in date ").
					append(v).toString(), 0);
			fld = st.nextToken();
			if (fld.length() == 4) {
				if (idx != 0)
					throw new ParseException(
						new StringBuffer(
						"Year not first in ").
						append(v).toString(), 0);
			}
			else {
				if (fld.length() > 2 || fld.length() <= 0)
					throw new ParseException(
						new StringBuffer("Odd field ").
						append(fld).toString(), 0);
				// A short first field means the year was left out: "03-15" becomes {0, 3, 15} with
				// idx 3.
				if (idx == 0)
					partialDateParts[idx++] = 0;
			}
			try {partialDateParts[idx++] = Integer.parseInt(fld);}
			catch (NumberFormatException nfe) {
				throw new ParseException(
					new StringBuffer("Odd field ").
					append(fld).toString(), 0);
			}
		}

		// Determine if we have any prior information to go by
		if (idx < 1)
			throw new ParseException("Empty date", 0);
		// Year 0 marks a shortcut resolved against prev.
		if (partialDateParts[0] == 0) {
			if (prev == null)
				throw new ParseException(
					"Can't make a shortcut with no prev", 0);
			else if (idx == 2 && prev.month > 0) {
				// With a single number, it is a day if prev has one, else a month: "15" after
				// 2005-03-10 gives 2005-03-15.
				if (prev.day == 0)
					partialDateParts[0] = prev.year;
				else {
					partialDateParts[2] = partialDateParts[1];
					partialDateParts[0] = prev.year;
					partialDateParts[1] = prev.month;
					idx = 3;
				}
			}
			else if (idx == 3) {
				partialDateParts[0] = prev.year;
			}
			else
				throw new ParseException(
					new StringBuffer("Invalid shortcut ").
					append(v).toString(), 0);
		}
		year = partialDateParts[0];

		// Make sure it's valid
		month = partialDateParts[1];
		day = partialDateParts[2];
		// The day is only held between 1 and the largest day any month can have.
		if (idx >= 2 && (month < 1 || month > 12))
				throw new ParseException(
					new StringBuffer("Bad month in ").
					append(v).toString(), 0);
		if (idx == 3 && (day < 1 ||
			day > calendar.getMaximum(Calendar.DAY_OF_MONTH)))
				throw new ParseException(
					new StringBuffer("Bad day in ").
					append(v).toString(), 0);
	}


	/**
	 * Format this date, leaving out the year and month where they
	 * match prev; returns null if nothing is left to show
	 */
	public final String formatRelativeTo(PartialDate prev)
	{
		Object[] fields = new Object[3];
		StringBuffer sb = new StringBuffer();
		if (prev == null) {
			fields[0] = new Integer(year);
			fields[1] = new Integer(month);
			fields[2] = new Integer(day);
		}
		else {
			// This becomes nonzero only when some field remains to print; otherwise null is
			// returned.
			int anyLeft = 0;
			if (year == prev.year)
				fields[0] = new Integer(0);
			else {
				fields[0] = new Integer(year);
				anyLeft = 1;
			}

			if (month == prev.month && year == prev.year)
				fields[1] = new Integer(0);
			else {
				fields[1] = new Integer(month);
				anyLeft |= (month > 0 ? 1 : 0);
			}

			fields[2] = new Integer(day);
			anyLeft |= (day > 0 ? 1 : 0);

			if (anyLeft == 0)
				return null;
		}
		sb.append(formatter.format(fields));
		// This drops the trailing '-' that the formatter leaves.
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}


	/**
	 * Returns whether this date is before another
	 */
	public final boolean isBefore(PartialDate pd)
	{
		// Unspecified parts are 0, so 2005 counts as before 2005-03.
		if (year < pd.year)
			return true;
		if (year > pd.year)
			return false;
		if (month < pd.month)
			return true;
		if (month > pd.month)
			return false;
		if (day < pd.day)
			return true;
		else
			return false;
	}


	/**
	 * Get an array of the three possible formatters for this
	 * partial date type
	 */
	public final SimpleDateFormat[] createFormats()
	{
		return new SimpleDateFormat[] {
			new SimpleDateFormat(Messages.getString(128)),
			new SimpleDateFormat(Messages.getString(129)),
			new SimpleDateFormat(Messages.getString(130)),
		};
	}


	/**
	 * Format this date
	 */
	public final String format()
	{
		// A null cache means a setter changed a field; the format is picked by the precision
		// present.
		if (cached == null)
			cached = (month == 0 ?
				formats[0]:(day == 0 ? formats[1]:
				formats[2])).format(toDate());
		return cached;
	}


	/**
	 * Returns this date as a Date object
	 */
	public final Date toDate()
	{
		calendar.set(Calendar.YEAR, year);
		// Months 1 to 12 map to Calendar's zero-based months, and a missing month or day becomes
		// January or the 1st.
		calendar.set(Calendar.MONTH,
			(month == 0 ? Calendar.JANUARY:Calendar.JANUARY +
			month - 1));
		calendar.set(Calendar.DAY_OF_MONTH, (day == 0 ? 1:day));
		return calendar.getTime();
	}


	/**
	 * Set the year
	 */
	public final void setYear(int v)
	{
		if (year != v) {
			year = v;
			// The cache is cleared only on an actual change.
			cached = null;
		}
	}


	/**
	 * Set the month
	 */
	public final void setMonth(int v)
	{
		if (month != v) {
			month = v;
			// A date with no month can hold no day.
			if (month == 0)
				day = 0;
			cached = null;
		}
	}


	/**
	 * Set the day
	 */
	public final void setDay(int v)
	{
		if (day != v) {
			day = v;
			// A day without a month is never kept, so the month defaults to January.
			if (day != 0 && month == 0)
				month = 1;
			cached = null;
		}
	}
}
