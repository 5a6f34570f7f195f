package garrara.clock;

import garrara.GlobalTime;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of the cities; choosing one centres the clock on it.
 */
public abstract class CityListBase extends List implements CommandListener {
	protected GlobalTime app;
	protected Command backCommand;
	
	public CityListBase(GlobalTime app, String title) {
		super(title, List.IMPLICIT);
		this.app = app;
		backCommand = new Command(AppState.settings.backLabel, Command.BACK, 1);
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	/**
	 * Fills the list before it is shown.
	 */
	public void load() {
		// Only the first call fills the list, so a screen loaded again keeps its entries and does
		// not list them twice.
		if (size() == 0) {
			for (int i = 0; i < TimeZones.cityNames.length; i++) {
				append(TimeZones.cityNames[i], null);
			}
		}
	}
	
	public void commandAction(Command command, Displayable displayable) {
		try {
			ClockCanvas clock = app.getClockCanvas();
			if (command == List.SELECT_COMMAND) {
				int city = getSelectedIndex();
				int k = 0;
				// cityX is sorted by x, so find the slot k that holds this city. cityY needs no
				// lookup because it is indexed by city.
				while (TimeZones.cityOrder[k] != city) {
					k++;
				}
				select(clock, city, TimeZones.cityX[k], TimeZones.cityY[city]);
				clock.centerOn(TimeZones.cityX[k], TimeZones.cityY[city]);
			}
			// Back and a chosen city both return to the clock, which was stopped while the list
			// was shown.
			app.getDisplay().setCurrent(clock);
			clock.start();
		} catch (Throwable t) {
			app.showError(t);
		}
	}
	
	/**
	 * Acts on the chosen city, at map pixel (x, y), before the clock is centred on it.
	 */
	protected abstract void select(ClockCanvas clock, int city, int x, int y);
}
