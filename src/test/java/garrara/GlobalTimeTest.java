/*
 * End-to-end tests that drive the app through the helper phone, as a user would: first-run setup,
 * restarts, cursor moves, city lists, time setting, the info alerts and the error screen. Each
 * test starts either fresh, with no stored settings, or from setUp, which completes the setup at a
 * set time and city. shown paints the clock and reads the text for the city under the crosshair
 * and then the local time. One test swaps the shared static settings and restores them in finally.
 */
package garrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import garrara.clock.AppSettings;
import garrara.clock.AppState;
import garrara.clock.ClockCanvas;
import garrara.clock.FindCityScreen;
import garrara.clock.SetTimeScreen;
import garrara.clock.StatusCanvas;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class GlobalTimeTest {
	@Test
	public void firstStartWelcomesThenAsksForTheTime() throws Exception {
		Phone phone = Phone.fresh();
		phone.waitFor(StatusCanvas.class);
		assertEquals("Setup", phone.waitFor(Alert.class).getTitle());
		phone.press("OK");
		phone.waitFor(SetTimeScreen.class);
		// Only Save shows, because load removes Cancel on the first run.
		assertEquals(Arrays.asList("Save"), phone.commands());
	}

	@Test
	public void setupShowsTheTimeEnteredInTheLocalCity() throws Exception {
		Phone phone = Phone.fresh();
		phone.waitFor(Alert.class);
		phone.press("OK");
		phone.enterTime(2027, Calendar.JANUARY, 15, 14, 5);
		phone.press("Save");
		phone.waitFor(List.class);
		// LocalCityScreen.load removes Back while the first run is still under way.
		assertFalse(phone.commands().contains("Back"));
		phone.choose("Sydney");
		// January is summer in Sydney
		assertEquals("14:05* Sydney / 14:05* Sydney", phone.shown());
		assertTrue(phone.waitFor(ClockCanvas.class).running);
	}

	@Test
	public void laterStartsShowTheClockWhereExitLeftTheCursor() throws Exception {
		Phone phone = Phone.setUp(14, 5, "London");
		Canvas clock = phone.waitFor(ClockCanvas.class);
		phone.tap(clock.getWidth() / 2 + 8, 20);
		// Painting first lets the tap take effect before the cursor fields are read.
		phone.shown();
		Object x = Phone.field(clock, "cursorMapX"), y = Phone.field(clock, "cursorMapY");
		phone.press("Exit");

		// Starting without wiping the record store keeps the saved settings, so the setup is
		// skipped and the clock opens directly.
		phone = Phone.start();
		phone.waitFor(StatusCanvas.class);
		clock = phone.waitFor(ClockCanvas.class);
		assertEquals("14:05 London", phone.shown().split(" / ")[1]);
		assertEquals(x, Phone.field(clock, "cursorMapX"));
		assertEquals(y, Phone.field(clock, "cursorMapY"));
	}

	@Test
	public void keysAndTapsMoveTheCrosshairAcrossTheDateLine() throws Exception {
		Phone phone = Phone.setUp(14, 5, "Honolulu");
		Canvas clock = phone.waitFor(ClockCanvas.class);
		assertEquals("14:05 Honolulu / 14:05 Honolulu", phone.shown());

		// A held key repeats
		phone.display.keyPressed(clock.getKeyCode(Canvas.RIGHT));
		Thread.sleep(300);
		phone.display.keyReleased(clock.getKeyCode(Canvas.RIGHT));
		phone.shown();
		// Honolulu's map x is 22, so a value above 23 means the cursor moved east.
		assertTrue(((Integer) Phone.field(clock, "cursorMapX")).intValue() > 23);

		// A tap at the west edge scrolls the map over the date line to Taipei, a day later
		phone.tap(0, 68);
		// Taipei is 18 hours ahead of Honolulu, so 14:05 becomes 8:05.
		assertEquals("8:05 Taipei", phone.shown().split(" / ")[0]);
	}

	@Test
	public void findCityCentresTheClockOnTheCity() throws Exception {
		Phone phone = Phone.setUp(14, 5, "London");
		ClockCanvas clock = phone.waitFor(ClockCanvas.class);
		phone.press("Find city");
		// One entry per city in cityNames.
		assertEquals(90, phone.waitFor(FindCityScreen.class).size());
		assertFalse(clock.running);
		phone.choose("Tokyo");
		// In January Tokyo is nine hours ahead of London, so 14:05 becomes 23:05.
		assertEquals("23:05 Tokyo / 14:05 London", phone.shown());

		phone.press("Find city");
		phone.waitFor(FindCityScreen.class);
		phone.press("Back");
		phone.waitFor(ClockCanvas.class);
		assertTrue(clock.running);
	}

	@Test
	public void setLocalCityKeepsTheTimeShown() throws Exception {
		Phone phone = Phone.setUp(14, 5, "London");
		phone.press("Set local city");
		phone.choose("Sydney");
		// setLocalTime keeps the time shown, so 14:05 stays 14:05 after the move to Sydney.
		assertEquals("14:05* Sydney / 14:05* Sydney", phone.shown());
		phone.press("Find city");
		phone.choose("London");
		// Sydney in daylight saving is 11 hours ahead of London, so 14:05 there is 3:05 in London.
		assertEquals("3:05 London / 14:05* Sydney", phone.shown());
	}

	@Test
	public void setLocalTimeSavesOrCancels() throws Exception {
		Phone phone = Phone.setUp(14, 5, "London");
		phone.press("Set local time");
		SetTimeScreen form = phone.waitFor(SetTimeScreen.class);
		// Option 14 is hour 14, taken from the local time set.
		assertEquals(14, ((ChoiceGroup) form.get(1)).getSelectedIndex());
		phone.enterTime(2027, Calendar.JULY, 1, 9, 5);
		phone.press("Save");
		assertEquals("9:05* London / 9:05* London", phone.shown());

		phone.press("Set local time");
		phone.enterTime(2027, Calendar.JULY, 1, 20, 0);
		phone.press("Cancel");
		// Cancel leaves the offset as it was, so the time saved earlier remains.
		assertEquals("9:05* London / 9:05* London", phone.shown());
	}

	@Test
	public void aboutAndHelp() throws Exception {
		Phone phone = Phone.setUp(14, 5, "London");
		phone.press("About");
		assertTrue(phone.waitFor(Alert.class).getString().startsWith("Version 1.2.0"));
		phone.press("OK");
		phone.waitFor(ClockCanvas.class);
		phone.press("Help");
		assertEquals("#!GlobalTime Help", phone.waitFor(Alert.class).getTitle());
	}

	@Test
	public void aMissingMapShowsTheErrorScreen() throws Exception {
		AppSettings settings = AppState.settings;
		// Loading a missing resource makes the map load fail during startup.
		AppState.settings = new AppSettings() {
			public void loadWorldMap() throws IOException {
				worldMap = Image.createImage("/missing.png");
			}
		};
		try {
			Phone phone = Phone.fresh();
			assertEquals("Error", phone.waitFor(Alert.class).getTitle());
			phone.press("OK");
			assertTrue(phone.waitFor(StatusCanvas.class).errorMode);
			phone.press("Exit");
			assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GlobalTime);
		} finally {
			// AppState.settings is static, so it is restored to keep later tests unaffected.
			AppState.settings = settings;
		}
	}
}
