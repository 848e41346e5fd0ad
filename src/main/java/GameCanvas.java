/*
 * Full-screen LCDUI canvas that passes key presses and releases, pointer events, painting and
 * commands to Game's static methods, and runs Game.runLoop when started as a thread. sizeChanged
 * sets a static rotated flag when the screen is wider than tall. While it is set, paint shows a
 * black turn-the-screen prompt and all key and pointer input is dropped, until portrait returns.
 * Visibility changes pause and resume the game unless Game.ignoreNotify is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable,
		CommandListener {
	/**
	 * Static, so it is shared by all canvas instances.
	 */
	private static boolean rotated = false;

	public GameCanvas() {
		setFullScreenMode(true);
		// Runs the orientation check once at construction, so a canvas created in landscape starts
		// with rotated set.
		sizeChanged(getWidth(), getHeight());
	}

	public final void hideNotify() {
		if (!Game.ignoreNotify)
			Game.pauseGame(true);
	}

	public final void showNotify() {
		if (!Game.ignoreNotify)
			Game.resumeGame();
	}

	/**
	 * Key and touch events are dropped while rotated, so no game input happens behind the rotate
	 * prompt.
	 */
	public final void keyPressed(int keyCode) {
		if(rotated) return;
		Game.handleKey(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		if(rotated) return;
		Game.handleKey(keyCode, false);
	}

	public static void launchUrl(MIDlet midlet, String url) {
		try {
			midlet.platformRequest(url);
			// Only reached if platformRequest returned without throwing. On an exception the
			// message is printed and the MIDlet keeps running.
			midlet.notifyDestroyed();
		} catch (Exception e) {
			System.out.println("Device 141");
		}
	}

	public final void run() {
		Game.runLoop();
	}

	public final void paint(Graphics g) {
		if(rotated) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			String txt = "Turn the screen";
			// Any languageIndex other than 0, 1 or 2 keeps the English default set above.
			switch (Game.languageIndex) {
				case 0:
					txt = "Turn the screen";
					break;
	
				case 1:
					txt = "Vire la pantalla";
					break;
	
				case 2:
					txt = "Vire a tela";
					break;
			}
			// In state 4 all three languages are drawn, 30 px apart, whatever languageIndex holds.
			if(Game.state == 4) {
				Game.smallFont.drawString(g, "Turn the screen", getWidth() / 2, getHeight() / 2 - 30, Graphics.HCENTER | Graphics.VCENTER);
				Game.smallFont.drawString(g, "Vire la pantalla", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				Game.smallFont.drawString(g, "Vire a tela", getWidth() / 2, getHeight() / 2 + 30, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				try {
					// smallFont may still be null here, and any drawing exception is swallowed, so
					// a failed draw leaves just the black screen.
					if(Game.smallFont != null)
						Game.smallFont.drawString(g, txt, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				} catch(Exception e) {
					
				}
			}
			return;
		} else {
			Game.drawFrame(g);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		Game.onCommand(c);
	}

	/**
	 * Landscape sets rotated and pauses from state 4 onward; only a return to portrait clears it
	 * and flags Game.clearPending. A square size changes nothing.
	 * Portrait resumes as showNotify does (the touch prompt still waits for the player).
	 */
	public final void sizeChanged(int screenWidth, int screenHeight) {
		if (screenWidth > screenHeight) {
			rotated = true;
			repaint();
			if (Game.state >= 4) {
				hideNotify();
			}
		} else if (screenWidth < screenHeight && rotated) {
			rotated = false;
			Game.clearPending = true;
			repaint();
			showNotify();
		}
	}

	public final void pointerDragged(int x, int y) {
		if(rotated) return;
		Game.onPointerMoved(x, y);
	}

	public final void pointerPressed(int x, int y) {
		if(rotated) return;
		// In states 202 and 203, taps on fixed regions become key presses, and the tap is still
		// passed to onPointerPressed afterwards.
		if (Game.state == 202 || Game.state == 203) {
			if (Game.state == 202) {
				// A box 80 px wide, centred horizontally and running from 25 px above to 10 px
				// below mid-height, acts as KEY_NUM5 in state 202 only.
				if (x > Game.screenWidth / 2 - 40
						&& x < Game.screenWidth / 2 + 40
						&& y < Game.screenHeight / 2 + 10
						&& y > Game.screenHeight / 2 - 25)
					keyPressed(KEY_NUM5);
			}
			// The right and left 30 px strips map to -4 and -3, and small centred boxes at y 40 to
			// 60 and 240 to 260 map to -1 and -2. On a 240 px wide screen, a tap at x 215 near
			// mid-height hits the right strip.
			if (x > Game.screenWidth - 30
					&& y < Game.screenHeight / 2 + 15
					&& y > Game.screenHeight / 2 - 30)
				keyPressed(-4);
			else if (x < 30 && y < Game.screenHeight / 2 + 15
					&& y > Game.screenHeight / 2 - 30)
				keyPressed(-3);
			else if (x > Game.screenWidth / 2 - 10
					&& x < Game.screenWidth / 2 + 10 && y > 40 && y < 60)
				keyPressed(-1);
			else if (x > Game.screenWidth / 2 - 10
					&& x < Game.screenWidth / 2 + 10 && y > 240 && y < 260)
				keyPressed(-2);
		}
		// Reached for every tap while not rotated, including taps already turned into key presses.
		Game.onPointerPressed(x, y);
	}

	public final void pointerReleased(int x, int y) {
		if(rotated) return;
		Game.onPointerReleased(x, y);
	}
}
