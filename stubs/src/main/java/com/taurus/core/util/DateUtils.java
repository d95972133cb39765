// Stand-in for the game-server framework com.taurus.core (not served by any registry): written from its callers.
package com.taurus.core.util;

import java.time.LocalDate;
import java.time.ZoneId;

public class DateUtils {
	/** Unix seconds at the start of today. */
	public static int getBeginDay() {
		return (int) LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
	}

	/** Unix seconds at the start of this month. */
	public static int getBeginMonth() {
		return (int) LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
	}
}
