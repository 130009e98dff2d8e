/*
 * Bar-interval constants, each pairing a fixed size in minutes, hours, days or months with a round
 * method that maps a Date onto a bar boundary in a Calendar the caller supplies. Minute, hour and
 * day constants truncate down to the start of their period. Week, month, quarter and half-year
 * constants move forward to the next boundary unless the date already sits on one. Every static
 * helper overwrites the passed Calendar with setTime and returns that same object, so a Calendar
 * shared between calls is changed by each. getMillis gives a fixed length only from the minute,
 * hour and day parts.
 */
package app.study;

import java.util.Calendar;
import java.util.Date;

public abstract class TimeRounding
{
	public final static TimeRounding FIVE_MINUTES = new TimeRounding(5, 0, 0, 0)
	{
		@Override
		public Calendar round(Date date, Calendar cal)
		{
			return roundToFiveMinutes(date, cal);
		}
	};

	public final static TimeRounding FIFTEEN_MINUTES = new TimeRounding(15, 0, 0, 0)
	{
		@Override
		public Calendar round(Date date, Calendar cal)
		{
			return roundToFifteenMinutes(date, cal);
		}
	};

	public final static TimeRounding THIRTY_MINUTES = new TimeRounding(30, 0, 0, 0)
	{
		@Override
		public Calendar round(Date date, Calendar cal)
		{
			return roundToThirtyMinutes(date, cal);
		}
	};

	/**
	 * HourRounding passes its own hours field to roundToHourMultiple, so these six constants share
	 * one implementation.
	 */
	public static final TimeRounding ONE_HOUR = new HourRounding(0, 1, 0, 0);
	public static final TimeRounding TWO_HOURS = new HourRounding(0, 2, 0, 0);
	public static final TimeRounding THREE_HOURS = new HourRounding(0, 3, 0, 0);
	public static final TimeRounding FOUR_HOURS = new HourRounding(0, 4, 0, 0);
	public static final TimeRounding SIX_HOURS = new HourRounding(0, 6, 0, 0);
	public static final TimeRounding TWELVE_HOURS = new HourRounding(0, 12, 0, 0);

	public final static TimeRounding ONE_DAY = new TimeRounding(0, 0, 1, 0)
	{
		@Override
		public Calendar round(Date date, Calendar cal)
		{
			return roundToDay(date, cal);
		}
	};

	public static final TimeRounding ONE_WEEK = new TimeRounding(0, 0, 7, 0)
	{
		@Override
		public Calendar round(Date date, Calendar cal)
		{
			return roundToWeek(date, cal);
		}
	};

	public final static TimeRounding ONE_MONTH = new TimeRounding(0, 0, 0, 1)
	{
		@Override
		public Calendar round(Date date, Calendar cal)
		{
			return roundToMonth(date, cal);
		}
	};

	public final static TimeRounding THREE_MONTHS = new TimeRounding(0, 0, 0, 3)
	{
		@Override
		public Calendar round(Date date, Calendar cal)
		{
			return roundToQuarter(date, cal);
		}
	};

	public final static TimeRounding SIX_MONTHS = new TimeRounding(0, 0, 0, 6)
	{
		@Override
		public Calendar round(Date date, Calendar cal)
		{
			return roundToHalfYear(date, cal);
		}
	};

	public final int days;
	public final int minutes;
	public final int months;
	public final int hours;
	/**
	 * -1 marks the length as not yet computed, and getMillis fills it on first use.
	 */
	public long millis = -1;

	public long getMillis()
	{
		if (millis == -1)
			millis = minutes * 60000L + hours * 3600000L + days * 3600000L * 24L;
		return millis;
	}

	public int getDays()
	{
		return days;
	}

	public int getHours()
	{
		return hours;
	}

	public int getMonths()
	{
		return months;
	}

	public boolean isCalendarBased()
	{
		// ONE_WEEK counts as calendar-based because it is expressed in days.
		return days > 0 || months > 0;
	}

	public TimeRounding(int minutes, int hours, int days, int months)
	{
		this.minutes = minutes;
		this.hours = hours;
		this.days = days;
		this.months = months;
	}

	public abstract Calendar round(Date date, Calendar cal);

	public static Calendar roundToFifteenMinutes(Date date, Calendar dateFormat)
	{
		return truncateToFifteenMinutes(date, dateFormat);
	}

	public static Calendar roundToThirtyMinutes(Date date, Calendar dateFormat)
	{
		return truncateToThirtyMinutes(date, dateFormat);
	}

	public static Calendar roundToFiveMinutes(Date date, Calendar dateFormat)
	{
		return truncateToFiveMinutes(date, dateFormat);
	}

	public static Calendar roundToDay(Date date, Calendar cal)
	{
		return truncateToDay(date, cal);
	}

	public static Calendar roundToHalfYear(Date date, Calendar cal)
	{
		return truncateToHalfYear(date, cal);
	}

	public static Calendar roundToHourMultiple(Date date, Calendar cal, int hours)
	{
		return truncateToHours(date, cal, hours);
	}

	public static Calendar roundToMonth(Date date, Calendar cal)
	{
		return truncateToMonth(date, cal);
	}

	public static Calendar roundToWeek(Date date, Calendar cal)
	{
		return truncateToWeek(date, cal);
	}

