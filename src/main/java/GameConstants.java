/**
 * Holds fixed tables of small integers that any implementing class, such as GameCanvas, can name
 * without qualification. Fourteen of them have exactly five top-level entries, so a single index
 * from 0 to 4 can pick the matching entry of each. The rest are indexed on their own and have
 * nine, thirteen or fourteen entries. Interface fields are implicitly public, static and final,
 * but final pins only the array reference, so element values can still be written at run time and
 * every user would then see the change.
 */
public interface GameConstants {

	/**
	 * Frames per character: the records of /data<n>, and the bound of a sprite frame id.
	 * Values run from 60 to 84, one short per index 0 to 4, like the four tables that follow.
	 */
	public static final short[] frameCounts =
		{ 84, 60, 63, 71, 81 };

	/**
	 * Sprite images per character: the records of /spr<n>.
	 * Values run from 132 to 160, the largest of the five-step tables but still well inside short
	 * range.
	 */
	public static final short[] spriteCounts = { 149, 160, 132, 148, 158 };

	/**
	 * Effect part frames per character: the records of /effects_parts<n>.
	 * Five entries between 27 and 40; index 1 holds the smallest, 27.
	 */
	public static final short[] effectPartCounts =
		{ 39, 27, 40, 30, 37 };

	/**
	 * Per character, the x a frame's part offsets count from.
	 * Entries 1 to 3 are all 65, so indices 1, 2 and 3 give the same value; only index 0 (55) and
	 * index 4 (63) differ.
	 */
	public static final short[] spriteAnchorX =
		{ 55, 65, 65, 65, 63 };

	/**
	 * Per character, the y a frame's part offsets count from.
	 * Entries 2 to 4 are all 75, so only index 0 (55) and index 1 (73) stand apart.
	 */
	public static final short[] spriteAnchorY =
		{ 55, 73, 75, 75, 75 };

	/**
	 * Per character and effect (attack move minus 8), the effect part frame of each step; -1
	 * draws nothing.
	 * Five groups of twelve rows, with rows of differing lengths. Row 9 is empty in groups 0 and
	 * 4, so a loop over it runs zero times. Rows 10 and 11 hold identical values in every group.
	 * Group 1 is the only group with negative entries (-1).
	 */
	public static final short[][][] effectFrames = {
		{
			{ 32, 33, 34, 35 },
			{ 29, 30, 31 },
			{ 0, 1 },
			{ 2, 3, 4, 5, 6 },
			{ 7, 8, 9, 0, 11 },
			{ 12, 13, 14, 15, 16 },
			{ 17, 18, 19, 20 },
			{ 21, 22, 23 },
			{ 24, 25, 26, 27, 28 },
			new short[0],
			{ 36, 37, 38 },
			{ 36, 37, 38 } },
		{
			{ 21, 22, 23, 24 },
			{ -1, -1, -1, 12 },
			{ 18, 19, 20 },
			{ 13, 15, 16, 17 },
			{ 0 },
			{ 1, 2, 3 },
			{ 4, 5, 6, 7 },
			{ -1 },
			{ 9, 10, 11 },
			{ 0 },
			{ 25, 26 },
			{ 25, 26 } },
		{
			{ 35, 36, 37, 38 },
			{ 39, 27, 28, 29, 30, 31 },
			{ 0, 1 },
			{ 2, 3, 4, 5, 6 },
			{ 7, 8, 9, 10, 11, 12 },
			{ 13, 14, 15 },
			{ 16, 17, 18, 19, 20 },
			{ 21, 22, 23 },
			{ 24, 25, 26 },
			{ 34 },
			{ 32, 33, 34 },
			{ 32, 33, 34 } },
		{
			{ 24, 25, 26 },
			{ 20, 21, 22, 23 },
			{ 0, 1, 2, 3 },
			{ 4, 5, 6, 7 },
			{ 0 },
			{ 11, 12, 13 },
			{ 8, 9, 10 },
			{ 14, 15, 16 },
			{ 17, 18, 19 },
			{ 29 },
			{ 27, 28, 29 },
			{ 27, 28, 29 } },
		{
			{ 34, 35, 36 },
			{ 0, 1, 2, 3 },
			{ 4 },
			{ 7, 8, 9 },
			{ 10, 11, 12, 13, 14, 15, 16, 17 },
			{ 18, 19, 20, 21 },
			{ 22, 23, 24, 25 },
			{ 26, 27, 28 },
			{ 29, 30, 31 },
			new short[0],
			{ 32, 33 },
			{ 32, 33 } } };

