/*
 * Runs the clock application's lifecycle. On first start it shows a splash canvas and hands
 * loading to a background thread, which loads the map and then opens either the saved clock view
 * or, when preferences are not yet configured, the set-time screen. Screens are built lazily by
 * the getters and cached in fields, so each is created once and shared with whichever screen asks
 * for it. Pausing stops the clock and remembers the current screen so that resuming can restore
 * it, and any loading failure goes to showError.
 */
package garrara;

import garrara.clock.AppState;
import garrara.clock.ClockCanvas;
import garrara.clock.FindCityScreen;
import garrara.clock.LocalCityScreen;
import garrara.clock.Preferences;
import garrara.clock.SetTimeScreen;
import garrara.clock.StatusCanvas;
import garrara.clock.TimeZones;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * A global timezone clock.
 */
public class GlobalTime extends MIDlet implements Runnable {
	
	private Display display = Display.getDisplay(this);
	
	private FindCityScreen findCityScreen;
	private LocalCityScreen localCityScreen;
	private SetTimeScreen setTimeScreen;
	private ClockCanvas clockCanvas;
	private Preferences preferences;
	private long startTime;
	/**
	 * Stays null until the first pause, which is how startApp tells a fresh start from a resume.
	 */
	private Displayable currentScreen;
	public boolean firstRun;
	private StatusCanvas statusCanvas;
	
	public void startApp() {
		if (currentScreen != null) {
			// Pausing ends the clock's blink loop, so the clock must be restarted before the
			// canvas is shown again.
			if (currentScreen == clockCanvas) {
				clockCanvas.start();
			}
			display.setCurrent(currentScreen);
		} else {
			statusCanvas = new StatusCanvas(this);
			display.setCurrent(statusCanvas);
			statusCanvas.repaint();
			statusCanvas.serviceRepaints();
			// Records when the splash appeared so that run can keep it on screen for at least one
			// second.
			startTime = System.currentTimeMillis();
			new Thread(this).start();
		}
	}
	
	public void pauseApp() {
		if (clockCanvas != null) {
			clockCanvas.stop();
		}
		currentScreen = display.getCurrent();
	}
	
	public void destroyApp(boolean unconditional) {
		if (clockCanvas != null) {
			clockCanvas.running = false;
		}
	}
	
	public Display getDisplay() {
		return display;
	}
	
	public final FindCityScreen getFindCityScreen() {
		if (findCityScreen == null) {
			findCityScreen = new FindCityScreen(this);
		}
		return findCityScreen;
	}

	public final LocalCityScreen getLocalCityScreen() {
		if (localCityScreen == null) {
			localCityScreen = new LocalCityScreen(this);
		}
		return localCityScreen;
	}

	public final SetTimeScreen getSetTimeScreen() {
		if (setTimeScreen == null) {
			setTimeScreen = new SetTimeScreen(this);
		}
		return setTimeScreen;
	}
	
	/**
	 * initialize runs here, before any other canvas call, because it sizes the view and loads the
	 * map that centerOn and paint depend on.
	 */
	public final ClockCanvas getClockCanvas() throws Throwable {
		if (clockCanvas == null) {
			clockCanvas = new ClockCanvas(this);
			clockCanvas.initialize();
		}
		return clockCanvas;
	}
	
	public final Preferences getPreferences() {
		if (preferences == null) {
			preferences = new Preferences(this);
		}
		return preferences;
	}
	
	/**
	 * Load data for app.
	 */
	public void run() {
		try {
			AppState.settings.loadWorldMap();
			System.gc();

			AppState.settings.reset();
			System.gc();

			if (getPreferences().isConfigured()) {
				// Load preferences
				TimeZones.applyPreferences(getPreferences());

				// Prepare clock
				ClockCanvas clock = getClockCanvas();
				// Restores the cursor's map position, which ClockCanvas stores in preferences on
				// exit.
				clock.centerOn(getPreferences().localCursorX, getPreferences().localCursorY);
				clock.loadLocalCity();
				
				long elapsed = System.currentTimeMillis() - startTime;
				// Pads the splash out to one second: if loading took 300 ms, this sleeps for the
				// remaining 700 ms.
				if (elapsed < 1000) {
					try {
						Thread.sleep(1000 - elapsed);
					} catch (Exception ex) {}
				}
				
				display.setCurrent(clock);
				clock.start();
			} else {
				// First run
				firstRun = true;
				long elapsed = System.currentTimeMillis() - startTime;
				try {
					Thread.sleep(1000 - elapsed);
				} catch (Exception ex) {}
				Alert alert = new Alert("Setup");
				alert.setString("Welcome to Examplesoft GlobalTime!\nTo get started, please set the local time and choose the closest city in your timezone.");
				alert.setTimeout(Alert.FOREVER);
				SetTimeScreen setTime = getSetTimeScreen();
				setTime.load();
				
				// The alert shows first, and the set-time screen takes its place once the alert is
				// dismissed.
				display.setCurrent(alert, setTime);
			}
			
			// Get rid of the splash screen
			statusCanvas.dismiss();
			// Dropping the reference lets the splash canvas be garbage-collected.
			statusCanvas = null;
			System.gc();
			
		} catch (Throwable ex) {
			showError(ex);
		}
	}
	
	/**
	 * Shows an error alert that never times out, with an error-mode status canvas behind it.
	 */
	public final void showError(Throwable t) {
		System.gc();
		Alert alert = new Alert("Error");
		alert.setString("Sorry - an error has occurred. Please contact support@examplesoft.example with this information :\nVersion " + AppState.settings.version + " : " + t);
		alert.setTimeout(Alert.FOREVER);
		alert.setType(AlertType.ERROR);
		
		StatusCanvas errorScreen = new StatusCanvas(this);
		errorScreen.errorMode = true;
		display.setCurrent(alert, errorScreen);
	}
}
