/**
 * One-shot request to draw a part of a rival at a screen point when the player's segment is drawn.
 * GameScreen.render draws target.parts[target.index].render(g, x, y, anchor) once it reaches
 * segmentBase while active is set, and then clears active.
 */
public final class SegmentMarker {

	/**
	 * Read and cleared by GameScreen.render after one draw; target must be set whenever this is
	 * true.
	 */
	public static boolean active;
	public static Rival target;
	public static int x, y, anchor;
}
