/*
 * Fills a two-slot string table at class load; lookupLabel hands it with an index to
 * ValueResolver.resolve.
 */
package unnamed;

public abstract class LabelTable {
	public static final String[] entries = new String [2];
	static {
		entries[0] = "";
		entries[1] = "";
	}
	
	public static String lookupLabel (long index) {
		return ValueResolver.resolve(index, entries);
	}
}
