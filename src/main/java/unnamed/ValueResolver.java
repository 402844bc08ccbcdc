package unnamed;

public abstract class ValueResolver {
	public static String resolve (long name, String[] entries) {
		return entries[(int) name];
	}
}
