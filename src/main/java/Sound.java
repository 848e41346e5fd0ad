/**
 * A sound effect by resource id: the type of Actor.sound.
 */
public final class Sound {

	/**
	 * The resource id passed to Game.playSound; it is fixed for the sound's life.
	 */
	private final int id;

	public Sound(int id) {
		this.id = id;
	}

	/** Plays the sound once; nothing happens when sound is off or the file is absent. */
	public void play() {
		Game.playSound(id, false);
	}
}
