/*
 * Draws a scrollable world map that wraps horizontally, with a crosshair cursor, the local time
 * and the time in the city nearest the cursor. While a key is held, a repeat thread calls
 * handleGameAction about every 50 ms; pointer events move the cursor directly. Both change the
 * cursor and map offsets that paint reads. paint composes into an offscreen image, redraws the
 * cached map only after scrolling and recomputes times at most every five seconds. A blink thread
 * repaints every 500 ms. initialize must run first, and loadLocalCity before any time is shown.
 */
package garrara.clock;

import garrara.GlobalTime;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClockCanvas extends Canvas implements Runnable, CommandListener {
	private GlobalTime app;
	private Command exitCommand;
	private Command aboutCommand;
	private Command setCityCommand;
	private Command setTimeCommand;
	private Command findCityCommand;
	private Command helpCommand;
	
	/**
	 * Gap in pixels kept between the cursor and the left and right edges. It is also the largest x
	 * or y distance at which a city still counts as under the cursor.
	 */
	private static final int EDGE_MARGIN = 10;
	
	/** Cursor position in window. */
	private int cursorX = 0, cursorY = 0;
	
	/** Key pressed. */
	private int keyCode;

	/** Key-repeat thread and cursor blink thread. */
	private Thread updateThread, blinkThread;

	/** Keep looping? */
	public boolean running = true;
	
	/** Key state. */
	private boolean keyHeld;

	/** Cursor colour. */
	private int crosshairColor;
	
	/** Blink phase; the city marker is drawn while false. */
	private boolean blinkState = true;

	/** Double-buffered image and graphics context. */
	private Image offscreen;
	private Graphics offscreenGraphics;
	
	/** Map image. */
	private Image mapImage;

	/** Width and height of the visible map area. */
	private int viewWidth, viewHeight;
	
	/** Current offset into map. */
	private int mapOffsetX, mapOffsetY;
	
	/** Offsets of last map image. */
	private int lastOffsetX = -1, lastOffsetY = -1;
	
	/** Current cursor position, relative to entire map. */
	private int cursorMapX, cursorMapY;
	
	/** Y coordinate of text labels. */
	private int labelY;
	
	/** Range of city indices horizontally near the cursor. */
	private int firstVisibleIndex, lastVisibleIndex;
	
	private Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
	private StringBuffer localTimeText = new StringBuffer();
	private StringBuffer nearestCityText = new StringBuffer();
	
	private Calendar calendar = Calendar.getInstance();
	
	/**
	 * Holds the local wall time without the daylight-saving hour, so nearest-city times can be
	 * derived from it.
	 */
	private long localTime;
	private int localCityIndex;
	private long localOffsetMillis;
	/**
	 * A correction from preferences, added to the system clock before any time is shown.
	 */
	private long timeOffset;
	private String localCityName;
	/**
	 * A value of -1 forces the nearest-city text to be rebuilt the first time any city is found.
	 */
	private int nearestCityIndex;
	/**
	 * Map render cached at lastOffsetX/lastOffsetY and redrawn only when the offsets change.
	 */
	private Image buffer;
	private long now;
	private long lastUpdate;
	private boolean refreshDue;
	
	public ClockCanvas(GlobalTime app) {
		this.app = app;
	}
	
	/**
	 * Offscreen height is the canvas height minus reservedHeight, and the map view leaves two font
	 * lines below it for labels. For a 200-pixel canvas and a 15-pixel font, viewHeight is 170,
	 * the nearest-city line sits at 170 and labelY at 185. Both view sizes shrink to fit a smaller
	 * map. The method throws if no map is loaded.
	 */
	public void initialize() throws Exception {
		int offscreenHeight = getHeight() - AppState.settings.reservedHeight;
		viewWidth = getWidth();
		offscreen = Image.createImage(viewWidth, offscreenHeight);
		offscreenGraphics = offscreen.getGraphics();
		offscreenGraphics.setColor(0xFF, 0xFF, 0xFF);
		offscreenGraphics.fillRect(0, 0, viewWidth, offscreenHeight);

		offscreenGraphics.setColor(0x00, 0x00, 0x00);
		
		AppState.settings.loadWorldMap();
		mapImage = AppState.settings.worldMap;
		if (mapImage == null) {
			throw new Exception("Couldn't load map");
		}
		
		if (mapImage.getWidth() < viewWidth) {
			viewWidth = mapImage.getWidth();
		}
		
		viewHeight = offscreenHeight - (2 * offscreenGraphics.getFont().getHeight());
		if (mapImage.getHeight() < viewHeight) {
			viewHeight = mapImage.getHeight();
			// Keeps the two label lines directly under a short map.
			offscreenHeight = viewHeight + (2 * offscreenGraphics.getFont().getHeight());
		}
		
		buffer = Image.createImage(viewWidth, offscreenHeight);
		Graphics g = buffer.getGraphics();
		g.setColor(0xFF, 0xFF, 0xFF);
		g.fillRect(0, 0, viewWidth, offscreenHeight);
		g.setColor(0x00, 0x00, 0x00);
		g = null;
		
		labelY = viewHeight + offscreenGraphics.getFont().getHeight();
		
		// Prepare commands.
		exitCommand = new Command(AppState.settings.exitLabel, Command.EXIT, 1);
		findCityCommand = new Command(AppState.settings.findCityLabel, Command.SCREEN, 1);
		aboutCommand = new Command(AppState.settings.aboutLabel, Command.SCREEN, 2);
		setCityCommand = new Command("Set local city", Command.SCREEN, 3);
		setTimeCommand = new Command("Set local time", Command.SCREEN, 4);
		helpCommand = new Command("Help", Command.SCREEN, 5);
		addCommand(exitCommand);
		addCommand(findCityCommand);
		addCommand(aboutCommand);
		addCommand(setCityCommand);
		addCommand(setTimeCommand);
		addCommand(helpCommand);
		setCommandListener(this);
		
		// The crosshair is red on colour displays; otherwise crosshairColor stays 0 and the
		// crosshair is black.
		if (app.getDisplay().isColor()) {
			crosshairColor = 0xFF;
		}
	}

	/**
	 * Only clears the flag. The blink loop notices within 500 ms; the key-repeat loop notices on
	 * its next outer pass.
	 */
	public final void stop() {
		running = false;
	}
	
	public final void start() {
		running = true;
		startBlink();
	}
	
	/**
	 * Flips blinkState and repaints synchronously every 500 ms while running is set, so the city
	 * marker is half a second on, half a second off.
	 */
	public final void startBlink() {
		blinkThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (running) {
						blinkState = !blinkState;
						repaint();
						serviceRepaints();
						Thread.sleep(500);
					}
				} catch (InterruptedException ex ) {
					
				}
			}
		});
		blinkThread.start();
	}
	
	/**
	 * Reads the local city and time correction from preferences. Resetting lastUpdate to 0 makes
	 * the next paint rebuild the time text straight away.
	 */
	public final void loadLocalCity() {
		// Get preferences
		localTime = 0;
		localCityIndex = app.getPreferences().localCity;
		localOffsetMillis = TimeZones.utcOffsetMillis(localCityIndex);
		timeOffset = app.getPreferences().timeOffset;

		// Find local city
		localCityName = TimeZones.cityNames[localCityIndex];
		
		nearestCityIndex = -1;		
		lastUpdate = 0;
	}
	
	
	protected void paint(Graphics g) {
		synchronized (this) {
			try {
				if (mapImage != null) {
					// Redrawing the buffer is the costly step, so it happens only after scrolling.
					if ((mapOffsetX != lastOffsetX) || (mapOffsetY != lastOffsetY)) {
						// Re-render buffer
						Graphics bufgraphics = buffer.getGraphics();
						
						bufgraphics.setClip(0, 0, viewWidth, viewHeight);
						bufgraphics.translate(-mapOffsetX, -mapOffsetY);
						bufgraphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						// Handles horizontal wrap. With a 360-pixel map, a 120-pixel view and
						// offset 300, only 60 columns remain, so a second copy drawn at x 360
						// fills view columns 60 to 119.
						if ((mapImage.getWidth() - mapOffsetX) < viewWidth) {
							// Screen wraps around, so draw again
							bufgraphics.drawImage(mapImage, mapImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
						}
						bufgraphics.translate(mapOffsetX, mapOffsetY);
						bufgraphics.setClip(0, 0, this.getWidth(), this.getHeight());
						bufgraphics = null;
						
						lastOffsetX = mapOffsetX;
						lastOffsetY = mapOffsetY;
					}
					offscreenGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				
				// Draw cursor
				offscreenGraphics.setColor(crosshairColor, 0x00, 0x00);
				offscreenGraphics.drawLine(cursorX - 4, cursorY, cursorX + 4, cursorY);
				offscreenGraphics.drawLine(cursorX, cursorY - 4, cursorX, cursorY + 4);
				offscreenGraphics.setColor(0xFF, 0xFF, 0xFF);
				offscreenGraphics.drawLine(cursorX, cursorY, cursorX, cursorY);
				offscreenGraphics.setColor(0x00, 0x00, 0x00);
	
				// Find date
				now = System.currentTimeMillis();
				if (now - lastUpdate > 5000) {
					refreshDue = true;
				} else {
					refreshDue = false;
				}
	
				// Recompute local time at most every five seconds
				if (refreshDue) {
					lastUpdate = now;
					Date date = new Date();
					
					// Format time
					localTimeText.setLength(0);
					localTime = date.getTime();
					// The daylight-saving hour is added only for formatting and then removed, so
					// localTime stays without it for the nearest-city sum below.
					localTime += timeOffset;
					if (TimeZones.isDaylightSaving(localCityIndex)) {
						localTime += 3600000;
					}
					date.setTime(localTime);
					if (TimeZones.isDaylightSaving(localCityIndex)) {
						localTime -= 3600000;
					}
					calendar.setTime(date);
					
					TimeZones.formatTime(localTimeText, calendar);
					if (TimeZones.isDaylightSaving(localCityIndex)) {
						localTimeText.append('*');
					}
					if (AppState.settings.showCityName) {
						localTimeText.append(' ');
						localTimeText.append(localCityName);
					}
				}
				
				if (AppState.settings.showCityName) {
					offscreenGraphics.setFont(italicFont);
					offscreenGraphics.drawString(localTimeText.toString(), 0, labelY, Graphics.TOP | Graphics.LEFT);
					offscreenGraphics.setFont(normalFont);
				}
	
				// Find city beneath cursor, if any			
				cursorMapX = cursorX + mapOffsetX;
				if (cursorMapX > mapImage.getWidth()) {
					cursorMapX -= mapImage.getWidth();
				}
				cursorMapY = cursorY + mapOffsetY;
				updateVisibleRange();
				
				// Find closest
				int closest = -1;
				int closestDist = 0;
				int distY;
				int dist;
				for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
					distY = Math.abs(TimeZones.cityY[TimeZones.cityOrder[i]] - cursorMapY);
					if (distY <= EDGE_MARGIN) {
						if (closest == -1) {
							closest = i;
							closestDist = Math.abs(TimeZones.cityX[i] - cursorMapX) + distY;
						} else {
							dist = distY + Math.abs(TimeZones.cityX[i] - cursorMapX);
							if (dist < closestDist) {
								closest = i;
								closestDist = dist;
							}
						}
					}
				}
				
				if (closest != -1) {
					int cityX = TimeZones.cityX[closest];
					int cityIndex = TimeZones.cityOrder[closest];
					
					// Show time in nearest city
					if ((cityIndex != nearestCityIndex) || refreshDue) {
						nearestCityIndex = cityIndex;
						nearestCityText.setLength(0);
						long offsetMillis = TimeZones.utcOffsetMillis(nearestCityIndex);
						// Shifts the time from the local zone to the city's zone. With a local
						// offset of +10 h and a city offset of +1 h, the result is localTime minus
						// 9 h, plus one hour if the city is on daylight saving.
						long newTime = localTime - localOffsetMillis + offsetMillis;
						
						// Handle DST variations
						if (TimeZones.isDaylightSaving(nearestCityIndex)) {
							newTime += 3600000;
						}
	
						Date date = new Date();
						date.setTime(newTime);
						
						calendar.setTime(date);
						TimeZones.formatTime(nearestCityText, calendar);
						if (TimeZones.isDaylightSaving(nearestCityIndex)) {
							nearestCityText.append('*');
						}
						nearestCityText.append(' ');
						if (AppState.settings.showCityName) {
							nearestCityText.append(TimeZones.cityNames[nearestCityIndex]);
						}
					}
					offscreenGraphics.setFont(normalFont);
					offscreenGraphics.drawString(nearestCityText.toString(), 0, viewHeight, Graphics.TOP | Graphics.LEFT);
					// When names are left out of the time text, the city name takes the label
					// line.
					if (!AppState.settings.showCityName) {
						offscreenGraphics.drawString(TimeZones.cityNames[cityIndex], 0, labelY, Graphics.TOP | Graphics.LEFT);
					}
					
					// The marker is drawn in map coordinates through translate. A city left of
					// mapOffsetX is moved one map width to the right so it lands on the wrapped
					// copy.
					if (!blinkState) {
						int citySy = TimeZones.cityY[cityIndex];
						
						int citySx;
						if (cityX < mapOffsetX) {
							citySx = cityX + mapImage.getWidth();
						} else {
							citySx = cityX;
						}
						offscreenGraphics.translate(-mapOffsetX, -mapOffsetY);
						offscreenGraphics.setColor(0xFF, 0xFF, 0xFF);
						offscreenGraphics.drawLine(citySx - 2, citySy, citySx + 2, citySy);
						offscreenGraphics.drawLine(citySx, citySy - 2, citySx, citySy + 2);
						offscreenGraphics.translate(mapOffsetX, mapOffsetY);
					}
				} else {
					// With no city near, the label line shows "Local" and the local time aligned
					// to the right.
					if (!AppState.settings.showCityName) {
						offscreenGraphics.setFont(italicFont);
						offscreenGraphics.drawString("Local", 0, labelY, Graphics.TOP | Graphics.LEFT);
						offscreenGraphics.drawString(localTimeText.toString(), viewWidth - italicFont.stringWidth(localTimeText.toString()), labelY, Graphics.TOP | Graphics.LEFT);
					}
				}
				
				g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
			} catch (Throwable t) {
				app.showError(t);
			}
		}
	}
	
	/**
	 * Only records the key; the repeat thread does the moving.
	 */
	protected void keyPressed(int keycode) {
		// Update key state
		keyCode = keycode;
		wakeUpdateThread();
	}
	
	protected void keyReleased(int keycode) {
		keyHeld = false;
	}
	
	protected void keyRepeated(int keyCode) {
	}
	
	/**
	 * Taps within EDGE_MARGIN of a side edge scroll the map one pixel per event, wrapping the
	 * offset between 0 and the map width. Taps on the top row or below the view scroll vertically,
	 * stopping at the map's top and bottom.
	 */
	protected void pointerPressed(int x, int y) {
		if (AppState.settings.pointerEnabled) {
			// Move cursor, scrolling the map at the edges
			if (x < EDGE_MARGIN) {
				cursorX = EDGE_MARGIN;
				if (mapOffsetX > 0) {
					mapOffsetX--;
				} else {
					mapOffsetX = mapImage.getWidth();
				}
			} else if (x > (viewWidth - EDGE_MARGIN)) {
				cursorX = viewWidth - EDGE_MARGIN;
				if (mapOffsetX < mapImage.getWidth()) {
					mapOffsetX++;
				} else {
					mapOffsetX = 0;
				}
			} else {
				cursorX = x;
			}
			
			if (y == 0) {
				cursorY = 0;
				if (mapOffsetY > 0) {
					mapOffsetY--;
				}
			} else if (y > viewHeight) {
				cursorY = viewHeight;
				if (mapOffsetY + viewHeight < mapImage.getHeight()) {
					mapOffsetY++;
				}
			} else {
				cursorY = y;
			}
			
			updateVisibleRange();
			repaint();
			serviceRepaints();
		}
	}

	protected void pointerDragged(int x, int y) {
		if (AppState.settings.pointerEnabled) {
			pointerPressed(x, y);
		}
	}

	protected void pointerReleased(int x, int y) {
		if (AppState.settings.pointerEnabled) {
			pointerPressed(x, y);
		}
	}
	
	/**
	 * Moves the cursor one pixel per call. Once the cursor reaches its limit, the map scrolls
	 * instead: vertically it stops at the top and bottom, horizontally the offset wraps between 0
	 * and the map width.
	 */
	public final void handleGameAction(int keycode) {
		keyCode = keycode;
		switch (getGameAction(keyCode)) {
			case Canvas.DOWN:
				if (cursorY < viewHeight) {
					cursorY++;
				} else if (mapOffsetY + viewHeight < mapImage.getHeight()) {
					mapOffsetY++;
				}
				break;
			case Canvas.UP:
				if (cursorY > 0) {
					cursorY--;
				} else if (mapOffsetY > 0) {
					mapOffsetY--;
				}
				break;
			case Canvas.RIGHT:
				if (cursorX < (viewWidth - EDGE_MARGIN)) {
					cursorX++;
				} else if (mapOffsetX < mapImage.getWidth()) {
					mapOffsetX++;
				} else {
					mapOffsetX = 0;
				}
				updateVisibleRange();
				break;
			case Canvas.LEFT:
				if (cursorX > EDGE_MARGIN) {
					cursorX--;
				} else if (mapOffsetX > 0) {
					mapOffsetX--;
				} else {
					mapOffsetX = mapImage.getWidth();
				}
				updateVisibleRange();
				break;
		}
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Puts the map point at the horizontal centre. For a 120-pixel view and x 40, cursorX is 60
	 * and the offset is -20, which wraps to 340 on a 360-pixel map. Vertically the point is
	 * centred unless that would scroll past the top or bottom; there the offset is pinned and the
	 * cursor sits off centre.
	 */
	public final void centerOn(int x, int y) {
		cursorMapX = x;
		cursorMapY = y;
		cursorX = viewWidth / 2;
		mapOffsetX = cursorMapX - cursorX;
		if (mapOffsetX < 0) {
			mapOffsetX += mapImage.getWidth(); 
		}
		
		int halfY = viewHeight / 2;
		if (cursorMapY < halfY) {
			cursorY = cursorMapY;
			mapOffsetY = 0;
		} else {
			int dy = mapImage.getHeight() - cursorMapY;
			if (dy < halfY) {
				mapOffsetY = mapImage.getHeight() - viewHeight;
				cursorY = cursorMapY - mapOffsetY;
			} else {
				cursorY = halfY;
				mapOffsetY = cursorMapY - cursorY;
			}
		}

		updateVisibleRange();
	}
	
	/**
	 * Assumes cityX is in ascending order. The first loop skips entries below cursorMapX -
	 * EDGE_MARGIN; the second runs while entries are below cursorMapX + EDGE_MARGIN and then steps
	 * back one. For cursorMapX 100 and cityX {50, 95, 105, 120, 200}, the range is 1 to 2. If the
	 * first candidate is already past the window, the last index ends below the first and no city
	 * is checked.
	 */
	private final void updateVisibleRange() {
		int minX, maxX;
		
		firstVisibleIndex = 0;
		minX = cursorMapX - EDGE_MARGIN;
		maxX = cursorMapX + EDGE_MARGIN;
		while ((firstVisibleIndex < TimeZones.cityX.length - 1) && (TimeZones.cityX[firstVisibleIndex] < minX)) {
			firstVisibleIndex++;
		}
		
		lastVisibleIndex = firstVisibleIndex;
		
		while (lastVisibleIndex < TimeZones.cityX.length - 1) {
			if (TimeZones.cityX[lastVisibleIndex] >= maxX) {
				lastVisibleIndex--;
				break;
			}
			lastVisibleIndex++;
		}
	}
	
	/**
	 * keyHeld is set before waking the thread so the repeat loop performs at least one action. The
	 * first press creates the thread; later presses notify it out of wait.
	 */
	public final void wakeUpdateThread() {
		keyHeld = true;
		if (updateThread == null) {
			updateThread = new Thread(this);
			updateThread.start();
		} else {
			synchronized(this) {
				notify();
			}
		}
	}
	
	/**
	 * Update thread. Runs while user presses a key.
	 */
	public void run() {
		// Repeats the held key's action at most every 50 ms, then waits on this canvas until
		// wakeUpdateThread notifies it. Clearing updateThread on exit lets the next key press
		// start a new thread.
		try {
			while (running) {
				long start = System.currentTimeMillis(), end = 0L;
				while (keyHeld) {
					// Repeat action quickly
					handleGameAction(keyCode);
					end = System.currentTimeMillis();
					if (end - start < 50) {
						Thread.sleep(50 - (end - start));
						end = System.currentTimeMillis();
					}
					start = end; 
					Thread.yield();
				}
				
				// Sleep until key is pressed again
				synchronized(this) {
					wait();
				}
			}
		} catch (InterruptedException ex) {
		}
		updateThread = null;
	}

	/**
	 * Exit saves the cursor's map position, which GlobalTime.run passes to centerOn on the next
	 * launch. The list and time screens stop the blinking before they are shown; the alerts leave
	 * it running.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			running = false;
			app.getPreferences().localCursorX = cursorMapX;
			app.getPreferences().localCursorY = cursorMapY;
			app.getPreferences().save();
			app.getDisplay().setCurrent(this);
			app.notifyDestroyed();
		} else if (command == aboutCommand) {
			Alert alert = new Alert("About #!GlobalTime");
			alert.setString("Version " + AppState.settings.version + "\n" +
							"Copyright " + AppState.settings.copyrightYear + " Examplesoft Pty Ltd\n" +
							"Jane Doe");
			alert.setTimeout(Alert.FOREVER);
			app.getDisplay().setCurrent(alert);
		} else if (command == findCityCommand) {
			stop();
			CityListBase findCity = app.getFindCityScreen();
			findCity.load();
			app.getDisplay().setCurrent(findCity);
		} else if (command == setCityCommand) {
			stop();
			LocalCityScreen localCity = app.getLocalCityScreen();
			localCity.load();
			app.getDisplay().setCurrent(localCity);
		} else if (command == setTimeCommand) {
			stop();
			SetTimeScreen setTime = app.getSetTimeScreen();
			setTime.refresh();
			app.getDisplay().setCurrent(setTime);
		} else if (command == helpCommand) {
			Alert alert = new Alert("#!GlobalTime Help");
			alert.setString("A city currently observing daylight savings has an * beside the time. Please visit examplesoft.example for more help.");
			alert.setTimeout(Alert.FOREVER);
			app.getDisplay().setCurrent(alert);
		}
	}

}