	/**
	 * Per character and move, the fighter's x offset at each step.
	 * Five groups of 23 signed rows, with values from -31 to 45. Row 5 of group 3 is empty. In
	 * every group row 22 is by far the longest, for example 28 values in group 0 and 32 in group
	 * 1, while the other rows hold at most eleven.
	 */
	public static final short[][][] frameOffsets = {
		{
			{ 0 },
			{ 0, 0, 0, 0 },
			{ 0, 3, 4, 4, 6, -1 },
			{ -1, 0, 7, 14, 5, 0 },
			{ 0, 3, 5, 3, 5, 3, 0, 3, 5, 3 },
			{ 0, 3, 9, 9, 9, 9, 0 },
			{ 2, -2 },
			{ 0 },
			{ 0, 10, 10 },
			{ 15, 0, -6, 23, 23, 14, 11, 3 },
			{ 0, 1, 15, 15 },
			{ 0, 1, 18, 18, -1 },
			{ 0, 0, -1, 10, 10, 7, 1 },
			{ 0, 8, 17, 12, 28, 28, 12, 17 },
			{ 0, 8, 19, 34, 34, 11 },
			{ 0, 4, 24, 14, 6, 20, 20, 16 },
			{ 0, 0, 0 },
			{ 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0 },
			{ 0, 0, -4, -27, 0, -3, 18 },
			{ -1, -3 },
			{ -4, 4, 19, 33, 33, 8, -3, 14, 14, -3, -3, -3, 7, 7, 5, 8, 31, 21, 15, 29, 29, 25, 45, 44, 26, 25, 25, -2 } },
		{
			{ 0, 0, 0, 0, 0 },
			{ 0, -1, -1, 0, -2 },
			{ 0 },
			{ 0, -1, -14, -2 },
			{ 0, -12, 1, 2 },
			{ 0, 0, 0, 0, 0, 0, 0 },
			{ -8, -8, -8 },
			{ 0 },
			{ 0, 9, 16, 16, 23 },
			{ 0, -12, 8, 31, 23, 23, 1 },
			{ 0, 6, 7, 0, 10, 10, 11, 4 },
			{ 0, 6, 12, 11, 11, 4, 4 },
			{ 0, 12, 13, 13, 13 },
			{ 0, -5, -17, -1, -1, -17, -4 },
			{ 0, 19, 26, 16, 16, 26, 19 },
			{ 0, 16, 20, 30, 30, 27, 19 },
			{ 0, 0, 0 },
			{ 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0 },
			{ 17, 17 },
			{ 0, 5, 11, 10, 10, 3, 0, 11, 10, 3, 0, 15, 23, 14, 14, 23, 15, 0, 5, 6, -1, 4, 4, 1, 0, 14, 19, 28, 28, 23, 15, 0 } },
		{
			{ 0, 0, 0, 0, 0, 0 },
			{ 0, -1, -1, -1, 0, -1 },
			{ 0 },
			{ 0, -1, -3, -4, -6, -3 },
			{ 0, -6, -6, -3, 2, 3 },
			{ 0, 0, 0, 0, 0, 0, 0 },
			{ 12, -4 },
			{ 0 },
			{ 0, -12, 8, 8, 0 },
			{ 0, 9, 6, 23, 30, 30, 30, 23, 6, 9 },
			{ 0, -6, 12, 12 },
			{ 0, -7, 8, 8, 0, -4 },
			{ 0, -3, 9, 0, 0, -3 },
			{ 0, -8, 0, 0, -8, 0 },
			{ 0, 21, 37, 37, 16, 21, -4 },
			{ 0, -7, 5, 23, 23, 16, 21, -3 },
			{ 0, 0, 0 },
			{ 0, 0, 0 },
			{ 0, -4, -15, -28, -30, -31, -25 },
			{ 0, -4, -15, -28, -30, -31, -25 },
			{ 0, 0, 0, 0, 0, 0 },
			{ 0, -2 },
			{ 0, -4, 20, 38, 38, 17, 20, -3, -3, 10, 10, 5, 0, 10, 10, 5, 0, 0, 15, 15, -6, 0, 26, 26, 26, 20, 0 } },
		{
			{ 0, 0, -1, 0 },
			{ 0, 0, -1, 0 },
			{ 0 },
			{ 0, 16, 25, 23, 17, 2 },
			{ 0, -10, -13, -15, -10, 1 },
			new short[0],
			{ -6, -10 },
			{ 0 },
			{ 0, 8, 8, 0 },
			{ 0, 11, 7, 15, 15, 6, 7, 11 },
			{ 0, -1, -8, 17, 17, 4 },
			{ 0, -8, 18, 18, 4 },
			{ 0, 7, 7, 3, 0, 3 },
			{ 0, -1, 2, -13, -3, 22, 22, -2 },
			{ 0, -6, 1, 27, 27, 1, -6 },
			{ 0, 0, 0, 0, -12, -10, -10, -1, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 7, 1, 0, 0 },
			{ 11, 11 },
			{ -17, 8, 8, -7, -19, 7, 7, -9, -11, -17, -10, 20, 20, -10, -10, -14, 11, 11, 0, -5, -22, -11, -10, -10, -18, -11 } },
		{
			{ 0, 0, 0, 0, 0 },
			{ 0, 1, -1, -2, -1, 1 },
			{ 0, 0 },
			{ 0, 14, 18, 4 },
			{ 0, 8, 5, 5, 4 },
			{ 0, 0, 0, 0, 0, 0, 0 },
			{ -5, -3 },
			{ 0 },
			{ 0, 0, 1, -1, 13, 13, 13, 13, 13, 3 },
			{ 0, 0, 11, 32, 32, 28, 11, 0 },
			{ 3, 10, 16, 16, 10, 11, 8 },
			{ 0, -6, -2, 7, 22, 22, 21, 20, 1, 0 },
			{ 9, 9, 9, 17, 17, -2 },
			{ 0, -8, -13, 6, 6, 14, -2 },
			{ -3, 3, -5, 8, 26, 26, 24, 8, 24, -3 },
			{ -1, 10, 5, 11, 14, 22, 22, 22, 20, 8, 5 },
			{ 0, 0, 0 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0 },
			{ 0, 0 },
			{ -2, -5, 3, 3, -2, 9, 22, 22, 20, 9, -2, -14, -16, 2, 2, 9, -12, 2, 2, 9, -4, -9, -5, 4, 19, 19, 19, 19, 0, 0 } } };

