/*
 * Holds each city's time zone and map place, precomputes map pixels sorted by x, and keeps a
 * static copy of the user's clock setting. applyPreferences copies the offset and local city,
 * which isDaylightSaving then uses. That test rebuilds the chosen city's standard wall time from
 * the device time, the offset and the two raw offsets, then asks the platform zone whether
 * daylight saving applies. Every per-city array is indexed by city in cityNames order, except
 * cityX and cityOrder, which are sorted by map x.
 */
package garrara.clock;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The cities' time zones and their places on the world map.
 */
public class TimeZones {
	/**
	 * The array lengths below come from this list, and positions needs two entries per city in the
	 * same order.
	 */
	public static String[] cityNames = AppState.settings.cityNames;
	
	/** Time zone of each city, in the order of cityNames. */
	private static final String[] zoneIds = {
			"Australia/Adelaide",
			"Africa/Algiers",
			"Europe/Amsterdam",
			"America/Anchorage",
			"Europe/Athens",
			"America/New_York",
			"Pacific/Auckland",
			"Asia/Baghdad",
			"Asia/Bahrain",
			"Asia/Bangkok",
			"Asia/Shanghai",
			"Europe/Belgrade",
			"Europe/Berlin",
			"Asia/Kolkata",
			"Europe/Brussels",
			"Europe/Bucharest",
			"Europe/Budapest",
			"America/Argentina/Buenos_Aires",
			"Africa/Cairo",
			"Australia/Sydney",
			"America/Caracas",
			"Africa/Johannesburg",
			"Africa/Casablanca",
			"America/Chicago",
			"America/Chicago",
			"Australia/Darwin",
			"America/Denver",
			"Asia/Dhaka",
			"Asia/Dubai",
			"Europe/Dublin",
			"Europe/London",
			"GMT",
			"America/Havana",
			"Europe/Helsinki",
			"Asia/Hong_Kong",
			"Pacific/Honolulu",
			"America/Chicago",
			"America/Indiana/Indianapolis",
			"Asia/Karachi",
			"Europe/Istanbul",
			"Asia/Jakarta",
			"Asia/Jakarta",
			"Africa/Johannesburg",
			"Asia/Kabul",
			"Europe/Kiev",
			"Asia/Kuala_Lumpur",
			"America/Lima",
			"Europe/Lisbon",
			"Europe/London",
			"America/Los_Angeles",
			"Europe/Madrid",
			"Asia/Manila",
			"Australia/Melbourne",
			"America/Mexico_City",
			"Europe/Moscow",
			"Africa/Nairobi",
			"Asia/Kolkata",
			"America/New_York",
			"Europe/Oslo",
			"Europe/Paris",
			"Australia/Perth",
			"America/Phoenix",
			"Pacific/Port_Moresby",
			"Europe/Prague",
			"Asia/Yangon",
			"Atlantic/Reykjavik",
			"America/Sao_Paulo",
			"Asia/Riyadh",
			"Europe/Rome",
			"America/Denver",
			"America/Los_Angeles",
			"America/Puerto_Rico",
			"America/Los_Angeles",
			"Asia/Seoul",
			"Asia/Singapore",
			"Europe/Stockholm",
			"Europe/Moscow",
			"Australia/Sydney",
			"Asia/Taipei",
			"Europe/Tallinn",
			"Asia/Tehran",
			"Asia/Jerusalem",
			"Asia/Tokyo",
			"America/Toronto",
			"America/Vancouver",
			"Europe/Vienna",
			"Asia/Vladivostok",
			"Europe/Warsaw",
			"America/New_York",
			"Europe/Zurich"
	};
	
