package garrara.clock;

import garrara.GlobalTime;

/**
 * Chooses the local city; the last step of the first-run setup.
 */
public class LocalCityScreen extends CityListBase {
	public LocalCityScreen(GlobalTime app) {
		super(app, "Set local city");
	}
	
	public void load() {
		super.load();
		// During first-run setup there is no clock to go back to, so Back is withheld.
		if (app.firstRun) {
			removeCommand(backCommand);
		} else {
			addCommand(backCommand);
		}
	}
	
	protected void select(ClockCanvas clock, int city, int x, int y) {
		Preferences preferences = app.getPreferences();
		
		// Keep the local time shown, in the new city
		long time = SetTimeScreen.localTime(preferences);
		// The time is read before the city changes, because the daylight-saving hour depends on
		// the city.
		preferences.localCity = city;
		SetTimeScreen.setLocalTime(preferences, time);
		
		preferences.localCursorX = x;
		preferences.localCursorY = y;
		preferences.save();
		app.firstRun = false;
		clock.loadLocalCity();
	}
}
