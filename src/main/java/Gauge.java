/**
 * Race HUD gauge set-up run once while a race loads; its one caller needs only the construction.
 */
public final class Gauge {

	/**
	 * Holds no state; constructing it is all the set-up there is.
	 */
	public Gauge() {
	}
}
