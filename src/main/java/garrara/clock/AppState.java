package garrara.clock;

/**
 * State shared by the whole program.
 */
public class AppState {
	/**
	 * Not final, so a test can swap in settings whose map fails to load.
	 */
	public static AppSettings settings = new AppSettings();
}
