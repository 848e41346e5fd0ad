import javax.microedition.lcdui.Graphics;

/**
 * Physics base of the karts: driving along the track segments, laps, ground height, body
 * animation.
 * Moves a kart over GameScreen.trackPoints. Directions are whole degrees with x along cos and y
 * along -sin, as in Kart; angle is the direction of the current segment (trackPos to nextIndex)
 * and the two headings are relative to it, so a kart follows the bends of the track by itself.
 * Speeds are 1/1024 world units per frame.
 */
public class Body extends Actor {

	public Animation bodyAnim;
	/** The seven part slots of the kart. */
	public Part[] parts;
	public int bodyX, bodyY;

	public int speed, topSpeed, acceleration, handling;
	public int frontSensor, turnLimit, rearSensor;
	public int angle;
	public int nextIndex;
	public int currentHeading, desiredHeading, refHeading;
	public int steerStep;
	public boolean turning;
	public int slide;
	public int spinDelay;
	/** Offset of the road centre from the kart, across the segment, 1/1024 units. */
	public int centerOffset;
	public int segmentWidth;
	public int floorHeight, groundLevel, prevHeight, verticalSpeed;
	/** Times the kart has crossed the start line at point 0. */
	public int progress;
	/** Distance still to go to nextIndex, 1/1024 units: the lower is ahead. */
	public int tieBreak;
	public int deathState;
	public int[] lapTimes;
	public int lastSector, sectorProgress;
	public Object trail, wake;

	public Body(int kind, int group, int variant) {
		super(kind);
		bodyAnim = new Animation(group, variant);
		collidable = true;
		parts = new Part[7];
		for (int i = 0; i < 7; i++) {
			parts[i] = new Part(this);
		}
	}

	public void reset() {
		super.reset();
		progress = 0;
		tieBreak = 0;
	}

	/** Puts the kart at the start of segment, lateral whole units left of the centre (< 0: right). */
	public void placeAt(int segment, int lateral) {
		int[][] points = GameScreen.trackPoints;
		setSegment(segment);
		// Game.sin and Game.cos are scaled by 1024 (see projectAlong), so whole units times them
		// give 1/1024 units.
		worldX = points[segment][0] - lateral * Game.sin(angle);
		worldY = points[segment][1] - lateral * Game.cos(angle);
		// lateral 3 gives a centerOffset of -3072.
		centerOffset = -(lateral << 10);
		currentHeading = 0;
		desiredHeading = 0;
		steerStep = 0;
		Driver player = GameScreen.player;
		// A kart that joins in view of the player is on the player's lap, or one more when its
		// segment lies past the start line from the player.
		if (player == null || player == this)
			progress = 0;
		else
			progress = player.progress + (segment < player.trackPos ? 1 : 0);
		measure();
		// The kart starts on the ground and at rest.
		height = floorHeight;
		prevHeight = floorHeight;
		verticalSpeed = 0;
	}

	/**
	 * Drives, turns, moves and follows the track; Kart.advance then keeps the kart between the
	 * track edges and on the ground. Nothing turns or moves during the countdown (race state 1).
	 */
	public void advance(int dt) {
		if (GameScreen.trackPoints == null)
			return;
		drive(dt);
		if (GameScreen.raceState != 1) {
			// steerStep is the turn per frame, 4 degrees toward desiredHeading.
			if (currentHeading != desiredHeading) {
				turning = true;
				// From current 0 toward desired 10, the heading goes 4, 8, then 10, because the
				// overshoot is clamped.
				steerStep = desiredHeading > currentHeading ? 4 : -4;
				currentHeading += steerStep;
				if (steerStep > 0 ? currentHeading > desiredHeading : currentHeading < desiredHeading)
					currentHeading = desiredHeading;
			}
			if (currentHeading == desiredHeading) {
				steerStep = 0;
				turning = false;
			}
			// Scraping a wall last frame costs speed.
			speed -= slide;
			if (speed < 0)
				speed = 0;
			int direction = angle + currentHeading;
			// >> 10 undoes the 1024 scale of Game.cos. The y change is subtracted because y runs
			// along -sin.
			worldX += speed * Game.cos(direction) >> 10;
			worldY -= speed * Game.sin(direction) >> 10;
			followTrack();
		}
		updateSteering(dt);
		shake();
	}

	/**
	 * Throttle, brake and steering for this frame, called in every race state; Driver reads the
	 * keys, Rival drives itself.
	 */
	protected void drive(int dt) {
	}

	public void updateSteering(int dt) {
	}

	public void shake() {
	}

	/**
	 * Distance from the kart to (x, y) along direction a, in 1/1024 units times 1024, the scale
	 * of Kart.updatePhysics' trackDx.
	 */
	public int projectAlong(int x, int y, int a) {
		return (x - worldX) * Game.cos(a) - (y - worldY) * Game.sin(a);
	}