	/**
	 * Per character and move (animation state 0 to 22), the frame drawn at each step; a frame
	 * held for two steps is the one that hits.
	 * Same outer shape as frameOffsets, five groups of 23 rows, and every value is non-negative. A
	 * row here need not match the length of the same row there: in group 0, row 5 has eight
	 * entries here but seven in frameOffsets. Code that pairs the two tables must therefore bound
	 * each row by its own length.
	 */
	public static final short[][][] moveFrames = {
		{
			{ 0 },
			{ 0, 1, 0, 1 },
			{ 12, 13, 6, 7, 14, 15 },
			{ 17, 18, 19, 20, 21, 22 },
			{ 2, 3, 4, 5, 4, 3, 2, 9, 10, 9 },
			{ 13, 51, 52, 53, 54, 54, 53, 51 },
			{ 66, 68 },
			{ 56 },
			{ 57, 65, 65 },
			{ 58, 59, 60, 61, 61, 62, 63 },
			{ 0, 24, 25, 25 },
			{ 0, 26, 27, 27, 28 },
			{ 0, 26, 8, 11, 11, 64, 28 },
			{ 0, 29, 30, 31, 32, 32, 31, 30 },
			{ 33, 34, 35, 36, 36, 37 },
			{ 29, 37, 38, 39, 40, 23, 23, 31 },
			{ 55, 55, 55 },
			{ 41, 41, 41 },
			{ 41, 42, 43, 44, 45 },
			{ 41, 42, 43, 44, 45 },
			{ 45, 46, 47, 48, 49, 50, 30 },
			{ 67, 69 },
			{ 33, 34, 35, 36, 36, 37, 26, 27, 27, 28, 26, 8, 11, 11, 64, 37, 38, 39, 40, 23, 23, 31, 32, 32, 31, 30 } },
		{
			{ 5, 4, 6, 7, 8 },
			{ 5, 4, 6, 7, 8 },
			{ 0 },
			{ 0, 1, 2, 3 },
			{ 3, 2, 1, 0 },
			{ 35, 58, 58, 58, 58, 59, 12 },
			{ 54, 54, 54 },
			{ 53 },
			{ 53, 55, 56, 56, 57 },
			{ 53, 37, 46, 47, 48, 48, 45 },
			{ 0, 29, 30, 31, 32, 32, 33, 25 },
			{ 0, 21, 22, 23, 23, 24, 25 },
			{ 0, 22, 27, 28, 28 },
			{ 0, 9, 10, 11, 11, 10, 12 },
			{ 0, 19, 18, 20, 20, 18, 19 },
			{ 0, 14, 15, 17, 17, 18, 19 },
			{ 38, 38, 38 },
			{ 41, 41, 41 },
			{ 41, 42, 43, 44 },
			{ 41, 42, 43, 44 },
			{ 49, 50, 51, 52, 53, 0 },
			{ 57, 57 },
			{ 5, 21, 22, 23, 23, 24, 5, 22, 23, 24, 5, 19, 18, 20, 20, 18, 19, 5, 29, 30, 31, 32, 32, 34, 5, 14, 15, 17, 17, 18, 19, 5 } },
		{
			{ 5, 0, 1, 2, 3, 4 },
			{ 5, 0, 1, 2, 3, 4 },
			{ 0 },
			{ 5, 6, 7, 8, 9, 10 },
			{ 10, 9, 8, 7, 6, 5 },
			{ 37, 12, 36, 34, 33, 33, 12 },
			{ 55, 56 },
			{ 45 },
			{ 45, 48, 26, 26, 45 },
			{ 5, 44, 45, 46, 47, 47, 47, 46, 45, 44 },
			{ 5, 11, 13, 13 },
			{ 5, 14, 15, 15, 16, 17 },
			{ 0, 19, 20, 21, 21, 22 },
			{ 5, 27, 28, 28, 27, 5 },
			{ 5, 23, 25, 25, 24, 23, 17 },
			{ 5, 30, 31, 32, 32, 24, 23, 22 },
			{ 35, 35, 35 },
			{ 38, 38, 38 },
			{ 5, 38, 39, 40, 42, 41, 43 },
			{ 5, 38, 39, 40, 42, 41, 43 },
			{ 43, 50, 51, 52, 53 },
			{ 57, 58, 59 },
			{ 5, 17, 23, 25, 25, 24, 23, 17, 14, 15, 15, 16, 17, 15, 15, 16, 17, 11, 13, 13, 30, 31, 32, 32, 24, 23, 49, 5 } },
		{
			{ 0, 1, 2, 3 },
			{ 0, 1, 2, 3 },
			{ 0 },
			{ 6, 7, 8, 9, 4, 5 },
			{ 9, 8, 7, 6, 5, 4 },
			{ 10, 18, 19, 19, 20, 21, 21 },
			{ 59, 60 },
			{ 56 },
			{ 56, 55, 55, 56 },
			{ 56, 61, 32, 33, 33, 34, 32, 61 },
			{ 0, 8, 25, 48, 48, 51 },
			{ 0, 29, 47, 47, 50 },
			{ 42, 43, 43, 44, 45, 46 },
			{ 0, 10, 13, 14, 15, 16, 16, 17 },
			{ 0, 10, 11, 12, 12, 11, 10 },
			{ 10, 14, 25, 26, 27, 28, 28, 29, 30 },
			{ 21, 22, 22, 23 },
			{ 36, 36, 36 },
			{ 36, 38, 39, 40, 41 },
			{ 36, 38, 39, 40, 41 },
			{ 41, 53, 54, 63, 64, 61, 0 },
			{ 57, 58 },
			{ 25, 48, 48, 49, 29, 47, 47, 49, 0, 10, 11, 12, 12, 11, 0, 15, 16, 16, 31, 25, 26, 27, 28, 28, 29, 0 } },
		{
			{ 3, 2, 1, 0, 1, 2 },
			{ 3, 2, 1, 0, 1, 2 },
			{ 0, 6 },
			{ 3, 6, 8, 9 },
			{ 3, 9, 8, 7, 6 },
			{ 3, 10, 11, 12, 13, 13, 15, 16, 17 },
			{ 68, 69 },
			{ 18 },
			{ 18, 41, 42, 43, 44, 44, 45, 45, 46, 47 },
			{ 18, 19, 20, 21, 21, 22, 20, 23 },
			{ 41, 54, 55, 55, 57, 58, 59 },
			{ 56, 62, 63, 64, 64, 65, 4, 60 },
			{ 48, 49, 50, 51, 51, 52 },
			{ 10, 29, 30, 31, 31, 32, 33 },
			{ 10, 55, 24, 25, 26, 26, 27, 25, 28, 10 },
			{ 10, 34, 35, 36, 37, 38, 38, 39, 40, 17, 10 },
			{ 14, 14, 14 },
			{ 72, 72, 72 },
			{ 72, 73, 74, 75, 76, 77, 78 },
			{ 72, 73, 74, 75, 76, 77, 78 },
			{ 79, 80, 75, 18, 0, 1 },
			{ 70, 71 },
			{ 41, 54, 55, 55, 57, 25, 26, 26, 27, 25, 10, 29, 30, 31, 31, 32, 33, 31, 31, 32, 3, 56, 62, 63, 64, 64, 65, 4, 60, 3 } } };

