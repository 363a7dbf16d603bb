package jodd.csselly.selector;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jodd.csselly.CSSellyException;

/**
 * The An+B expression of the nth pseudo-functions: odd, even, an integer, or forms like n, -n+3
 * and 2n+1.
 */
public class PseudoFunctionExpression {

	private static final Pattern AN_B = Pattern.compile("([+-]?\\d*)n(?:\\s*([+-])\\s*(\\d+))?|([+-]?\\d+)");

	protected final int a;
	protected final int b;

	public PseudoFunctionExpression(String expression) {
		String value = expression.trim().toLowerCase(Locale.ROOT);
		value = value.equals("odd") ? "2n+1" : value.equals("even") ? "2n" : value;

		Matcher matcher = AN_B.matcher(value);
		if (!matcher.matches()) {
			throw new CSSellyException("Invalid An+B expression: " + expression);
		}
		if (matcher.group(4) != null) {
			a = 0;
			b = Integer.parseInt(matcher.group(4));
			return;
		}
		String aText = matcher.group(1);
		a = aText.isEmpty() || aText.equals("+") ? 1 : aText.equals("-") ? -1 : Integer.parseInt(aText);
		b = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(2) + matcher.group(3));
	}

	/**
	 * Returns true if value = a*k + b for some k &gt;= 0, or value = b when a is 0.
	 */
	public boolean match(int value) {
		if (a == 0) {
			return value == b;
		}
		int diff = value - b;
		return diff % a == 0 && diff / a >= 0;
	}
}