	public void render(Graphics g, int x, int y, int percent) {
		bodyX = screenX + x;
		bodyY = screenY + y;
		bodyAnim.setPercent(percent > 100 ? 100 : percent);
		bodyAnim.drawScaled(g, bodyX, bodyY);
	}

	public void drawStatic(Graphics g, int x, int y) {
		bodyX = x;
		bodyY = y;
		bodyAnim.draw(g, x, y);
	}

	/**
	 * Whole degrees of the direction (dx, dy), x along cos and y along -sin: near the best match,
	 * the table angle across which (dx, dy) moves least, so Kart.updatePhysics sees the segment's
	 * two points at the same offset across it.
	 */
	static int direction(int dx, int dy) {
		int coarse = 0;
		long bestDot = Long.MIN_VALUE;
		// Coarse pass: picks the 10-degree angle pointing most along (dx, dy).
		for (int a = 0; a < 360; a += 10) {
			long dot = (long) dx * Game.cos(a) - (long) dy * Game.sin(a);
			if (dot > bestDot) {
				bestDot = dot;
				coarse = a;
			}
		}
		int best = coarse;
		long bestSide = Long.MAX_VALUE;
		// Fine pass over ±12 degrees, wider than the coarse grid's ±5, keeps the angle with the
		// smallest cross term. Requiring a positive dot rules out the opposite direction. (0, 0)
		// fails that test everywhere and gives 0.
		for (int a = coarse - 12; a <= coarse + 12; a++) {
			long side = (long) dx * Game.sin(a) + (long) dy * Game.cos(a);
			if (side < 0)
				side = -side;
			if (side < bestSide && (long) dx * Game.cos(a) - (long) dy * Game.sin(a) > 0) {
				bestSide = side;
				best = a;
			}
		}
		// Wraps into (-180, 180]: coarse 350 plus 12 is 362, which is returned as 2.
		if (best > 180)
			best -= 360;
		else if (best <= -180)
			best += 360;
		return best;
	}

	/** Direction of segment s, from point s to the next point. */
	static int segmentAngle(int s) {
		int[][] points = GameScreen.trackPoints;
		int next = wrapIndex(s);
		return direction(points[next][0] - points[s][0], points[next][1] - points[s][1]);
	}

	private void setSegment(int s) {
		trackPos = s;
		nextIndex = wrapIndex(s);
		angle = segmentAngle(s);
	}

	/**
	 * Moves trackPos on past nextIndex, or back before trackPos, counting start line crossings in
	 * progress. Going back needs 4 units of margin, so a kart on the outside of a bend does not
	 * flip between two segments.
	 */
	private void followTrack() {
		int[][] points = GameScreen.trackPoints;
		int lastSegment = points.length - 2;
		boolean moved = false;
		int[] next = points[nextIndex];
		// Moves forward up to 4 segments a frame while the next point lies behind. Leaving the
		// last segment means crossing the start line.
		for (int i = 0; i < 4 && projectAlong(next[0], next[1], angle) < 0; i++) {
			if (trackPos == lastSegment)
				progress++;
			setSegment(nextIndex);
			next = points[nextIndex];
			moved = true;
		}
		for (int i = 0; !moved && i < 4
				&& projectAlong(points[trackPos][0], points[trackPos][1], angle) > 4 << 20; i++) {
			if (trackPos == 0) {
				progress--;
				setSegment(lastSegment);
			} else {
				setSegment(trackPos - 1);
			}
		}
		measure();
	}

	/** tieBreak, and the ground height under the kart between the heights of the two points. */
	private void measure() {
		int[][] points = GameScreen.trackPoints;
		int remain = projectAlong(points[nextIndex][0], points[nextIndex][1], angle);
		int length = remain - projectAlong(points[trackPos][0], points[trackPos][1], angle);
		// remain >> 10 is the distance to nextIndex in 1/1024 units.
		tieBreak = remain >> 10;
		int done = 0;
		// A zero-length or reversed segment leaves done at 0 instead of dividing by zero.
		if ((length >> 10) > 0) {
			// done is the part covered, from 0 to 1024. A 32-unit segment with a quarter left
			// gives 768.
			done = (length - remain) / (length >> 10);
			if (done < 0)
				done = 0;
			else if (done > 1024)
				done = 1024;
		}
		int h0 = GameScreen.segmentHeights[trackPos];
		int h1 = GameScreen.segmentHeights[nextIndex];
		// The result is in 1/1024 units: h0 2, h1 6 and done 768 give 2048 + 3072 = 5120.
		floorHeight = (h0 << 10) + (h1 - h0) * done;
		groundLevel = floorHeight;
	}
}
