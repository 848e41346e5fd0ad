import javax.microedition.lcdui.Graphics;

/**
 * The player's kart (kind 7): driven by the held keys, and the one the camera follows.
 * Up accelerates, down brakes, left and right steer; with no key the kart coasts and straightens
 * up. facing is the camera heading: the track's direction, turned smoothly from one segment's to
 * the next's, as a bearing (0 = toward -y, 90 = toward +x).
 */
public final class Driver extends Kart {

	/**
	 * Set on every drive call and kept in -179..180.
	 */
	public int facing;
	/** Half the kart's width: how close across the road a rival must be to count as in reach. */
	public int halfWidth;

	public Driver(int kind, int group, int kartIndex) {
		super(kind, group, 0, kartIndex);
		maxHealth = 100;
		health = maxHealth;
		halfWidth = width >> 1;
		// Sequences 0..4 turn right to left, 2 is straight (Kart.updateSteering).
		turnTable = new byte[] { -16, -6, 0, 6, 16 };
	}

	public void reset() {
		super.reset();
		health = maxHealth;
		timeRaced = 0;
	}

	protected void drive(int dt) {
		int keys = Game.heldKeys;
		// Keys are only read in race states 0 and 2. In any other state they are cleared, so the
		// kart coasts to a stop and timeRaced stops counting.
		boolean racing = GameScreen.raceState == 0 || GameScreen.raceState == 2;
		if (!racing)
			keys = 0;
		else
			timeRaced += dt; // ms raced; the kart takes damage from the first second on
		// Steering is limited to half of turnLimit either way.
		int maxTurn = turnLimit >> 1;
		// Bit 64 raises the heading by 4 a frame and bit 32 lowers it. With neither held, the
		// heading eases back by at most 4 so it lands exactly on 0, for example 6, then 2, then 0.
		if ((keys & 64) != 0)
			desiredHeading += 4;
		else if ((keys & 32) != 0)
			desiredHeading -= 4;
		else if (desiredHeading > 0)
			desiredHeading -= desiredHeading > 4 ? 4 : desiredHeading;
		else if (desiredHeading < 0)
			desiredHeading -= desiredHeading < -4 ? -4 : desiredHeading;
		if (desiredHeading > maxTurn)
			desiredHeading = maxTurn;
		else if (desiredHeading < -maxTurn)
			desiredHeading = -maxTurn;
		if ((keys & 256) != 0) {
			speed += acceleration;
			if (speed > topSpeed)
				speed = topSpeed;
		} else if ((keys & 128) != 0) {
			// Braking takes a quarter of brakeLimit off each frame and coasting a quarter of
			// acceleration; the result is clamped at 0 further down.
			speed -= brakeLimit >> 2;
		} else {
			speed -= acceleration >> 2;
		}
		if (parts[3].value > 0) {
			// The turbo: a quarter over top speed while part 3 runs down, one a frame.
			parts[3].value--;
			// For example, a top speed of 400 gives 500 while the turbo runs.
			speed = topSpeed + (topSpeed >> 2);
		}
		// The timer counts frames down from its value before the decrement; the shield goes off on
		// the frame it reaches 0.
		if (parts[2].engaged && --parts[2].timer <= 0)
			parts[2].setRange(-1); // the shield wears off
		if (speed < 0)
			speed = 0;
		int[][] points = GameScreen.trackPoints;
		int remain = projectAlong(points[nextIndex][0], points[nextIndex][1], angle);
		// length is the segment's extent along the heading and remain is the part still ahead, so
		// the difference is what the kart has covered.
		int length = remain - projectAlong(points[trackPos][0], points[trackPos][1], angle);
		int turn = segmentAngle(nextIndex) - angle;
		// Keeps the turn within -179..180 so that the blend takes the shorter way round.
		if (turn > 180)
			turn -= 360;
		else if (turn <= -180)
			turn += 360;
		int done = 0;
		// Segments shorter than 1024 leave done at 0, which also avoids a division by zero.
		if ((length >> 10) > 0)
			done = (length - remain) / (length >> 10);
		if (done < 0)
			done = 0;
		else if (done > 1024)
			done = 1024;
		// Blends from this segment's angle toward the next one's as done goes from 0 to 1024.
		// Angle 0, turn 90 and done 512 give facing 90 - 45 = 45.
		facing = 90 - (angle + (turn * done >> 10));
		if (facing > 180)
			facing -= 360;
		else if (facing <= -180)
			facing += 360;
	}

	public void drawStatic(Graphics g, int x, int y) {
		// Only the kart's base drawing is moved by the shake; the sprite is drawn after it.
		super.drawStatic(g, x, y + shakeOffset);
		drawSprite(g);
	}
}
