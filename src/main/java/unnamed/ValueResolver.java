/*
 * Looks up one entry of an array by a long index cast to int.
 */
package unnamed;

public abstract class ValueResolver {
	public static String resolve (long index, String[] entries) {
		return entries[(int) index];
	}
}
