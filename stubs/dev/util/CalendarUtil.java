// Stand-in for the outside utility library that no registry serves: the members this project calls.
package dev.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtil {

	// calendar days from d0 to d1, local time
	public static int getDaysDifferenceInt(Date d0, Date d1) {
		return (int) Math.round((startOfDay(d1) - startOfDay(d0)) / 86400000.0);
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	private static long startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
