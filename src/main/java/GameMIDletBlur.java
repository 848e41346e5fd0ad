import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. Its monitor is the frame lock, and as a Runnable it is the
 * loader thread that screen 12 starts: loading is over once threads[0] is null again.
 */
public class GameMIDletBlur extends MIDlet implements Runnable {

	protected void startApp() {
		// startGame runs only on the first start; later calls after a pause just resume.
		if (Game.midlet == null) {
			Game.midlet = this;
			Display.getDisplay(this).setCurrent(Game.startGame());
		}
		Game.resumeGame();
	}

	protected void pauseApp() {
		Game.pauseGame(true);
	}

	protected void destroyApp(boolean unconditional) {
		Game.pauseGame(true);
	}

	public void run() {
		Game.loadEngines();
		// Clearing this slot is the signal that loading has finished.
		Game.threads[0] = null;
	}
}
