/**
 * Resource ids and fixed values of the race scene. Ids follow the loader's layout: type in bits
 * 24-28, bit 29 for a pack entry, pack in bits 16-23 (255 = the current locale's pack), entry or
 * classpath file ("/" + hex) in the low 15 bits. The data set is made by src/build/DataGen.java
 * from src/main/data.
 */
public interface Constants {

	/** Track file per level and mode: index level * 2, plus 1 for mode 2 (files /2a0../2ad). */
	public static final int[] TRACK_FILES = { 0x030002A0, 0x030002A1, 0x030002A2, 0x030002A3,
			0x030002A4, 0x030002A5, 0x030002A6, 0x030002A7, 0x030002A8, 0x030002A9, 0x030002AA,
			0x030002AB, 0x030002AC, 0x030002AD };

	/** Sky strip per level, tiled from the top of the view (files /2b0../2b6). */
	public static final int[] SKY_RES = { 0x020002B0, 0x020002B1, 0x020002B2, 0x020002B3,
			0x020002B4, 0x020002B5, 0x020002B6 };

	/** Ground strip per level, tiled just above the horizon (files /2b8../2be). */
	public static final int[] GROUND_RES = { 0x020002B8, 0x020002B9, 0x020002BA, 0x020002BB,
			0x020002BC, 0x020002BD, 0x020002BE };

	/** Road colour per level. */
	public static final int[] roadColors = { 0x606068, 0x686C70, 0x8A7A5E, 0x8C94A4, 0x7A6C56,
			0x6A5C58, 0x484850 };

	/** Colour of the road's shoulders and centre stripes per level. */
	public static final int[] stripeColors = { 0xD03030, 0xE8E8E8, 0xC89038, 0x3060C0, 0xE0D040,
			0xB05020, 0x30C0C0 };

	/** Scale percentages of the track sprites, handed (as a copy) to the sequence loader. */
	public static final int[] spriteScales = { 100, 70, 50, 35, 25, 18, 12 };

	/** String ids of the 8 kart names. */
	public static final int[] kartNameIds = { 0x21FF0276, 0x21FF0277, 0x21FF0278, 0x21FF0279,
			0x21FF027A, 0x21FF027B, 0x21FF027C, 0x21FF027D };

	/** String ids of the mode-2 race title per level. */
	public static final int[] levelTitleIds = { 0x21FF0280, 0x21FF0281, 0x21FF0282, 0x21FF0283,
			0x21FF0284, 0x21FF0285, 0x21FF0286 };

	/** String ids of the mode-2 win banner per level. */
	public static final int[] winIds = { 0x21FF028A, 0x21FF028A, 0x21FF028A, 0x21FF028A,
			0x21FF028A, 0x21FF028A, 0x21FF028A };

	/** String ids of the mode-2 loss banner per level. */
	public static final int[] loseIds = { 0x21FF028B, 0x21FF028B, 0x21FF028B, 0x21FF028B,
			0x21FF028B, 0x21FF028B, 0x21FF028B };

	/** String ids of the text shown when mode 1 of a level is first won (nitro). */
	public static final int[] nitroIds = { 0x21FF028C, 0x21FF028C, 0x21FF028C, 0x21FF028C,
			0x21FF028C, 0x21FF028C, 0x21FF028C };

	/** String ids of the race hint per level, shown after the first race banner. */
	public static final int[] worldHints = { 0x21FF029E, 0x21FF029F, 0x21FF02A0, 0x21FF02A1,
			0x21FF02A2, 0x21FF02A3, 0x21FF02A4 };

	/** String ids of the short texts that pop up when the boss kart is hit. */
	public static final int[] hintIds = { 0x21FF0294, 0x21FF0295, 0x21FF0296, 0x21FF0297 };

	/** Race music, one picked at random per race; 0 plays the menu music. */
	public static final int[] startSounds = { 184549800, 184549743, 184549977, 184549939 };

	/** Health bar colour per damage level 0..3. */
	public static final int[] healthColors = { 0x30C030, 0xE0E030, 0xF08020, 0xE02020 };

	/** Screen position of the projection centre; the horizon is at projCenterY. */
	public static final int projCenterX = 120;
	/**
	 * Prop.render puts a point at depth d on screen row (cameraZ - height) * 200 / d +
	 * projCenterY, so a point level with the camera lies on the horizon and lower points fall
	 * below it. Columns work the same way: rx * 200 / d + projCenterX, plus the shake offset. For
	 * example, a point 1024 below the camera at depth 2048 is drawn 100 px under the horizon, on
	 * row 212.
	 */
	public static final int projCenterY = 112;

	/** Clip height of the 3-D view. */
	public static final int skyHeight = 320;

	/** Bottom of the sky and ground fills. */
	public static final int groundBottom = 320;
}