	/**
	 * The first stat bar of screen 13 (0 to 5), also the defence in computeDamage.
	 * Five ints, one per group index, ranging from 2 to 5.
	 */
	public static final int[] healthBars =
		{ 3, 3, 2, 4, 5 };

	/**
	 * The second stat bar of screen 13 (0 to 5).
	 * Five ints, one per group index, ranging from 3 to 5.
	 */
	public static final int[] speedBars =
		{ 4, 4, 5, 4, 3 };

	/**
	 * The third stat bar of screen 13 (0 to 5), also the attack power in computeDamage and
	 * the pace of the CPU.
	 * Five ints; indices 0, 3 and 4 share the value 5.
	 */
	public static final int[] powerBars =
		{ 5, 3, 2, 5, 5 };

	/**
	 * The fourth stat bar of screen 13 (0 to 5).
	 * Five ints, each either 3 or 4.
	 */
	public static final int[] frameSizes =
		{ 4, 3, 4, 3, 3 };

	/**
	 * Indexed by the player's attack move minus 8: the moves the CPU may answer it with.
	 * Nine rows of two to four ints, unlike the five-entry tables. Every value is 8, 9, 12 or 15.
	 * Rows 2 to 4 are identical, and so are rows 5 to 7.
	 */
	public static final int[][] counterMoves = {
		{ 9, 15 },
		{ 15, 8 },
		{ 15, 12, 9, 15 },
		{ 15, 12, 9, 15 },
		{ 15, 12, 9, 15 },
		{ 12, 9, 8 },
		{ 12, 9, 8 },
		{ 12, 9, 8 },
		{ 15, 12, 15 } };

