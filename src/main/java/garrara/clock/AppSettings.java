/*
 * Holds the app-wide settings reached through AppState.settings: command labels, display flags,
 * the reserved screen height, an alphabetical list of city names, and the world map image, which
 * is loaded on demand.
 */
package garrara.clock;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class AppSettings {
	public String exitLabel = "Exit";
	public String aboutLabel = "About";
	public String saveLabel = "Save";
	public String cancelLabel = "Cancel";
	public String backLabel = "Back";
	public String findCityLabel = "Find city";
	/**
	 * When false, ClockCanvas shows the nearest city's name on the label line, and the local time
	 * at the right edge when no city is near.
	 */
	public boolean showCityName = true;
	/**
	 * When false, all three pointer handlers in ClockCanvas ignore input.
	 */
	public boolean pointerEnabled = true;
	public String version = "1.2.0";
	public String copyrightYear = "2002";
	/**
	 * Pixels taken off the canvas height before ClockCanvas sizes its offscreen image.
	 */
	public int reservedHeight = 0;

	public Image worldMap;
	
	public String[] cityNames = {
			"Adelaide",
			"Algiers",
			"Amsterdam",
			"Anchorage",
			"Athens",
			"Atlanta",
			"Auckland",
			"Baghdad",
			"Bahrain",
			"Bangkok",
			"Beijing",
			"Belgrade",
			"Berlin",
			"Bombay",
			"Brussels",
			"Bucharest",
			"Budapest",
			"Buenos Aires",
			"Cairo",
			"Canberra",
			"Caracas",
			"Cape Town",
			"Casablanca",
			"Chicago",
			"Dallas",
			"Darwin",
			"Denver",
			"Dhaka",
			"Dubai",
			"Dublin",
			"Glasgow",
			"GMT",
			"Havana",
			"Helsinki",
			"Hong Kong",
			"Honolulu",
			"Houston",
			"Indianapolis",
			"Islamabad",
			"Istanbul",
			"Jakarta",
			"Java",
			"Johannesburg",
			"Kabul",
			"Kiev",
			"Kuala Lumpur",
			"Lima",
			"Lisbon",
			"London",
			"Los Angeles",
			"Madrid",
			"Manila",
			"Melbourne",
			"Mexico City",
			"Moscow",
			"Nairobi",
			"New Delhi",
			"New York",
			"Oslo",
			"Paris",
			"Perth",
			"Phoenix",
			"Port Moresby",
			"Prague",
			"Rangoon",
			"Reykjavik",
			"Rio De Janeiro",
			"Riyadh",
			"Rome",
			"Salt Lake City",
			"San Francisco",
			"San Juan",
			"Seattle",
			"Seoul",
			"Singapore",
			"Stockholm",
			"St Petersburg",
			"Sydney",
			"Taipei",
			"Tallinn",
			"Tehran",
			"Tel Aviv",
			"Tokyo",
			"Toronto",
			"Vancouver",
			"Vienna",
			"Vladivostok",
			"Warsaw",
			"Washington DC",
			"Zurich"
	};
	/**
	 * Refers to the same array as cityNames rather than a copy, so an element changed through one
	 * name is seen through the other.
	 */
	public String[] cityNamesCopy = cityNames;
	
	
	/**
	 * Loads the map resource only once; later calls, such as the one in ClockCanvas.initialize
	 * after GlobalTime.run, reuse the cached image. A missing resource shows up as an IOException.
	 */
	public void loadWorldMap() throws IOException {
		if (worldMap == null) {
			worldMap = Image.createImage("/hbworldmap.png");
		}
	}
	
	public void reset() {
		
	}
}
