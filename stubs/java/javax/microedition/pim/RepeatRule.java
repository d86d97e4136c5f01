/* Stand-in for the phone's PIM store (JSR-75): how often a calendar event recurs, with its exception dates. */
package javax.microedition.pim;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * JSR-75's RepeatRule also has removeExceptDate and its own equals. This stub has neither, so
 * exception dates can only be added, and two rules compare by identity.
 */
public class RepeatRule {

	public static final int FREQUENCY = 0;
	public static final int DAY_IN_MONTH = 1;
	public static final int DAY_IN_WEEK = 2;
	public static final int DAY_IN_YEAR = 4;
	public static final int MONTH_IN_YEAR = 8;
	public static final int WEEK_IN_MONTH = 16;
	public static final int COUNT = 32;
	public static final int END = 64;
	public static final int INTERVAL = 128;

	public static final int DAILY = 0x10;
	public static final int WEEKLY = 0x11;
	public static final int MONTHLY = 0x12;
	public static final int YEARLY = 0x13;

	public static final int FIRST = 0x1;
	public static final int SECOND = 0x2;
	public static final int THIRD = 0x4;
	public static final int FOURTH = 0x8;
	public static final int FIFTH = 0x10;
	public static final int LAST = 0x20;
	public static final int SECONDLAST = 0x40;
	public static final int THIRDLAST = 0x80;
	public static final int FOURTHLAST = 0x100;
	public static final int FIFTHLAST = 0x200;

	public static final int SATURDAY = 0x400;
	public static final int FRIDAY = 0x800;
	public static final int THURSDAY = 0x1000;
	public static final int WEDNESDAY = 0x2000;
	public static final int TUESDAY = 0x4000;
	public static final int MONDAY = 0x8000;
	public static final int SUNDAY = 0x10000;

	public static final int JANUARY = 0x20000;
	public static final int FEBRUARY = 0x40000;
	public static final int MARCH = 0x80000;
	public static final int APRIL = 0x100000;
	public static final int MAY = 0x200000;
	public static final int JUNE = 0x400000;
	public static final int JULY = 0x800000;
	public static final int AUGUST = 0x1000000;
	public static final int SEPTEMBER = 0x2000000;
	public static final int OCTOBER = 0x4000000;
	public static final int NOVEMBER = 0x8000000;
	public static final int DECEMBER = 0x10000000;

	/** Field order of getFields(). */
	private static final int[] FIELDS = { FREQUENCY, DAY_IN_MONTH, DAY_IN_WEEK, DAY_IN_YEAR, MONTH_IN_YEAR,
			WEEK_IN_MONTH, COUNT, END, INTERVAL };

	/** Longest span dates() walks, in days. */
	private static final int MAX_DAYS = 366 * 200;

	private final Hashtable values = new Hashtable();
	private final Vector exceptDates = new Vector();

	public RepeatRule() {
	}

	public int getInt(int field) {
		if (field == END || !isField(field)) {
			throw new IllegalArgumentException("not an int field: " + field);
		}
		Object value = values.get(new Integer(field));
		if (value == null) {
			throw new FieldEmptyException("no value", field);
		}
		return ((Integer) value).intValue();
	}

	public void setInt(int field, int value) {
		if (field == END || !isField(field)) {
			throw new IllegalArgumentException("not an int field: " + field);
		}
		if (field == FREQUENCY && (value < DAILY || value > YEARLY)) {
			throw new IllegalArgumentException("frequency " + value);
		}
		if ((field == COUNT || field == INTERVAL) && value < 1) {
			throw new IllegalArgumentException("value " + value);
		}
		values.put(new Integer(field), new Integer(value));
	}

	public long getDate(int field) {
		if (field != END) {
			throw new IllegalArgumentException("not a date field: " + field);
		}
		Object value = values.get(new Integer(field));
		if (value == null) {
			throw new FieldEmptyException("no value", field);
		}
		return ((Long) value).longValue();
	}

	public void setDate(int field, long value) {
		if (field != END) {
			throw new IllegalArgumentException("not a date field: " + field);
		}
		values.put(new Integer(field), new Long(value));
	}

	public int[] getFields() {
		int n = 0;
		for (int i = 0; i < FIELDS.length; i++) {
			if (values.containsKey(new Integer(FIELDS[i]))) {
				n++;
			}
		}
		int[] fields = new int[n];
		n = 0;
		for (int i = 0; i < FIELDS.length; i++) {
			if (values.containsKey(new Integer(FIELDS[i]))) {
				fields[n++] = FIELDS[i];
			}
		}
		return fields;
	}

	public void addExceptDate(long date) {
		Long value = new Long(date);
		if (!exceptDates.contains(value)) {
			exceptDates.addElement(value);
		}
	}

	/** The exception dates, as java.util.Date objects, in the order they were added. */
	public Enumeration getExceptDates() {
		Vector dates = new Vector();
		for (int i = 0; i < exceptDates.size(); i++) {
			dates.addElement(new Date(((Long) exceptDates.elementAt(i)).longValue()));
		}
		return dates.elements();
	}