	/**
	 * Five rows of three or four ints, all between 8 and 15; row 4 is row 3 with 12 inserted after
	 * the leading 11.
	 */
	public static final int[][] lookupGroups = {
		{ 10, 13, 15, 8 },
		{ 10, 13, 9 },
		{ 11, 12, 9 },
		{ 11, 14, 15 },
		{ 11, 12, 14, 15 } };

	/**
	 * Fourteen entries; from index 6 onward every value is 116, so any lookup past index 5 returns
	 * that one constant.
	 */
	public static final int[] codeTable = { 123, 115, 102, 98, 106, 113, 116,
		116, 116, 116, 116, 116, 116, 116 };

	/**
	 * Thirteen entries; from index 5 onward every value is 83.
	 */
	public static final int[] codeOffsets = { 105, 114, 114, 102, 90, 83, 83,
		83, 83, 83, 83, 83, 83 };

	/**
	 * Maps indices 0 to 5 to themselves and every index from 6 to 13 to 4; for example,
	 * stepTable[9] is 4.
	 */
	public static final int[] stepTable = { 0, 1, 2, 3, 4, 5, 4, 4, 4, 4, 4, 4,
		4, 4 };

	/**
	 * Nonzero only at the even indices 6, 8, 10 and 12, where it holds 8192, which is 1 << 13, a
	 * single set bit; every other entry is 0.
	 */
	public static final int[] flagTable = { 0, 0, 0, 0, 0, 0, 8192, 0, 8192, 0,
		8192, 0, 8192, 0 };

