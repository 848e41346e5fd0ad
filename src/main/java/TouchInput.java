/**
 * Touch tests of the frame loop: soft-key rectangles and touch-zone events.
 */
public final class TouchInput {

	/**
	 * True when released is set and the pointer lies inside the rectangle.
	 */
	public static boolean hit(int x, int y, int w, int h, boolean released) {
		// Only a release counts: a pointer pressed and still down inside the rectangle never hits.
		return released && Game.containsPoint(Game.touchX, Game.touchY, x, y, w, h);
	}

	/**
	 * Press (0) or release (1) on a touch zone. No zone is ever registered, so nothing reaches it.
	 */
	public static void fire(int event) {
	}
}
