package jodd.util;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * Returns true if the string starts with the character.
	 */
	public static boolean startsWithChar(String string, char c) {
		return !string.isEmpty() && string.charAt(0) == c;
	}
}
