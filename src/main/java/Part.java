/**
 * One of the seven part slots of a kart (Body.parts): an actor that rides along with its kart.
 * Kept in the active objects next to its kart, so it sits where the kart is. Slot 0's state,
 * slot 2's engaged, slot 3's value and slot 6's step are what the race reads and calls.
 */
public final class Part extends Actor {

	private final Body owner;
	public boolean engaged;
	public int state;
	public int value;
	public int timer;

	public Part(Body owner) {
		super(0);
		this.owner = owner;
	}

	/** A negative range disarms the part. */
	public void setRange(int range) {
		// Only the sign of range is kept: 0 or more arms the part.
		engaged = range >= 0;
	}

	/** Moves the part onto its kart; a kart picking up an item calls it with 0. */
	public void step(int ms) {
		// The part has no motion of its own and copies its kart's position on every step.
		trackPos = owner.trackPos;
		worldX = owner.worldX;
		worldY = owner.worldY;
		height = owner.height;
	}

	public void advance(int dt) {
		step(dt);
	}

	public void reset() {
		setRange(-1);
		state = 0;
		value = 0;
		timer = 0;
		// step(0) puts it back onto its kart straight after the reset.
		step(0);
	}
}
