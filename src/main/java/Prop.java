import javax.microedition.lcdui.Graphics;

/**
 * A piece of roadside scenery (kind 17) placed by the track file, which projects and draws itself.
 * Track object types 64 and up: prop type t = type - 64 (0..191) shows sequence t & 31 of
 * animation group 1 + (t >> 5), one of the six groups (1..6) the race loads. It stands across the
 * segment like a TimedSprite: side 0 puts it at -lateral, any other side at +lateral, in 1/32 of
 * the segment's length.
 */
public final class Prop extends Actor {

	private final Animation sprite;

	public Prop(int kind, int propType, int segment, int side, int lateral) {
		super(kind);
		trackPos = segment;
		lateralOffset = lateral;
		int[][] points = GameScreen.trackPoints;
		int next = wrapIndex(segment);
		int offset = side == 0 ? -lateral : lateral;
		// Dividing the segment vector by 32 gives lateral its 1/32 unit. Putting dy into x and -dx
		// into y turns the vector a quarter turn, across the road; for example, a segment 3200
		// long with lateral 8 places the prop 800 to the side.
		int dy = (points[segment][1] - points[next][1]) / 32;
		int dx = (points[segment][0] - points[next][0]) / 32;
		worldX = points[segment][0] + offset * dy;
		worldY = points[segment][1] - offset * dx;
		// Shifted into the same units as cameraZ.
		height = GameScreen.segmentHeights[segment] << 10;
		sprite = new Animation(1 + (propType >> 5), 0);
		sprite.setSequence(propType & 31, true);
	}

	/** Projects the prop with the camera and draws it, moved by (x, y); none behind the camera. */
	public void render(Graphics g, int x, int y, int rowsFromFar) {
		int dx = worldX - GameScreen.cameraX;
		int dy = GameScreen.cameraY - worldY;
		int depth = dx * GameScreen.sinHeading + dy * GameScreen.cosHeading >> 10;
		// Points nearer than 1024 or behind the camera are skipped, which also keeps the divisors
		// below positive.
		if (depth < 1024)
			return;
		int rx = dx * GameScreen.cosHeading - dy * GameScreen.sinHeading >> 10;
		scale = depth;
		screenX = rx * 200 / depth + Constants.projCenterX + GameScreen.shakeOffset + x;
		screenY = (GameScreen.cameraZ - height) * 200 / depth + Constants.projCenterY + y;
		// Full size at depth 36864 or nearer; depth 73728 gives 50%.
		int percent = 3686400 / depth;
		sprite.setPercent(percent > 100 ? 100 : percent);
		sprite.drawScaled(g, screenX, screenY);
	}
}
