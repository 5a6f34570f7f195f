/*
 * A form for entering the local date, hour and minute, plus the static pair that converts between
 * the clock's shown local time and the stored time offset. On the first run, load fills in the
 * device time and Save hands over to the local city list without saving. Later, refresh fills in
 * the clock's time and adds Cancel. Save then stores the new offset, and both Save and Cancel
 * return to the clock. setLocalTime applies the offset to TimeZones before it tests daylight
 * saving, because that test reads the offset TimeZones holds.
 */
package garrara.clock;

import garrara.GlobalTime;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Sets the local time.
 */
public class SetTimeScreen extends Form implements CommandListener {
	private GlobalTime app;
	private DateField dateField;
	private ChoiceGroup hourField, minuteField;
	private Calendar calendar = Calendar.getInstance();
	private Command saveCommand;
	private Command cancelCommand;
	
	public SetTimeScreen(GlobalTime app) {
		super("Set local time");
		this.app = app;
		dateField = new DateField("Date", DateField.DATE);
		hourField = new ChoiceGroup("Hour", Choice.POPUP);
		minuteField = new ChoiceGroup("Minute", Choice.POPUP);
		// Option i is labelled with the number i, so a selected index is the hour or minute
		// itself: 24 hour options and 60 minute options.
		for (int i = 0; i < 60; i++) {
			// Pads to two digits, so 5 becomes "05".
			String number = (i < 10 ? "0" : "") + i;
			if (i < 24) {
				hourField.append(number, null);
			}
			minuteField.append(number, null);
		}
		append(dateField);
		append(hourField);
		append(minuteField);
		saveCommand = new Command(AppState.settings.saveLabel, Command.OK, 1);
		// Created here but added only by refresh, so the first run shows Save alone.
		cancelCommand = new Command(AppState.settings.cancelLabel, Command.CANCEL, 2);
		addCommand(saveCommand);
		setCommandListener(this);
	}
	
	/**
	 * Fills in the device's time, for the first run.
	 */
	public void load() {
		setTime(System.currentTimeMillis());
		removeCommand(cancelCommand);
	}
	
	/**
	 * Fills in the local time that the clock shows now.
	 */
	public void refresh() {
		setTime(localTime(app.getPreferences()));
		addCommand(cancelCommand);
	}
	
	private void setTime(long time) {
		Date date = new Date(time);
		dateField.setDate(date);
		calendar.setTime(date);
		// The index equals the hour, so 14:05 selects option 14.
		hourField.setSelectedIndex(calendar.get(Calendar.HOUR_OF_DAY), true);
		minuteField.setSelectedIndex(calendar.get(Calendar.MINUTE), true);
	}
	
	/**
	 * The time entered.
	 */
	private long getTime() {
		calendar.setTime(dateField.getDate());
		calendar.set(Calendar.HOUR_OF_DAY, hourField.getSelectedIndex());
		calendar.set(Calendar.MINUTE, minuteField.getSelectedIndex());
		return calendar.getTime().getTime();
	}
	
	/**
	 * The local time that the clock shows: device time + time offset, one hour more in daylight saving.
	 */
	static long localTime(Preferences preferences) {
		// The offset holds standard time, so 3600000 ms, one hour, is added back when the local
		// city keeps daylight saving.
		long time = System.currentTimeMillis() + preferences.timeOffset;
		if (TimeZones.isDaylightSaving(preferences.localCity)) {
			time += 3600000;
		}
		return time;
	}
	
	/**
	 * Sets the time offset so that the clock shows the given local time, and applies it.
	 */
	static void setLocalTime(Preferences preferences, long time) {
		// Applied first, so the daylight saving test is made at the time entered rather than at
		// the old setting.
		preferences.timeOffset = time - System.currentTimeMillis();
		TimeZones.applyPreferences(preferences);
		// If the entered time falls in daylight saving, it was daylight time, so the stored
		// standard offset is one hour less. localTime then adds that hour back, and 9:05 entered
		// in a London July shows as 9:05.
		if (TimeZones.isDaylightSaving(preferences.localCity)) {
			preferences.timeOffset -= 3600000;
			TimeZones.applyPreferences(preferences);
		}
	}
	
	public void commandAction(Command command, Displayable displayable) {
		try {
			if (command == saveCommand) {
				// The first run saves nothing here, because the local city screen saves once a
				// city is chosen.
				setLocalTime(app.getPreferences(), getTime());
				if (app.firstRun) {
					LocalCityScreen localCity = app.getLocalCityScreen();
					localCity.load();
					app.getDisplay().setCurrent(localCity);
					return;
				}
				app.getPreferences().save();
			}
			// Cancel reaches this too, and the offset is left unchanged.
			ClockCanvas clock = app.getClockCanvas();
			clock.loadLocalCity();
			app.getDisplay().setCurrent(clock);
			clock.start();
		} catch (Throwable t) {
			app.showError(t);
		}
	}
}
