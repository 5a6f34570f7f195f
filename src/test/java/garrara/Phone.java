package garrara;

import garrara.clock.ClockCanvas;
import garrara.clock.SetTimeScreen;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * GlobalTime started in MicroEmulator's headless phone, worked as a user would.
 */
class Phone {
	static final File HOME = new File("target/phone");

	static {
		// The phone keeps its record stores under the user's home
		System.setProperty("user.home", HOME.getAbsolutePath());
	}

	GlobalTime app;
	DisplayAccess display;

	/** Starts GlobalTime on a phone that has never run it. */
	static Phone fresh() {
		// Removing the emulator's folder drops the saved record store, so the app sees a first
		// run.
		delete(new File(HOME, ".microemulator"));
		return start();
	}

	static Phone start() {
		// File-based record stores stay on disk, so a later start() finds what was saved.
		Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "garrara.GlobalTime"});
		Phone phone = new Phone();
		phone.app = (GlobalTime) MIDletBridge.getCurrentMIDlet();
		phone.display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		return phone;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	<T> T waitFor(Class<T> type) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 s, because screens change on the emulator's own
		// thread.
		for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
			Thread.sleep(50);
		}
		if (!type.isInstance(display.getCurrent())) {
			throw new AssertionError(type.getSimpleName() + " expected, " + display.getCurrent() + " shown");
		}
		return type.cast(display.getCurrent());
	}

	/** The labels of the commands on screen. */
	java.util.List<String> commands() {
		java.util.List<String> labels = new ArrayList<String>();
		for (Object command : display.getCurrentUI().getCommandsUI()) {
			labels.add(((CommandUI) command).getCommand().getLabel());
		}
		return labels;
	}

	void press(String label) {
		Displayable screen = display.getCurrent();
		for (Object command : display.getCurrentUI().getCommandsUI()) {
			if (((CommandUI) command).getCommand().getLabel().equals(label)) {
				// Only commands on the current screen can be pressed, as for a user.
				display.commandAction(((CommandUI) command).getCommand(), screen);
				return;
			}
		}
		throw new AssertionError("no " + label + " on " + screen);
	}

	/** Chooses an entry of the list on screen. */
	void choose(String entry) throws InterruptedException {
		List list = waitFor(List.class);
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				// Selected first, because the list's commandAction reads getSelectedIndex.
				list.setSelectedIndex(i, true);
				display.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError(entry + " not listed");
	}

	/** Enters a local time on the Set local time screen. */
	void enterTime(int year, int month, int day, int hour, int minute) throws InterruptedException {
		Form form = waitFor(SetTimeScreen.class);
		Calendar date = Calendar.getInstance();
		// clear() zeroes the time of day, so the hour and minute come only from the choice groups.
		// The indexes 0, 1 and 2 follow SetTimeScreen's append order.
		date.clear();
		date.set(year, month, day);
		((DateField) form.get(0)).setDate(date.getTime());
		((ChoiceGroup) form.get(1)).setSelectedIndex(hour, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(minute, true);
	}

	/** The first-run setup: 15 January 2027 at the given time, in the given city. */
	static Phone setUp(int hour, int minute, String city) throws InterruptedException {
		Phone phone = fresh();
		phone.waitFor(javax.microedition.lcdui.Alert.class);
		phone.press("OK");
		phone.enterTime(2027, Calendar.JANUARY, 15, hour, minute);
		phone.press("Save");
		phone.choose(city);
		phone.waitFor(ClockCanvas.class);
		return phone;
	}

	void tap(int x, int y) throws InterruptedException {
		display.pointerPressed(x, y);
		// Wait until the phone has handled the tap
		CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs after the queued tap, so the latch opens once the tap is handled.
		// After 5 s it stops waiting.
		app.getDisplay().callSerially(handled::countDown);
		handled.await(5, TimeUnit.SECONDS);
	}

	/** What the clock shows: the time at the city under the crosshair, then the local time. */
	String shown() throws Exception {
		ClockCanvas clock = waitFor(ClockCanvas.class);
		// Painting into an off-screen image brings the text fields read below up to date.
		display.paint(Image.createImage(clock.getWidth(), clock.getHeight()).getGraphics());
		return field(clock, "nearestCityText") + " / " + field(clock, "localTimeText");
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		// The fields are private, so reflection reads them.
		field.setAccessible(true);
		return field.get(owner);
	}
}
