/**
 * A pickup a kart can run into: Kart.onCollide reads it for collision types 1, 3 and 5.
 */
public class Item extends Actor {

	/** Item type; of the type 3 items only type 21 does damage. */
	public int itemType;
	/** Health a kart loses on hitting the item. */
	public int damage;

	public Item(int kind) {
		super(kind);
		// Collidable from the start, so karts can run into it.
		collidable = true;
	}
}