	/**
	 * The occurrences (java.util.Date) of an event that starts at startDate and repeats by this
	 * rule, that fall between subsetBeginning and subsetEnding (both included). Exception dates
	 * are left out; without a frequency the start date is the only occurrence.
	 */
	public Enumeration dates(long startDate, long subsetBeginning, long subsetEnding) {
		if (subsetBeginning > subsetEnding) {
			throw new IllegalArgumentException("subset ends before it begins");
		}
		Vector result = new Vector();
		Calendar start = Calendar.getInstance();
		start.setTime(new Date(startDate));
		if (!has(FREQUENCY)) {
			if (startDate >= subsetBeginning && startDate <= subsetEnding && !isExcepted(start)) {
				result.addElement(new Date(startDate));
			}
			return result.elements();
		}
		int count = has(COUNT) ? getInt(COUNT) : 0;
		long lastDay = Long.MAX_VALUE;
		if (has(END)) {
			Calendar end = Calendar.getInstance();
			end.setTime(new Date(getDate(END)));
			lastDay = dayNumber(end);
		}
		Calendar day = (Calendar) start.clone();
		int occurrences = 0;
		// The walk covers at most MAX_DAYS (73,200 days) from the start, so any later occurrence
		// is never returned. JSR-75 sets no such limit.
		for (int i = 0; i < MAX_DAYS; i++) {
			long time = day.getTime().getTime();
			if (time > subsetEnding || dayNumber(day) > lastDay) {
				break;
			}
			if (matches(day, start)) {
				occurrences++;
				if (time >= subsetBeginning && !isExcepted(day)) {
					result.addElement(new Date(time));
				}
				if (count > 0 && occurrences >= count) {
					break;
				}
			}
			day.add(Calendar.DATE, 1);
		}
		return result.elements();
	}

	/** A copy with the same fields and exception dates. */
	RepeatRule copy() {
		RepeatRule rule = new RepeatRule();
		Enumeration keys = values.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			rule.values.put(key, values.get(key));
		}
		for (int i = 0; i < exceptDates.size(); i++) {
			rule.exceptDates.addElement(exceptDates.elementAt(i));
		}
		return rule;
	}

	boolean has(int field) {
		return values.containsKey(new Integer(field));
	}

	private static boolean isField(int field) {
		for (int i = 0; i < FIELDS.length; i++) {
			if (FIELDS[i] == field) {
				return true;
			}
		}
		return false;
	}

	private boolean isExcepted(Calendar day) {
		long number = dayNumber(day);
		Calendar except = Calendar.getInstance();
		for (int i = 0; i < exceptDates.size(); i++) {
			except.setTime(new Date(((Long) exceptDates.elementAt(i)).longValue()));
			if (dayNumber(except) == number) {
				return true;
			}
		}
		return false;
	}

	private boolean matches(Calendar day, Calendar start) {
		int interval = has(INTERVAL) ? getInt(INTERVAL) : 1;
		switch (getInt(FREQUENCY)) {
		case DAILY:
			return (dayNumber(day) - dayNumber(start)) % interval == 0;
		case WEEKLY:
			long firstMonday = dayNumber(start) - (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			if (((dayNumber(day) - firstMonday) / 7) % interval != 0) {
				return false;
			}
			return (dayBit(day) & (has(DAY_IN_WEEK) ? getInt(DAY_IN_WEEK) : dayBit(start))) != 0;
		case MONTHLY:
			int months = (day.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
					+ day.get(Calendar.MONTH) - start.get(Calendar.MONTH);
			return months % interval == 0 && dayMatches(day, start);
		default:
			if ((day.get(Calendar.YEAR) - start.get(Calendar.YEAR)) % interval != 0) {
				return false;
			}
			if (has(DAY_IN_YEAR)) {
				return day.get(Calendar.DAY_OF_YEAR) == getInt(DAY_IN_YEAR);
			}
			int monthMask = has(MONTH_IN_YEAR) ? getInt(MONTH_IN_YEAR) : JANUARY << start.get(Calendar.MONTH);
			return ((JANUARY << day.get(Calendar.MONTH)) & monthMask) != 0 && dayMatches(day, start);
		}
	}

	/** The day within a matching month: by day number, by weekday (and week), else the start's day. */
	private boolean dayMatches(Calendar day, Calendar start) {
		int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
		if (has(DAY_IN_MONTH)) {
			return dayOfMonth == getInt(DAY_IN_MONTH);
		}
		if (has(DAY_IN_WEEK)) {
			if ((dayBit(day) & getInt(DAY_IN_WEEK)) == 0) {
				return false;
			}
			if (!has(WEEK_IN_MONTH)) {
				return true;
			}
			int daysInMonth = day.getActualMaximum(Calendar.DAY_OF_MONTH);
			int weeks = (FIRST << ((dayOfMonth - 1) / 7)) | (LAST << ((daysInMonth - dayOfMonth) / 7));
			return (weeks & getInt(WEEK_IN_MONTH)) != 0;
		}
		return dayOfMonth == start.get(Calendar.DAY_OF_MONTH);
	}

	static int dayBit(Calendar day) {
		return SUNDAY >> (day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
	}

	/** Days since 1970-01-01 of the calendar's date (its own time zone). */
	private static long dayNumber(Calendar day) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		return Math.floorDiv(utc.getTime().getTime(), 86400000L);
	}
}
