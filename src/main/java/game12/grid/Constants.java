/*
 * Integer codes for four kinds of touchable target.
 */
package game12.grid;

public class Constants {
	// TOUCHED TYPES
	public static final int TOUCHABLE_GAMEPLAY = 0;
	public static final int TOUCHABLE_UI = 1;
	public static final int TOUCHABLE_OVERLAY = 2;
	public static final int TOUCHABLE_RESERVED = 3;
}
