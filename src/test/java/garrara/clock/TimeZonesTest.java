/*
 * Checks the static map tables and the daylight saving test directly, without the emulator.
 * setClock mimics setLocalTime's standard offset by building a local standard time in GMT, storing
 * its difference from the device clock and applying it. Each assertion then asks about a city at
 * that user-set moment.
 */
package garrara.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class TimeZonesTest {
	private static int city(String name) {
		return Arrays.asList(TimeZones.cityNames).indexOf(name);
	}

	@Test
	public void citiesStandOnTheMapOneDegreeAPixel() {
		// Cloned so that sorting leaves the shared table alone. The sorted copy must equal 0 to
		// n-1, so each city appears exactly once.
		int[] order = TimeZones.cityOrder.clone();
		Arrays.sort(order);
		for (int k = 0; k < order.length; k++) {
			assertEquals(k, order[k]);
			assertTrue(k == 0 || TimeZones.cityX[k - 1] <= TimeZones.cityX[k]);
		}
		// Tokyo: 139.69 E, 35.69 N
		int tokyo = city("Tokyo");
		int k = 0;
		while (TimeZones.cityOrder[k] != tokyo) {
			k++;
		}
		assertEquals(319, TimeZones.cityX[k]);
		assertEquals(54, TimeZones.cityY[tokyo]);
		assertEquals(19800000, TimeZones.utcOffsetMillis(city("Bombay")));
	}

	/** Sets the clock the user set to this local standard time in the local city. */
	private static void setClock(Preferences preferences, String localCity, int month, int day, int hour, int minute) {
		Calendar clock = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		clock.clear();
		clock.set(2027, month, day, hour, minute);
		preferences.localCity = city(localCity);
		// The device time plus this offset reads, in GMT, as the given local standard time, which
		// is what isDaylightSaving expects.
		preferences.timeOffset = clock.getTime().getTime() - System.currentTimeMillis();
		TimeZones.applyPreferences(preferences);
	}

	@Test
	public void daylightSavingIsJudgedByTheClockTheUserSet() {
		// A null app works here, because the constructor only stores it.
		Preferences preferences = new Preferences(null);
		setClock(preferences, "London", Calendar.JULY, 1, 12, 0);
		assertTrue(TimeZones.isDaylightSaving(city("London")));
		assertFalse(TimeZones.isDaylightSaving(city("Sydney")));
		assertFalse(TimeZones.isDaylightSaving(city("Tokyo")));

		setClock(preferences, "London", Calendar.JANUARY, 15, 12, 0);
		assertFalse(TimeZones.isDaylightSaving(city("London")));
		assertTrue(TimeZones.isDaylightSaving(city("Sydney")));

		// London's summer time starts at 1:00 UTC on 28 March 2027: 9:30 in Tokyo is before, 9:30 in London after
		setClock(preferences, "Tokyo", Calendar.MARCH, 28, 9, 30);
		assertFalse(TimeZones.isDaylightSaving(city("London")));
		setClock(preferences, "London", Calendar.MARCH, 28, 9, 30);
		assertTrue(TimeZones.isDaylightSaving(city("London")));
	}
}
