/*
 * A track-side actor, placed by segment index, side and lateral offset, that plays one animation
 * scaled by the percent passed to render, capped at 100. Once finishing is set and the sequence
 * has ended, render resets the sequence without looping and deactivates the sprite, drawing
 * nothing on that call or after it.
 */
import javax.microedition.lcdui.Graphics;

public final class TimedSprite extends Actor {

	Animation sprite;

	int side;
	int animIndex;
	Actor actor;
	boolean active;
	boolean finishing;

	public TimedSprite(int type, final int animId, final int segmentIndex, final int side,
			final int lateral, int sequence, boolean looping) {
		super(type);
		this.sprite = null;
		this.side = 0;
		this.animIndex = 0;
		this.active = true;
		this.finishing = false;
		this.trackPos = segmentIndex;
		this.lateralOffset = lateral;
		width = 3225;
		collidable = true;
		this.side = side;
		sprite = new Animation(animId, 0);
		this.animIndex = sequence;
		sprite.setSequence(this.animIndex, looping);
	}

	public final void drawStatic(Graphics g, int x, int y) {
	}

	public final void render(Graphics g, int x, int y, int percent) {
		if (active) {
			if (finishing && sprite.isFinished()) {
				sprite.setSequence(animIndex, false);
				finishing = false;
				active = false;
			} else {
				percent = percent > 100 ? 100 : percent;
				sprite.setPercent(percent);
				sprite.drawScaled(g, x, y);
			}
		}
	}
}
