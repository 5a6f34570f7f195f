package garrara.clock;

import garrara.GlobalTime;

/**
 * Finds a city on the map.
 */
public class FindCityScreen extends CityListBase {
	public FindCityScreen(GlobalTime app) {
		super(app, AppState.settings.findCityLabel);
	}
	
	/**
	 * No preferences change here, so Find city never alters the local time.
	 */
	protected void select(ClockCanvas clock, int city, int x, int y) {
		// Centring the clock on the city is all
	}
}
