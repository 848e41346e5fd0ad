/**
 * The boss of a trial race (mode 2, kind 10): a rival whose health is the gauge the player
 * empties.
 * Built while the track loads, after GameScreen has loaded animation group 19 + levelData column
 * 13 for it; that column also picks its kart table row. GameScreen places it on the segment of
 * column 14 and draws health / maxHealth as the trial gauge.
 */
public final class Hud extends Rival {

	public Hud() {
		// Column 13 gives both the animation group (added to 19) and the kart table row.
		super(10, 19 + GameData.levelData[Game.selectedLevel][13],
				GameData.levelData[Game.selectedLevel][13]);
	}
}
