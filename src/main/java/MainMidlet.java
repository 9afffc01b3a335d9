/*
 * MIDlet entry point that creates the ResourceStore before a single GameScreen, keeps both
 * reachable through static fields, and clears the store in exit() before destroying itself.
 */
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

	static MainMidlet instance;
	static GameScreen gameScreen;

	public MainMidlet() {
		instance = this;

		ResourceStore.createInstance();
		gameScreen = new GameScreen();

	}

	public void destroyApp( boolean unconditional ) {
		notifyDestroyed();
	}

	public void pauseApp() {
		notifyPaused();
	}

	public static void exit() {
		ResourceStore.clearInstance();
		instance.destroyApp( true );
		instance.notifyDestroyed();
		instance = null;

		return;

	}

	public void startApp() {
		// startApp runs on first start and on every resume, so each one re-enters config before
		// the game starts.
		GameScreen.inConfig = true;
		gameScreen.startGame();
	}
}
