import javax.microedition.lcdui.Graphics;

/**
 * A computer-driven kart (kind 9; the boss Hud is 10): holds its lane at the level's rival speed.
 * Waits off the track (spawnState -1) until GameScreen places it, the first time its segment
 * comes into view, and gives it the level's rival speed. From then on it holds that speed, scaled
 * by power percent (a full-power rival at least at its kart's top speed), and steers back to the
 * lane it was placed in. strength is its health. A dead rival rolls to a stop.
 */
public class Rival extends Kart {

	public int strength = 100;
	public int power = 100;
	public boolean fullPower;
	public int spawnState = -1;
	/** The slot of parts a SegmentMarker request draws. */
	public int index;
	/**
	 * -1 until the first drive call after placement fixes it; reset and placeAt clear it again.
	 */
	private int cruise = -1;
	private int lane;

	/** group is the animation group (19..26) and kartIndex the kart table row. */
	public Rival(int kind, int group, int kartIndex) {
		super(kind, group, 0, kartIndex);
		// Sequences 0..2 turn right to left, 1 is straight; 3 is the wreck (Kart.updateSteering).
		turnTable = new byte[] { -8, 0, 8 };
		init();
	}

	/** Takes the stats from strength and power once the track has scaled them. */
	public void init() {
		// A strength of 0 or less still gives 1 health, so a rival never starts out dead.
		maxHealth = strength > 0 ? strength : 1;
		health = maxHealth;
	}

	public void reset() {
		super.reset();
		health = maxHealth;
		spawnState = -1;
		cruise = -1;
	}

	public void placeAt(int segment, int lateral) {
		super.placeAt(segment, lateral);
		// Stored in the same shifted units as centerOffset, so the two can be added.
		lane = lateral << 10;
		cruise = -1;
	}

	protected void drive(int dt) {
		// Unplaced rivals, and all rivals in race state 1, do not move.
		if (spawnState < 0 || GameScreen.raceState == 1)
			return;
		if (deathState == 1) {
			speed -= acceleration;
			if (speed < 0)
				speed = 0;
			desiredHeading = 0;
			return;
		}
		if (cruise < 0) {
			// Taken from the speed the rival was placed with: speed 300 at power 80 gives 240.
			// Full power raises it to at least topSpeed.
			cruise = speed * power / 100;
			if (fullPower && cruise < topSpeed)
				cruise = topSpeed;
		}
		// Moves toward cruise by one acceleration step a frame without overshooting it.
		if (speed < cruise) {
			speed += acceleration;
			if (speed > cruise)
				speed = cruise;
		} else if (speed > cruise) {
			speed -= acceleration;
			if (speed < cruise)
				speed = cruise;
		}
		// Across the road, to the left of the centre: -centerOffset. Steer toward the lane, kept
		// inside the road.
		int room = (segmentWidth - width) >> 1;
		// A kart wider than the road is steered to the centre.
		if (room < 0)
			room = 0;
		int target = lane;
		if (target > room)
			target = room;
		else if (target < -room)
			target = -room;
		int maxTurn = turnLimit >> 1;
		// The lane error shifted down by 9 becomes the heading: an error of 4096 gives 8, before
		// the clamp.
		desiredHeading = (target + centerOffset) >> 9;
		if (desiredHeading > maxTurn)
			desiredHeading = maxTurn;
		else if (desiredHeading < -maxTurn)
			desiredHeading = -maxTurn;
	}

	public void render(Graphics g, int x, int y, int percent) {
		super.render(g, x, y, percent);
		drawSprite(g);
	}
}