	/**
	 * Per character, the round intro's walk-in: triplets of x offset, y offset and frame.
	 * Five rows of lengths 60, 93, 72, 114 and 60, each a multiple of three. Values lie between
	 * -20 and 88, inside byte range, so these int literals narrow to byte in the initializer
	 * without casts.
	 */
	public static final byte[][] walkInScript = {
		{ 67, 36, 54, 41, 27, 54, 18, 18, 54, 10, 9, 53, 0, 0, 51, 0, 0, 12, 0,
			0, 76, 0, 0, 77, 0, 0, 78, 0, 0, 79, 0, 0, 80, 0, 0, 81, 0, 0, 82,
			0, 0, 83, 0, 0, 81, 0, 0, 12, 0, 0, 13, 0, 0, 6, 0, 0, 7, 0, 0, 0 },
		{ 77, 0, 0, 64, 0, 1, 46, 0, 2, 23, 0, 2, 0, 0, 4, 0, 0, 5, 0, 0, 6, 0,
			0, 7, 0, 0, 8, 0, 0, 7, 0, 0, 8, 0, 0, 7, 0, 0, 8, 0, 0, 7, 0, 0, 9,
			0, 0, 10, -15, 0, 11, 0, 0, 10, -15, 0, 11, 0, 0, 10, -15, 0, 11, 0,
			0, 10, 0, 0, 14, -20, 0, 47, -20, 0, 51, -20, 0, 52, 0, 0, 4, 0, 0,
			5, 0, 0, 6, 0, 0, 7, 0, 0, 8 },
		{ 57, 35, 33, 24, 17, 33, 11, 7, 33, 5, 0, 37, 0, 0, 45, -5, 0, 5, -5,
			0, 19, -5, 0, 20, 0, 0, 21, 0, 0, 22, -5, 0, 5, -5, 0, 14, -16, 0,
			15, -9, 0, 16, 0, 0, 17, 0, 0, 60, 0, 0, 61, -5, 0, 62, -5, 0, 5,
			-5, 0, 0, -5, 0, 1, -5, 0, 2, -5, 0, 3, -5, 0, 4 },
		{ 88, 0, 4, 62, 0, 5, 46, 0, 6, 38, 0, 7, 22, 0, 8, 16, 0, 9, 16, 0, 4,
			6, 0, 5, 0, 0, 6, 0, 0, 7, 0, 0, 8, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0,
			3, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0,
			0, 3, 0, 0, 0, 8, 0, 25, -13, 0, 48, 0, 0, 0, 0, 0, 13, 0, 0, 14,
			-9, 0, 66, -9, 0, 67, -9, 0, 68, -9, 0, 69, -9, 0, 70, 0, 0, 0, 0,
			0, 1, 0, 0, 2, 0, 0, 3 },
		{ 67, 35, 36, 36, 30, 37, 13, 30, 38, 0, 10, 39, 0, 0, 47, 0, 0, 0, 0,
			0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 2, 0, 0, 1, 0, 0, 10, 0, 0, 11, 0, 5,
			12, 0, 15, 13, 0, 20, 13, 0, 15, 15, 0, 5, 16, 0, 0, 17, 0, 0, 3 } };
}
