/**
 * Holds constant tables for any class that implements this interface. Nine one-dimensional arrays
 * each have exactly five entries, so any index from 0 to 4 is valid in all of them. patternLengths
 * and scriptData are jagged two-dimensional tables whose rows differ in length.
 */
public interface GameData {
	public static final short[] xOffsets = {
		84,    60,    63,    71,    81,
	};

	public static final short[] yOffsets = {
		149, 160, 132, 148, 158,
	};

	public static final short[] widths = {
		39,  27,  40,  30,  37,
	};

	public static final short[] heights = {
		55,	65,	65,	65,	63,
	};

	public static final short[] speeds = {
 55,	  73,    75,    75,    75
	};

	public static final int[] counts = {
 3,    3,    2,    4,    5
	};
    	public static final int[] frameCounts = {
		4,4,5,4,3};
	public static final int[] damages = {
 5,3,2,5,5
	};

	public static final int[] steps = {
		4,3,4,3,3};

	/**
	 * Nine rows of two to four entries each, so code reading a row must use that row's own length;
	 * a fixed inner bound of four would overrun the two-entry rows 0 and 1.
	 */
	public static final int[][] patternLengths = {
		{9, 15},
		{15, 8},
		{15, 12, 9,15},
		{15, 12, 9,15},
		{15, 12, 9,15},
		{12,9, 8},
		{12,9, 8},
		{12,9, 8},
		{15, 12, 15},
	};

	/**
	 * Five byte rows of unequal length; the signed byte range of -128 to 127 covers the negative
	 * entries such as -20 and the largest entry, 83.
	 */
	public static final byte[][] scriptData = {
			{35,36,54,25,27,54,10,18,54,10,9,53,0,0,51,0,0,12,0,0,76,0,0,77,0,0,78,0,0,79,0,0,80,0,0,81,0,0,82,0,0,83,0,0,81,0,0,12,0,0,13,0,0,6,0,0,7,0,0,0},
			{45,0,0,40,0,1,30,0,2,15,0,2,0,0,4,0,0,5,0,0,6,0,0,7,0,0,8,0,0,7,0,0,8,0,0,7,0,0,8,0,0,7,0,0,9,0,0,10,-15,0,11,0,0,10,-15,0,11,0,0,10,-15,0,11,0,0,10,0,0,
 14,-20,0,47,-20,0,51,-20,0,52,0,0,4,0,0,5,0,0,6,0,0,7,0,0,8},
			{25,35,33,0,17,33,-5,7,33,-3,0,37,0,0,45,-5,0,5,-5,0,19,-5,0,20,0,0,21,0,0,22,-5,0,5,-5,0,14,-16,0,15,-9,0,16,0,0,17,0,0,60,0,0,61,-5,0,62,-5,0,5,-5,0,0,-5,0,1,-5,0,2,-5,0,3,-5,0,4},
			{56,0,4,38,0,5,30,0,6,30,0,7,22,0,8,16,0,9,16,0,4,6,0,5,0,0,6,0,0,7,0,0,8,0,0,0,0,0,1,0,0,2,0,0,3,0,0,0,0,0,1,0,0,2,0,0,3,0,0,0,0,0,1,0,0,2,0,0,3,0,0,0,8,0,25,-13,0,48,0,0,0,0,0,13,0,0,14,
 -9,0,66,-9,0,67,-9,0,68,-9,0,69,-9,0,70,0,0,0,0,0,1,0,0,2,0,0,3},
 {35,35,36,20,30,37,5,30,38,0,10,39,0,0,47,0,0,0,0,0,1,0,0,2,0,0,3,0,0,2,0,0,1,0,0,10,0,0,11,0,5,12,0,15,13,0,20,13,0,15,15,0,5,16,0,0,17,0,0,3},

	};
}
