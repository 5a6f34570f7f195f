package garrara.clock;

import garrara.GlobalTime;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The splash screen shown while loading, and the screen shown after an error.
 */
public class StatusCanvas extends Canvas implements CommandListener {
	private GlobalTime app;
	
	/** Show that an error occurred. */
	public boolean errorMode;
	
	public StatusCanvas(GlobalTime app) {
		this.app = app;
		addCommand(new Command(AppState.settings.exitLabel, Command.EXIT, 1));
		setCommandListener(this);
	}
	
	/**
	 * Ends the splash: its Exit no longer acts. The command stays, since removing it
	 * while this is still the shown screen would clear the next screen's commands.
	 */
	public void dismiss() {
		setCommandListener(null);
	}
	
	protected void paint(Graphics g) {
		// paint must cover the whole canvas, so it is filled white before the text is drawn.
		g.setColor(0xFF, 0xFF, 0xFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x00, 0x00, 0x00);
		
		int x = getWidth() / 2;
		int y = getHeight() / 3;
		int lineHeight = g.getFont().getHeight();
		g.drawString("GlobalTime", x, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Version " + AppState.settings.version, x, y + lineHeight, Graphics.TOP | Graphics.HCENTER);
		// The message skips a line, leaving a gap under the version.
		g.drawString(errorMode ? "An error has occurred" : "Loading...", x, y + 3 * lineHeight, Graphics.TOP | Graphics.HCENTER);
	}
	
	public void commandAction(Command command, Displayable displayable) {
		// Exit is the only command added, so any command ends the app. destroyApp runs first, then
		// notifyDestroyed tells the platform it has ended.
		app.destroyApp(true);
		app.notifyDestroyed();
	}
}
