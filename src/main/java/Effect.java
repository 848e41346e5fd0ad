import javax.microedition.lcdui.Graphics;

/**
 * A short text popup in screen space, kept in GameScreen.effects and taken from a reused pool.
 * obtain hands out a free effect of the pool; GameScreen.addEffect clears pooled, and removing
 * it sets pooled and released, which frees it again. An effect rises over the upper third of the
 * screen for a second and is removed once it has been drawn (done) and its time is up (expired).
 */
public final class Effect {

	/**
	 * Lifetime in ms; step adds real elapsed ms.
	 */
	private static final int LIFE = 1000;
	private static Effect[] pool = new Effect[0];

	public boolean done;
	public boolean expired;
	public boolean pooled = true;
	public boolean released = true;
	private int elapsed;
	private String text;

	/** Fills the pool with 30 free effects, as many as GameScreen.effects holds; per race load. */
	public static void loadAll() {
		pool = new Effect[30];
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new Effect();
		}
	}

	/** A free effect showing the string of resource id (Kart gives one of Constants.hintIds). */
	public static Effect obtain(int id) {
		Effect effect = null;
		// Takes the first released effect in the pool.
		for (int i = 0; i < pool.length && effect == null; i++) {
			if (pool[i].released)
				effect = pool[i];
		}
		// The pool only runs short when a full effects list dropped some; a spare is made.
		if (effect == null)
			effect = new Effect();
		// All state is reset here because pooled effects are reused.
		effect.released = false;
		effect.done = false;
		effect.expired = false;
		effect.elapsed = 0;
		effect.text = Game.getString(id);
		return effect;
	}

	public void step(int ms) {
		elapsed += ms;
		if (elapsed >= LIFE)
			expired = true;
	}

	public void draw(Graphics g) {
		if (text != null && GameScreen.defaultFont != null)
			GameScreen.defaultFont.drawString(g, text, Game.screenWidth >> 1,
					Game.screenHeight / 3 - elapsed * 20 / LIFE, 17);
		// Set even when nothing was drawn, so an effect without text or font can still be removed.
		done = true;
	}
}
