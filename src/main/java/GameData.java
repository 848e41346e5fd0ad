/*
 * Reads level, kart and tuning tables once from a binary resource stream into static int arrays,
 * and copies three per-level values into GameScreen when a level is applied. load() must succeed
 * before applyLevel or any reader of levelData, kartData or tuning runs. A failed load leaves
 * loaded false, so a later call reads the stream again from the start. Each record is read field
 * by field in a fixed order: unsigned bytes become 0 to 255, and ints are read as four big-endian
 * bytes.
 */
import java.io.DataInputStream;

public final class GameData implements Constants {
    /**
     * These tables stay null or zero until load() runs, and after a failed read they can hold
     * partly filled arrays.
     */
    public static int levelCount;
	public static int[][] levelData;
    public static int[][] levelSlots;
    public static int[][] levelOptions;
    public static int kartCount;
    public static int[][] kartData;
    public static int[] tuning;
    public static boolean loaded;

	/**
	 * Fixed id tables; load() neither reads nor changes them.
	 */
	public static final int[] levelNameIds = { 570360107, 570360203, 570360387, 570360403,
			570360134, 570360220, 570360316 };
	public static final int[] tierNameIds = { 570360138, 570360078, 570360122 };
	public static final int[] statLabelIds = { 570360393, 570360392, 570360162 };
	public static final int[] itemNameIds = { 570360344, 570360317, 570360230 };
	public static final int[] goalTextIds = {
			570360274, 570360339, 570360213, 570360370, 570360359, 570360350,
			570360234, 570360299, 570360075, 570360305, 570360380, 570360147,
			570360367, 570360372, 570360129, 570360219, 570360271, 570360084,
			570360433, 570360182, 570360302 };
	public static final int[] textIds = { 570360354, 570360283, 570360417, 570360185,
			570360327, 570360073 };


    public static void load() {
        // Once a full read has finished, later calls return at once without touching the stream.
        if (loaded)
            return;
        try {
            final DataInputStream stream = Game.openStream(50332124);
            // One unsigned byte, so there are at most 255 levels; a count of zero gives empty
            // arrays and no level records.
            levelCount = stream.readUnsignedByte();
            GameData.levelData = new int[levelCount][];
            GameData.levelSlots = new int[levelCount][];
            GameData.levelOptions = new int[levelCount][];
            // skipped byte
            stream.readUnsignedByte();

            // Each level record is 59 bytes: six single bytes and ten ints in the field order
            // below, then 6 slot bytes and 7 option bytes. With 7 levels, the two header bytes
            // plus the level block come to 2 + 7 x 59 = 415 bytes.
            for (int j = 0; levelCount > j; j++) {
                GameData.levelData[j] = new int[16];
                GameData.levelData[j][0] = stream.readUnsignedByte();
                GameData.levelData[j][1] = stream.readInt();
                GameData.levelData[j][2] = stream.readInt();
                GameData.levelData[j][3] = stream.readInt();
                GameData.levelData[j][4] = stream.readInt();
                GameData.levelData[j][5] = stream.readInt();
                GameData.levelData[j][6] = stream.readInt();
                GameData.levelData[j][7] = stream.readInt();
                GameData.levelData[j][8] = stream.readUnsignedByte();
                GameData.levelData[j][9] = stream.readInt();
                GameData.levelData[j][10] = stream.readUnsignedByte();
                GameData.levelData[j][11] = stream.readUnsignedByte();
                GameData.levelData[j][12] = stream.readInt();
                GameData.levelData[j][13] = stream.readUnsignedByte();
                GameData.levelData[j][14] = stream.readUnsignedByte();
                GameData.levelData[j][15] = stream.readInt();
                GameData.levelSlots[j] = new int[6];
                for (int k = 0; 6 > k; k++)
                    GameData.levelSlots[j][k] = stream.readUnsignedByte();

                GameData.levelOptions[j] = new int[7];
                for (int l = 0; l < 7; l++)
                    GameData.levelOptions[j][l] = stream.readUnsignedByte();

            }

            GameData.kartCount = stream.readUnsignedByte();
            // Each kart record is 26 bytes: six bytes, four ints, then four bytes. A kartCount of
            // zero leaves an empty table.
            GameData.kartData = new int[kartCount][14];
            for (int index = 0; index < kartCount; index++) {
                kartData[index][0] = stream.readUnsignedByte();
                kartData[index][1] = stream.readUnsignedByte();
                kartData[index][2] = stream.readUnsignedByte();
                kartData[index][3] = stream.readUnsignedByte();
                kartData[index][4] = stream.readUnsignedByte();
                kartData[index][5] = stream.readUnsignedByte();
                kartData[index][6] = stream.readInt();
                kartData[index][7] = stream.readInt();
                kartData[index][8] = stream.readInt();
                kartData[index][9] = stream.readInt();
                kartData[index][10] = stream.readUnsignedByte();
                kartData[index][11] = stream.readUnsignedByte();
                kartData[index][12] = stream.readUnsignedByte();
                kartData[index][13] = stream.readUnsignedByte();
			}

			// 27 tuning bytes follow the karts and end the read.
			tuning = new int[27];
			tuning[0] = stream.readUnsignedByte();
			tuning[1] = stream.readUnsignedByte();
			tuning[2] = stream.readUnsignedByte();
			tuning[3] = stream.readUnsignedByte();
			tuning[4] = stream.readUnsignedByte();
			tuning[5] = stream.readUnsignedByte();
			tuning[6] = stream.readUnsignedByte();
			tuning[7] = stream.readUnsignedByte();
			tuning[8] = stream.readUnsignedByte();
			tuning[9] = stream.readUnsignedByte();
			tuning[10] = stream.readUnsignedByte();
			tuning[11] = stream.readUnsignedByte();
			tuning[12] = stream.readUnsignedByte();
			tuning[13] = stream.readUnsignedByte();
			tuning[14] = stream.readUnsignedByte();
			tuning[15] = stream.readUnsignedByte();
			tuning[16] = stream.readUnsignedByte();
			tuning[17] = stream.readUnsignedByte();
			tuning[18] = stream.readUnsignedByte();
			tuning[19] = stream.readUnsignedByte();
			tuning[20] = stream.readUnsignedByte();
			tuning[21] = stream.readUnsignedByte();
			tuning[22] = stream.readUnsignedByte();
			tuning[23] = stream.readUnsignedByte();
			tuning[24] = stream.readUnsignedByte();
			tuning[25] = stream.readUnsignedByte();
			tuning[26] = stream.readUnsignedByte();
			stream.close();
			// Set only after every table has been read, so a short or broken stream leaves it
			// false.
			loaded = true;
            return;
        } catch (final Exception ex) {
            return;
		}
	}

    /**
     * Assumes load() has succeeded and level is below levelCount; otherwise this throws.
     */
    public static void applyLevel(int level) {
        // Fields 8 and 11 are single unsigned bytes, so resultTimer and lapLimit range from 0 to
        // 255; field 1 is a full int.
        GameScreen.resultTimer = levelData[level][8];
        GameScreen.lapLimit = levelData[level][11];
        GameScreen.reservedValue = levelData[level][1];
    }
}