	/** Longitude and latitude of each city, in the order of cityNames. */
	private static final double[] positions = {
			138.60, -34.93,
			3.06, 36.75,
			4.90, 52.37,
			-149.90, 61.22,
			23.73, 37.98,
			-84.39, 33.75,
			174.76, -36.85,
			44.36, 33.31,
			50.59, 26.23,
			100.50, 13.76,
			116.41, 39.90,
			20.46, 44.79,
			13.40, 52.52,
			72.88, 19.08,
			4.35, 50.85,
			26.10, 44.43,
			19.04, 47.50,
			-58.38, -34.60,
			31.24, 30.04,
			149.13, -35.28,
			-66.90, 10.48,
			18.42, -33.92,
			-7.59, 33.57,
			-87.63, 41.88,
			-96.80, 32.78,
			130.84, -12.46,
			-104.99, 39.74,
			90.41, 23.81,
			55.27, 25.20,
			-6.26, 53.35,
			-4.25, 55.86,
			0.00, 51.48,
			-82.37, 23.11,
			24.94, 60.17,
			114.17, 22.32,
			-157.86, 21.31,
			-95.37, 29.76,
			-86.16, 39.77,
			73.05, 33.68,
			28.98, 41.01,
			106.85, -6.21,
			110.42, -7.00,
			28.05, -26.20,
			69.21, 34.56,
			30.52, 50.45,
			101.69, 3.14,
			-77.04, -12.05,
			-9.14, 38.72,
			-0.13, 51.51,
			-118.24, 34.05,
			-3.70, 40.42,
			120.98, 14.60,
			144.96, -37.81,
			-99.13, 19.43,
			37.62, 55.76,
			36.82, -1.29,
			77.21, 28.61,
			-74.01, 40.71,
			10.75, 59.91,
			2.35, 48.86,
			115.86, -31.95,
			-112.07, 33.45,
			147.18, -9.44,
			14.44, 50.08,
			96.20, 16.87,
			-21.94, 64.15,
			-43.17, -22.91,
			46.68, 24.71,
			12.50, 41.90,
			-111.89, 40.76,
			-122.42, 37.77,
			-66.11, 18.47,
			-122.33, 47.61,
			126.98, 37.57,
			103.82, 1.35,
			18.07, 59.33,
			30.34, 59.93,
			151.21, -33.87,
			121.57, 25.03,
			24.75, 59.44,
			51.39, 35.69,
			34.78, 32.09,
			139.69, 35.69,
			-79.38, 43.65,
			-123.12, 49.28,
			16.37, 48.21,
			131.89, 43.12,
			21.01, 52.23,
			-77.04, 38.91,
			8.54, 47.38
	};
	
	/** Map x of each city, ascending; cityOrder[k] is the city at cityX[k]. */
	public static int[] cityX = new int[cityNames.length];
	/**
	 * CityListBase scans this for a city index to find that city's slot in cityX.
	 */
	public static int[] cityOrder = new int[cityNames.length];
	
	/** Map y of each city, indexed by city. */
	public static int[] cityY = new int[cityNames.length];
	
	/** The clock the user set. */
	private static long timeOffset;
	/**
	 * Both fields stay at their defaults until applyPreferences is called.
	 */
	private static int localCity;
	
	/**
	 * A GMT calendar reads back the wall-clock fields that were encoded in the millisecond value,
	 * with no device zone shift. It is shared, hence the synchronized test.
	 */
	private static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	
	static {
		// One pixel a degree: x = longitude + 180, y = 90 - latitude
		for (int i = 0; i < cityNames.length; i++) {
			// The cast truncates, so Tokyo at 139.69 gives 319 and Anchorage at -149.90 gives 30.
			int x = (int) (positions[2 * i] + 180);
			int k = i;
			// Insertion sort: larger x values shift one slot right. The strict comparison keeps
			// cities with equal x in list order.
			while ((k > 0) && (cityX[k - 1] > x)) {
				cityX[k] = cityX[k - 1];
				cityOrder[k] = cityOrder[k - 1];
				k--;
			}
			cityX[k] = x;
			cityOrder[k] = i;
			// Tokyo at 35.69 N gives 54, and southern cities land below 90.
			cityY[i] = (int) (90 - positions[2 * i + 1]);
		}
	}
	
	public static void applyPreferences(Preferences preferences) {
		timeOffset = preferences.timeOffset;
		localCity = preferences.localCity;
	}
	
	/**
	 * The raw offset excludes daylight saving, so Bombay's zone gives 19800000 ms, five and a half
	 * hours.
	 */
	public static int utcOffsetMillis(int city) {
		return TimeZone.getTimeZone(zoneIds[city]).getRawOffset();
	}
	
	/**
	 * Whether the city keeps daylight saving at the time the user set.
	 */
	public static synchronized boolean isDaylightSaving(int city) {
		TimeZone zone = TimeZone.getTimeZone(zoneIds[city]);
		// Device time plus offset is the local standard time read as GMT. Subtracting the local
		// raw offset gives UTC, and adding the city's raw offset gives its standard time. For
		// local London at 12:00 in July, Sydney becomes 22:00.
		long standardTime = System.currentTimeMillis() + timeOffset - utcOffsetMillis(localCity) + zone.getRawOffset();
		calendar.setTime(new Date(standardTime));
		// The zone's offset for that date and millisecond of the day differs from its raw offset
		// only in daylight saving. London in July gives one hour against zero, so the result is
		// true.
		return zone.getOffset(1, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
				calendar.get(Calendar.DAY_OF_WEEK), (int) (standardTime % 86400000L)) != zone.getRawOffset();
	}
	
	/**
	 * The hour is not padded and the minute is padded to two digits, so this gives "8:05" and
	 * "14:05".
	 */
	public static void formatTime(StringBuffer text, Calendar time) {
		text.append(time.get(Calendar.HOUR_OF_DAY));
		text.append(':');
		int minute = time.get(Calendar.MINUTE);
		if (minute < 10) {
			text.append('0');
		}
		text.append(minute);
	}
}
