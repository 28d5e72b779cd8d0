/*
 * Converts between Date values and text in a fixed set of formats, supplies time-unit constants,
 * and labels the time bucket a date falls into. The shared static SimpleDateFormat objects are
 * used through dateToString and stringToDate, which lock on the format object because one instance
 * is reused by every caller. dateIntervalToDateString picks a year, month, day, hour, minute or
 * second branch from the size of the interval, rounds the date down to the start of its bucket and
 * prints the start and, for wider buckets, the end. The duration formatters split a difference
 * into days down to nanoseconds and name the unit after the largest nonzero part.
 */
package norvinia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

// Days starts at 1, months starts at 1

public class DateUtil {

    /**
     * Every format here is built by createSimpleDateFormatNotLenient, so it is strict: a string such
     * as 2023-02-30 fails to parse instead of rolling over into March.
     */
    public static final SimpleDateFormat DATE_FORMAT = createSimpleDateFormatNotLenient("yyyy-MM-dd");
    /**
     * Derived from DATE_FORMAT's pattern text, giving \d{4}-\d{1,2}-\d{1,2}; it has no anchors, so
     * Matcher.matches() checks a whole string and find() a substring. It must stay below
     * DATE_FORMAT, because static fields are initialized in the order they are declared.
     */
    public static final Pattern DATE_FORMAT_PATTERN = calculatePattern(DATE_FORMAT);
    public static final SimpleDateFormat DATE_FORMAT_DANISH = createSimpleDateFormatNotLenient("dd-MM-yyyy");
    public static final SimpleDateFormat DATE_FORMAT_WITHOUT_YEAR = createSimpleDateFormatNotLenient("dd-MM");
    public static final SimpleDateFormat DATE_FORMAT_YEAR_ONLY = createSimpleDateFormatNotLenient("yyyy");
    public static final SimpleDateFormat TIME_FORMAT = createSimpleDateFormatNotLenient("HH:mm:ss");
    public static final SimpleDateFormat DATE_AND_TIME_FORMAT = createSimpleDateFormatNotLenient("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat DATE_AND_TIME_WITH_MILLISECONDS_FORMAT = createSimpleDateFormatNotLenient("yyyy-MM-dd HH:mm:ss SSS");
    /**
     * Four or more E letters give the full weekday name, spelled in the default locale.
     */
    public static final SimpleDateFormat WEEKDAY_FORMAT = createSimpleDateFormatNotLenient("EEEEEEEE");
    /**
     * Week-of-year number; which week counts as week 1 follows the default locale's calendar
     * rules.
     */
    public static final SimpleDateFormat WEEK_NUMBER_FORMAT = createSimpleDateFormatNotLenient("w");
    
    public static final long MILLISECOND_IN_NANOSECONDS = 1000L * 1000;
    public static final int SECOND_IN_MILLISECONDS = 1000;
    /**
     * Values that overflow int are longs, and each product starts with a long operand so it is
     * computed in long: DAY_IN_NANOSECONDS is 86,400 times 10^9.
     */
    public static final long SECOND_IN_NANOSECONDS = 1000L * 1000 * 1000;
    public static final int MINUTE_IN_SECONDS = 60;
    public static final int MINUTE_IN_MILLISECONDS = MINUTE_IN_SECONDS * SECOND_IN_MILLISECONDS;
    public static final long MINUTE_IN_NANOSECONDS = MINUTE_IN_SECONDS * SECOND_IN_NANOSECONDS;
    public static final int HOUR_IN_MINUTES = 60;
    public static final int HOUR_IN_SECONDS = HOUR_IN_MINUTES * MINUTE_IN_SECONDS;
    public static final long HOUR_IN_MILLISECONDS = HOUR_IN_SECONDS * 1000L;
    public static final long HOUR_IN_NANOSECONDS = HOUR_IN_SECONDS * SECOND_IN_NANOSECONDS;
    public static final int DAY_IN_HOURS = 24;
    public static final int DAY_IN_SECONDS = DAY_IN_HOURS * HOUR_IN_SECONDS;
    public static final long DAY_IN_MILLISECONDS = DAY_IN_SECONDS * 1000L;
    public static final long DAY_IN_NANOSECONDS = DAY_IN_SECONDS * SECOND_IN_NANOSECONDS;
    /**
     * A year here is a flat 365 days, so YEAR_IN_MILLISECONDS is 31,536,000,000 and leap days are
     * not counted; dateIntervalToDateString uses it only as a unit for counting whole years.
     */
    public static final int YEAR_IN_DAYS = 365;
    public static final int YEAR_IN_MONTHS = 12;
    public static final long YEAR_IN_SECONDS = YEAR_IN_DAYS * 24L * HOUR_IN_SECONDS;
    public static final long YEAR_IN_MILLISECONDS = YEAR_IN_SECONDS * 1000L;
    public static final long YEAR_IN_NANOSECONDS = YEAR_IN_SECONDS * SECOND_IN_NANOSECONDS;
    
    /**
     * Negative interval values passed to dateIntervalToDateString mean a number of months: -1 is
     * one month, -3 a quarter. This constant is the upper bound of that range.
     */
    public static final long MONTHS_INTERVAL = -1;
    
    /**
     * Returns Calendar's DAY_OF_WEEK, where Sunday is 1 and Saturday 7, taken in the default time
     * zone.
     */
    public static int calculateWeekday(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static int calculateWeekNumber(Date date) {
        // Formats through the shared week format and parses the digits back, so the lock in
        // dateToString covers the shared instance.
        return Integer.parseInt(dateToString(WEEK_NUMBER_FORMAT, date));
    }
    
    public static int calculateYear(Date date) {
        // Same route as calculateWeekNumber; the year is the one in the default time zone.
        return Integer.parseInt(dateToString(DATE_FORMAT_YEAR_ONLY, date));
    }
    
    public static String dateToDanishString(Date date) {
        return dateToString(DATE_FORMAT_DANISH, date);
    }
    
    public static String dateToDateSortableString(Date date) {
        return dateToString(DATE_FORMAT, date);
    }
    
    public static String dateToStringWithoutYear(Date date) {
        return dateToString(DATE_FORMAT_WITHOUT_YEAR, date);
    }
    
    public static String dateToDateAndTimeString(Date date) {
        return dateToString(DATE_AND_TIME_FORMAT, date);
    }
    
    public static String dateToTimeString(Date date) {
        return dateToString(TIME_FORMAT, date);
    }
    
    public static String dateToWeekdayWithDateString(Date date, String dayLabel) {
        // A new format is built on each call, so no lock is needed; dayLabel is quoted as literal
        // text between the weekday name and the dd-MM-yyyy date.
        SimpleDateFormat format = new SimpleDateFormat("EEEEEEEE'" + dayLabel + "'dd-MM-yyyy");
        return format.format(date);
    }
    
    public static String dateToWeekdayString(Date date) {
        return dateToString(WEEKDAY_FORMAT, date);
    }
    
    public static String dateToString(SimpleDateFormat dateFormat, Date date) {
        // SimpleDateFormat keeps mutable state while formatting, so every use of a shared instance
        // goes through this lock; calling format on the public fields directly is outside it.
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }
    
    public static boolean isStringADate(SimpleDateFormat dateFormat, String string) {
        try {
            // shouldThrow is false, so a string that does not parse yields null and therefore
            // false; a parse failure never reaches the catch.
            return stringToDate(dateFormat, string, false) != null;
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
    
    public static Date stringToDate(SimpleDateFormat dateFormat, String string) {
        try {
            // With shouldThrow true a parse failure surfaces as a RuntimeException wrapping the
            // ParseException.
            return stringToDate(dateFormat, string, true);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static Date stringToDate(SimpleDateFormat dateFormat, String string, boolean shouldThrow) throws ParseException {
        // Parsing holds the same lock as dateToString. With shouldThrow false a ParseException
        // turns into a null result; with true it reaches the caller.
        synchronized (dateFormat) {
            try {
                return dateFormat.parse(string);
            } catch (ParseException e) {
                if (shouldThrow) {
                    throw e;
                }
                return null;
            }
        }
    }
    
    public static SimpleDateFormat createSimpleDateFormatNotLenient(String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        // Leniency is switched off here, so parsing rejects out-of-range fields such as month 13
        // instead of carrying them over.
        dateFormat.setLenient(false);
        return dateFormat;
    }

    private static Pattern calculatePattern(SimpleDateFormat dateFormat) {
        // Only yyyy, MM and dd are replaced; other pattern letters and separators stay as written,
        // and a hyphen needs no escaping in a regex outside a character class.
        String pattern = dateFormat.toPattern();
        pattern = pattern.replace("yyyy", "\\d{4}");
        pattern = pattern.replace("MM", "\\d{1,2}");
        pattern = pattern.replace("dd", "\\d{1,2}");
        return Pattern.compile(pattern);
    }
    
    /**
     * Labels the bucket of length interval that contains date. A whole number of years of at least
     * one year gives a year or a year range, and negative values count months. One day up to a
     * year gives whole-day blocks, and smaller values must be whole hours, minutes or seconds that
     * divide the next larger unit evenly. In the year and day branches sort selects yyyy-MM-dd
     * over dd-MM-yyyy; the hour, minute and second branches use it for the date part; the month
     * branch always prints yyyy-MM. Any other value throws RuntimeException.
     */
    public static String dateIntervalToDateString(Date date, boolean sort, long interval) {
        if (interval >= YEAR_IN_MILLISECONDS) {
            if (interval % YEAR_IN_MILLISECONDS != 0) {
                throw new RuntimeException("interval % YEAR_IN_MILLISECONDS != 0");
            }
            long time = date.getTime();
            long year = calculateYear(new Date(time));
            long numOfYears = interval / YEAR_IN_MILLISECONDS;
            // Years are aligned to multiples of numOfYears counted from year 0: 2023 with a 5-year
            // interval gives startYear 2020 and endYear 2024, printed as 2020-01-01  -  2024-12-31
            // when sort is true. A one-year interval prints only the year number.
            long startYear = year / numOfYears * numOfYears;
            String s;
            if (numOfYears > 1) {
                if (sort) {
                    s = startYear + "-01-01";
                } else {
                    s = "01-01-" + startYear;
                }
                s += "  -  ";
                long endYear = startYear + numOfYears - 1;
                if (sort) {
                    s += endYear + "-12-31";
                } else {
                    s += "31-12-" + endYear;
                }
            } else {
                s = "" + startYear;
            }
            return s;
        } else if (interval <= MONTHS_INTERVAL && interval % YEAR_IN_MONTHS == 0) {
            // A month count divisible by 12 is labelled as whole years in milliseconds: -24
            // becomes 2 times YEAR_IN_MILLISECONDS.
            return dateIntervalToDateString(date, sort, YEAR_IN_MILLISECONDS * (-interval / YEAR_IN_MONTHS));
        }
            
        if (interval <= MONTHS_INTERVAL) {
            long numOfMonths = -interval;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            // Day 1 is set before the calendar moves by months, so the add cannot clamp a day such
            // as the 31st into a shorter month, and the start is already the first of the month.
            calendar.set(Calendar.DATE, 1);
            // Months are counted from year 0, so buckets line up across year boundaries.
            int nbrOfMonths = year * YEAR_IN_MONTHS + month;
            // Month is 1-based, so round down on the 0-based month count
            int startMonth = (nbrOfMonths - 1) / (int) numOfMonths * (int) numOfMonths + 1;
            // Example for 3 months and 2023-05-10: nbrOfMonths is 24281 and startMonth 24280, so
            // the calendar moves back one month to 2023-04-01 and the label begins 2023-04.
            if (startMonth != nbrOfMonths) {
                startMonth -= nbrOfMonths;
                calendar.add(Calendar.MONTH, startMonth);
            }
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            String s = StringUtil.longToStringWithFixLengthWith0(year, 4) + "-" + StringUtil.longToStringWithFixLengthWith0(month, 2);
            if (numOfMonths > 1) {
                s += "-01";

                // Last day of the final month in the interval
                calendar.set(Calendar.MONTH, month + ((int) numOfMonths) - 1);
                calendar.set(Calendar.DATE, 1);
                // Stepping back one day from the first of the month after the interval gives the
                // final day whatever its length: April plus 3 months reaches July 1, so the end
                // shows 2023-06-30. A MONTH value past 11 carries into the next year.
                calendar.add(Calendar.DATE, -1);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                int lastDate = calendar.get(Calendar.DATE);
                s += " - " + StringUtil.longToStringWithFixLengthWith0(year, 4);
                s += "-" + StringUtil.longToStringWithFixLengthWith0(month, 2);
                s += "-" + StringUtil.longToStringWithFixLengthWith0(lastDate, 2);
            }
            return s;
        } else if (interval >= DAY_IN_MILLISECONDS && interval < YEAR_IN_MILLISECONDS) {
            if (interval % DAY_IN_MILLISECONDS != 0) {
                throw new RuntimeException("interval % DAY_IN_MILLISECONDS != 0");
            }

            long time = date.getTime();
            // Blocks are aligned to multiples of interval in milliseconds counted from 1970-01-01
            // 00:00 UTC, while the printed dates use the default time zone.
            long startTime = time / interval * interval;
            String s;
            if (sort) {
                s = dateToDateSortableString(new Date(startTime));
            } else {
                s = dateToDanishString(new Date(startTime));
            }
            long numOfDays = interval / DAY_IN_MILLISECONDS;
            if (numOfDays > 1) {
                // The end date is the last day of the block: a 7-day block ends 6 days after
                // startTime and is printed with 23:59.
                long endTime = startTime + (interval - DAY_IN_MILLISECONDS);
                s += " 00:00 - ";
                if (sort) {
                    s += dateToDateSortableString(new Date(endTime));
                } else {
                    s += dateToDanishString(new Date(endTime));
                }
                s += " 23:59";
            }
            return s;
        } else {
            String s;
            if (sort) {
                s = dateToDateSortableString(date);
            } else {
                s = dateToDanishString(date);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            if (interval >= HOUR_IN_MILLISECONDS && interval < DAY_IN_MILLISECONDS) {
                if (interval % HOUR_IN_MILLISECONDS != 0) {
                    throw new RuntimeException("interval % HOUR_IN_MILLISECONDS != 0");
                }
                long hour = calendar.get(Calendar.HOUR_OF_DAY);
                long divide;
                long dHour;
                dHour = interval / HOUR_IN_MILLISECONDS;
                // The interval must divide the 24-hour day evenly, so a bucket never crosses
                // midnight; a 5-hour interval throws here.
                divide = DAY_IN_HOURS % dHour;
                if (divide != 0) {
                    throw new RuntimeException("DAY_IN_HOURS % interval != 0  " + divide + "   " + dHour);
                }
                // Example: a 6-hour interval at 14:20 gives dHour 6, a start hour of 12 and an end
                // hour of (12/6+1)*6-1 = 17, printed as 12:00 - 17:59.
                hour = hour / dHour * dHour;
                s += " " + StringUtil.longToStringWithFixLengthWith0(hour, 2) + ":00";
                if (dHour > 1) {
                    s += " - ";

                    hour = (hour / dHour + 1) * dHour - 1;

                    s += StringUtil.longToStringWithFixLengthWith0(hour, 2) + ":59";
                }
            } else if (interval >= MINUTE_IN_MILLISECONDS && interval < HOUR_IN_MILLISECONDS) {
                long hour = calendar.get(Calendar.HOUR_OF_DAY);
                String sHour = StringUtil.longToStringWithFixLengthWith0(hour, 2);

                long minute = calendar.get(Calendar.MINUTE);
                if (interval % MINUTE_IN_MILLISECONDS != 0) {
                    throw new RuntimeException("interval % MINUTE_IN_MILLISECONDS != 0");
                }
                long dMinute = interval / MINUTE_IN_MILLISECONDS;
                long divide = HOUR_IN_MINUTES % dMinute;
                if (divide != 0) {
                    throw new RuntimeException("HOUR_IN_MINUTES % interval != 0  " + divide + "   " + dMinute);
                }
                // Minutes round down the same way: 15 minutes at 10:47 gives 10:45 - 10:59. The
                // end stays in the same hour because dMinute divides 60.
                minute = minute / dMinute * dMinute;
                s += " " + sHour + ":" + StringUtil.longToStringWithFixLengthWith0(minute, 2);
                if (dMinute > 1) {
                    s += " - " + sHour + ":";

                    minute = (minute / dMinute + 1) * dMinute - 1;

                    s += StringUtil.longToStringWithFixLengthWith0(minute, 2);
                }
            } else if (interval >= SECOND_IN_MILLISECONDS && interval < MINUTE_IN_MILLISECONDS) {
                long hour = calendar.get(Calendar.HOUR_OF_DAY);
                String sHour = StringUtil.longToStringWithFixLengthWith0(hour, 2);

                long minute = calendar.get(Calendar.MINUTE);
                String sMinute = StringUtil.longToStringWithFixLengthWith0(minute, 2);
                
                long second = calendar.get(Calendar.SECOND);
                if (interval % SECOND_IN_MILLISECONDS != 0) {
                    throw new RuntimeException("interval % SECOND_IN_MILLISECONDS != 0" + "   " + interval % SECOND_IN_MILLISECONDS);
                }
                long dSecond = interval / SECOND_IN_MILLISECONDS;
                long divide = MINUTE_IN_SECONDS % dSecond;
                if (divide != 0) {
                    throw new RuntimeException("MINUTE_IN_SECONDS % interval != 0   " + divide + "   " + dSecond);
                }
                // Seconds follow the same rule: 20 seconds at 10:47:33 gives 10:47:20 - 10:47:39.
                second = second / dSecond * dSecond;
                s += " " + sHour + ":" + sMinute + ":" + StringUtil.longToStringWithFixLengthWith0(second, 2);
                if (dSecond > 1) {
                    s += " - " + sHour + ":" + sMinute + ":";

                    second = (second / dSecond + 1) * dSecond - 1;

                    s += StringUtil.longToStringWithFixLengthWith0(second, 2);
                }
            } else {
                // Reached, for example, by an interval from 0 to 999 ms, which falls in none of
                // the branches.
                throw new RuntimeException("Internal error: " + interval);
            }
            return s;
        }
    }

    /**
     * The sign is taken first and the magnitude formatted, then a leading minus is added back. A
     * fraction is shown only when the leading part is a single digit: 1,234,567,890 ns gives 1,234
     * second, while exactly 25 s gives 25 seconds.
     */
    public static String nanoTimeDiffToString(long nanoTimeDiff, boolean showUnit) {
        int signum = MathUtil.signum(nanoTimeDiff);
        nanoTimeDiff = Math.abs(nanoTimeDiff);

        long microSeconds = nanoTimeDiff / 1000;
        long milliSeconds = microSeconds / 1000;
        long seconds = milliSeconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        nanoTimeDiff = nanoTimeDiff % 1000;
        microSeconds = microSeconds % 1000;
        milliSeconds = milliSeconds % 1000;
        seconds = seconds % 60;
        minutes = minutes % 60;
        hours = hours % 24;
        
        String times = "";
        String units = null;

        if (days > 0) {
            times += days + " ";
            units = "day" + (days != 1 ? "s" : "");
        }
        // Once a larger part is printed, every smaller part down to seconds follows zero-padded,
        // so 90 minutes prints 1:30:00 hour, and one day two hours prints 1 02:00:00 day.
        if (hours > 0 || times.length() > 0) {
            if (times.length() > 0) {
                times += StringUtil.longToStringWithFixLengthWith0(hours, 2) + ":";
            } else {
                times += hours + ":";
            }
            if (units == null) {
                units = "hour" +(hours != 1 ? "s" : "");
            }
        }
        if (minutes > 0 || times.length() > 0) {
            if (times.length() > 0) {
                times += StringUtil.longToStringWithFixLengthWith0(minutes, 2) + ":";
            } else {
                times += minutes + ":";
            }
            if (units == null) {
                units = "minute" + (minutes != 1 ? "s" : "");
            }
        }
        if (seconds > 0 || times.length() > 0) {
            if (times.length() > 0) {
                times += StringUtil.longToStringWithFixLengthWith0(seconds, 2);
            } else {
                times += seconds;
                if (seconds <= 9 && milliSeconds > 0) {
                    times += "," + StringUtil.longToStringWithFixLengthWith0(milliSeconds, 3);
                }
            }
            if (units == null) {
                units = "second" + (seconds != 1 ? "s" : "");
            }
        } 
        // Values under a second fall through to ms, µs or ns, whichever is the first nonzero part:
        // 5,300 ns gives 5,300 µs.
        if (milliSeconds > 0 && times.length() == 0) {
            times = "" + milliSeconds;
            if (milliSeconds <= 9 && microSeconds > 0) {
                times += "," + StringUtil.longToStringWithFixLengthWith0(microSeconds, 3);
            }
            units = "ms";
        }
        if (microSeconds > 0 && times.length() == 0) {
            times = "" + microSeconds;
            if (microSeconds <= 9 && nanoTimeDiff > 0) {
                times += "," + StringUtil.longToStringWithFixLengthWith0(nanoTimeDiff, 3);
            }
            units = "\u00B5s";// Micro symbol + s
        }
        // A zero difference ends here and prints 0 ns.
        if (times.length() == 0) {
            times = "" + nanoTimeDiff;
            units = "ns";
        }
        if (showUnit) {
            times += " " + units;
        }
        if (signum < 0) {
            times = "-" + times;
        }
        return times;
    }

    public static String millisecondsDiffToString(long timeDiff, boolean showUnit) {
        return timeDiffToString(timeDiff, true, showUnit);
    }

    public static String secondsDiffToString(long timeDiff, boolean showUnit) {
        return timeDiffToString(timeDiff, false, showUnit);
    }

    /**
     * Same layout as nanoTimeDiffToString down to seconds, but seconds are always printed and, for
     * millisecond input, always followed by a comma and three millisecond digits: 3,723,456 ms
     * gives 1:02:03,456 hour, and 0 gives 0,000 seconds.
     */
    private static String timeDiffToString(long timeDiff, boolean millisecondsUsed, boolean showUnit) {
        long milliSeconds;
        long seconds;
        if (millisecondsUsed) {
            milliSeconds = timeDiff;
            seconds = milliSeconds / 1000;
        } else {
            // For second input this value is never printed, because both uses of milliSeconds
            // below are guarded by millisecondsUsed.
            milliSeconds = -1;
            seconds = timeDiff;
        }
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        milliSeconds = milliSeconds % 1000;
        seconds = seconds % 60;
        minutes = minutes % 60;
        hours = hours % 24;
        
        String times = "";
        String units = null;

        if (days > 0) {
            times += days + " ";
            units = "day" + (days != 1 ? "s" : "");
        }
        if (hours > 0 || times.length() > 0) {
            if (times.length() > 0) {
                times += StringUtil.longToStringWithFixLengthWith0(hours, 2) + ":";
            } else {
                times += hours + ":";
            }
            if (units == null) {
                units = "hour" +(hours != 1 ? "s" : "");
            }
        }
        if (minutes > 0 || times.length() > 0) {
            if (times.length() > 0) {
                times += StringUtil.longToStringWithFixLengthWith0(minutes, 2) + ":";
            } else {
                times += minutes + ":";
            }
            if (units == null) {
                units = "minute" + (minutes != 1 ? "s" : "");
            }
        }
        if (times.length() > 0) {
            times += StringUtil.longToStringWithFixLengthWith0(seconds, 2);
        } else {
            times += seconds;
        }
        if (millisecondsUsed) {
            times += ",";
        }
        if (units == null) {
            units = "second" + (seconds != 1 ? "s" : "");
        }
        if (millisecondsUsed) {
            times += StringUtil.longToStringWithFixLengthWith0(milliSeconds, 3);
        }
        if (showUnit) {
            times += " " + units;
        }
        return times;
    }

    /**
     * Writes fromDate's year, month and day into toDate in place, keeping toDate's time of day;
     * both dates are read in the default time zone.
     */
    public static void copyDate(Date fromDate, Date toDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fromDate);
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        calendar.setTime(toDate);
        calendar.set(Calendar.DAY_OF_MONTH, date);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.YEAR, year);
        toDate.setTime(calendar.getTimeInMillis());
    }
    
    /**
     * Returns a new Date at midnight of the same day in the default time zone; the argument itself
     * is not changed.
     */
    public static Date clearTime(Date date) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        clearTime(cal);
        return cal.getTime();
    }
    
    /**
     * Mutates cal in place; the date fields are left as they are.
     */
    public static void clearTime(GregorianCalendar cal) {
        cal.set (Calendar.HOUR_OF_DAY, 0);
        cal.set (Calendar.MINUTE, 0);
        cal.set (Calendar.SECOND, 0);
        cal.set (Calendar.MILLISECOND, 0);
    }

    public static Date newDate(int year, int month, int date) {
        // month is 1-based like the rest of this class and is converted to Calendar's 0-based
        // month; the time is midnight in the default time zone.
        GregorianCalendar cal = new GregorianCalendar(year, month - 1, date);
        return cal.getTime();
    }

    public static boolean beforeOrEquals(Date date, Date dateToBeCompared) {
        // Compares exact millisecond instants, so two Dates on the same day at different times are
        // not equal.
        return date.before(dateToBeCompared) || date.equals(dateToBeCompared);
    }

    public static boolean afterOrEquals(Date date, Date dateToBeCompared) {
        return date.after(dateToBeCompared) || date.equals(dateToBeCompared);
    }

    /**
     * Returns Easter Sunday of a Gregorian year. For 2025: metonicCycle 11, leapCycle 1, weekCycle
     * 2, century 20, lunarCorrection 6, solarCorrection 5, epactOffset 24, weekdayOffset 5,
     * daysToFullMoon 23 and daysToSunday 6. Since 22+23+6 = 51 is past March, the day is 23+6-9 =
     * 20, giving April 20.
     */
    public static Date calculateEaster(int year) {
        // Gauss' Easter algorithm
        int metonicCycle = year % 19;
        int leapCycle = year % 4;
        int weekCycle = year % 7;
        int century = year / 100;
        int lunarCorrection = (13 + 8 * century) / 25;
        int solarCorrection = century / 4;
        int epactOffset = (15 - lunarCorrection + century - solarCorrection) % 30;
        int weekdayOffset = (4 + century - solarCorrection) % 7;
        int daysToFullMoon = (19 * metonicCycle + epactOffset) % 30;
        int daysToSunday = (2 * leapCycle + 4 * weekCycle + 6 * daysToFullMoon + weekdayOffset) % 7;
        if (22 + daysToFullMoon + daysToSunday <= 30) {
            return newDate(year, 3, 22 + daysToFullMoon + daysToSunday);
        }
        int day = daysToFullMoon + daysToSunday - 9;
        // These two cases replace the computed April day with 19 and 18; the second applies only
        // when (11*epactOffset+11) mod 30 is below 19.
        if (daysToFullMoon == 29 && daysToSunday == 6) {
            day = 19;
        }
        if (daysToFullMoon == 28 && daysToSunday == 6 && (11 * epactOffset + 11) % 30 < 19) {
            day = 18;
        }
        return newDate(year, 4, day);
    }
}
