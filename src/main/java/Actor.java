import javax.microedition.lcdui.Graphics;

/**
 * Scene object of a race: its kind, its place on the track and in the world, its screen
 * projection.
 * Base of everything GameScreen keeps in objectGrid and activeObjects. World values are in units
 * of 1/1024, trackPos is a segment index of GameScreen.trackPoints, and GameScreen writes scale,
 * screenX and screenY each frame for the objects it projects.
 */
public class Actor {

	/** The race screen, set by the GameScreen constructor. */
	public static GameScreen screen;
	/** Played when a kind 10 kart dies (Kart.applyDamage). */
	public static Sound sound = new Sound(184549868);

	/** Object type: 7 player, 9 rival, 10 boss, 11-16 and 18 timed sprites, 17 props, 1/3/5 items. */
	public int kind;
	public boolean collidable;
	public int trackPos;
	public int worldX;
	public int worldY;
	public int height;
	/** Collision width, 1/1024 units. */
	public int width;
	public int mass;
	/** Offset across the road, -100..155 (the track file byte less 100), in 1/32 of a segment. */
	public int lateralOffset;
	/** Depth along the view, 1/1024 units, at least 1024. */
	public int scale;
	public int screenX;
	public int screenY;

	public Actor(int kind) {
		this.kind = kind;
	}

	/** The segment after i on the closed loop of trackPoints.length - 1 segments. */
	public static int wrapIndex(int i) {
		// trackPoints repeats its first point at the end. With 41 points there are 40 segments,
		// and wrapIndex(39) is 0.
		int count = GameScreen.trackPoints.length - 1;
		i++;
		return i >= count ? i - count : i;
	}

	/** Restores the start-of-race state. */
	public void reset() {
	}

	/** One frame of dt milliseconds. */
	public void advance(int dt) {
	}

	/** Called once a frame after GameScreen has projected the object. */
	public void refresh() {
	}

	/**
	 * Tests this object against a kart, and on contact calls onCollide on both: each gets the
	 * other's kind, the overlap and its own push out of the other. Two bodies share the push.
	 */
	public void collideWith(Kart k) {
		int dx = k.worldX - worldX;
		int dy = k.worldY - worldY;
		// This is half the summed widths. Each axis is tested first, as a cheap reject before the
		// square root.
		int reach = (width + k.width) >> 1;
		if (dx >= reach || dx <= -reach || dy >= reach || dy <= -reach)
			return;
		// Scaled down before squaring so the sum stays well inside Game.sqrt's range.
		int dist = Game.sqrt((dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4)) << 4;
		if (dist >= reach)
			return;
		int depth = reach - dist;
		int pushX = 0;
		int pushY = 0;
		// When the centres are equal there is no direction, so both sides get the depth with no
		// push.
		if (dist > 0) {
			// The push is the unit vector times the depth. Reach 2048 with dx 1536 and dy 0 gives
			// depth 512 and pushX 512.
			pushX = dx * depth / dist;
			pushY = dy * depth / dist;
			if (this instanceof Body) {
				// Both bodies move, so each takes half.
				pushX /= 2;
				pushY /= 2;
			}
		}
		// The kart is called first, then this object, and each push points away from the other.
		k.onCollide(kind, this, depth, pushX, pushY);
		onCollide(k.kind, k, depth, -pushX, -pushY);
	}

	/**
	 * Contact with other, whose kind is type; push moves this object out of the other, in 1/1024
	 * world units.
	 */
	public void onCollide(int type, Actor other, int contact, int pushX, int pushY) {
	}

	/** Scaled draw; size is the percent of the player's depth, or an anchor for marker draws. */
	public void render(Graphics g, int x, int y, int size) {
	}

	/** Unscaled draw at the projected position moved by (x, y). */
	public void render(Graphics g, int x, int y) {
		drawStatic(g, screenX + x, screenY + y);
	}

	/** Unscaled draw at screen point (x, y). */
	public void drawStatic(Graphics g, int x, int y) {
	}
}