	public static Calendar roundToQuarter(Date date, Calendar cal)
	{
		return truncateToQuarter(date, cal);
	}

	public static Calendar truncateToFifteenMinutes(Date date, Calendar dateFormat)
	{
		return truncateToMinutes(date, dateFormat, 15);
	}

	public static Calendar truncateToThirtyMinutes(Date date, Calendar dateFormat)
	{
		return truncateToMinutes(date, dateFormat, 30);
	}

	public static Calendar truncateToFiveMinutes(Date date, Calendar dateFormat)
	{
		return truncateToMinutes(date, dateFormat, 5);
	}

	public static Calendar truncateToDay(Date date, Calendar cal)
	{
		// Only the time of day is cleared; the date itself is kept.
		cal.setTime(date);

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	public static Calendar truncateToHalfYear(Date date, Calendar cal)
	{
		cal.setTime(date);

		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);

		// Dates on January 1 or July 1 stay where they are. March 10 moves to July 1, and August 3
		// moves to January 1 of the next year.
		if (day != 1 || (month != Calendar.JANUARY && month != Calendar.JULY))
		{
			if (month < Calendar.JULY)
			{
				cal.set(Calendar.MONTH, Calendar.JULY);
				cal.set(Calendar.DATE, 1);
			} else
			{
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
				cal.set(Calendar.MONTH, Calendar.JANUARY);
				cal.set(Calendar.DATE, 1);
			}
		}

		// The time fields are zeroed in every case, including dates already on a boundary.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	public static Calendar truncateToHours(Date date, Calendar dateFormat, int hours)
	{
		dateFormat.setTime(date);
		// Integer division floors to a multiple, so hour 14 with 4-hour bars gives 12. hours must
		// be positive, because zero throws ArithmeticException.
		dateFormat.set(Calendar.HOUR_OF_DAY, dateFormat.get(Calendar.HOUR_OF_DAY) / hours * hours);
		dateFormat.set(Calendar.MINUTE, 0);
		dateFormat.set(Calendar.SECOND, 0);
		dateFormat.set(Calendar.MILLISECOND, 0);
		return dateFormat;
	}

	public static Calendar truncateToMinutes(Date date, Calendar dateFormat, int minutes)
	{
		dateFormat.setTime(date);
		// Minute 47 with 15-minute bars gives 45; the hour is left untouched.
		dateFormat.set(Calendar.MINUTE, dateFormat.get(Calendar.MINUTE) / minutes * minutes);
		dateFormat.set(Calendar.SECOND, 0);
		dateFormat.set(Calendar.MILLISECOND, 0);
		return dateFormat;
	}

	public static Calendar truncateToMonth(Date date, Calendar cal)
	{
		cal.setTime(date);

		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);

		// Any day other than the 1st moves to the 1st of the next month, so December 15 becomes
		// January 1 of the following year.
		if (day != 1)
		{
			if (month == Calendar.DECEMBER)
			{
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
				month = Calendar.JANUARY;
			} else
				month++;
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DATE, 1);
		}

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	public static Calendar truncateToWeek(Date date, Calendar cal)
	{
		cal.setTime(date);

		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);

		// The 1st, 7th, 14th, 21st and 28th are the week boundaries. The 3rd moves to the 7th, the
		// 22nd to the 28th, and the 29th to the 1st of the next month. The calendar's weekday
		// plays no part.
		if (day != 1 && day != 7 && day != 14 && day != 21 && day != 28)
		{
			if (day < 7)
				cal.set(Calendar.DATE, 7);
			else if (day < 14)
				cal.set(Calendar.DATE, 14);
			else if (day < 21)
				cal.set(Calendar.DATE, 21);
			else if (day < 28)
				cal.set(Calendar.DATE, 28);
			else
			{
				if (month == Calendar.DECEMBER)
				{
					cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
					month = Calendar.JANUARY;
				} else
					month++;
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DATE, 1);
			}
		}

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	public static Calendar truncateToQuarter(Date date, Calendar cal)
	{
		cal.setTime(date);

		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);

		// January 1, April 1, July 1 and October 1 stay where they are. February 15 moves to April
		// 1, and November 2 moves to January 1 of the next year.
		if (day != 1 || (month != Calendar.JANUARY && month != Calendar.APRIL && month != Calendar.JULY && month != Calendar.OCTOBER))
		{
			if (month < Calendar.APRIL)
			{
				cal.set(Calendar.MONTH, Calendar.APRIL);
				cal.set(Calendar.DATE, 1);
			} else if (month < Calendar.JULY)
			{
				cal.set(Calendar.MONTH, Calendar.JULY);
				cal.set(Calendar.DATE, 1);
			} else if (month < Calendar.OCTOBER)
			{
				cal.set(Calendar.MONTH, Calendar.OCTOBER);
				cal.set(Calendar.DATE, 1);
			} else
			{
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
				cal.set(Calendar.MONTH, Calendar.JANUARY);
				cal.set(Calendar.DATE, 1);
			}
		}

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	public static class HourRounding extends TimeRounding
	{
		public HourRounding(int minutes, int hours, int days, int months)
		{
			super(minutes, hours, days, months);
		}

		@Override
		public Calendar round(Date date, Calendar cal)
		{
			return roundToHourMultiple(date, cal, getHours());
		}
	}
}
