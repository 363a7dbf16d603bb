/*
 * Turns a query into selectors, each a list of CssSelector compounds linked by the combinator
 * stored on the earlier one. One instance per parse holds the query and the cursor pos, which
 * every helper reads through peek and only moves forward. Pseudo-function arguments are cut out as
 * raw text and parsed by the function registered under that name.
 */
package jodd.csselly;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jodd.csselly.selector.PseudoFunction;
import jodd.csselly.selector.PseudoFunctions;

/**
 * Parses CSS queries: comma-separated selectors, each a chain of compounds joined by combinators.
 */
public class CSSelly {

	private static final Pattern NAME = Pattern.compile("[\\w-]+");
	private static final Pattern ESCAPE = Pattern.compile("\\\\(?:([0-9a-fA-F]{1,6})\\s?|(.))", Pattern.DOTALL);
	private static final Map<String, PseudoFunction<Object>> PSEUDO_FUNCTIONS = new HashMap<>();

	static {
		// Registers each concrete nested PseudoFunction of PseudoFunctions under its query name; a
		// reflective failure makes class initialisation fail.
		for (Class<?> type : PseudoFunctions.class.getDeclaredClasses()) {
			if (PseudoFunction.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
				try {
					@SuppressWarnings("unchecked")
					PseudoFunction<Object> pseudoFunction = (PseudoFunction<Object>) type.getDeclaredConstructor().newInstance();
					PSEUDO_FUNCTIONS.put(pseudoFunction.getPseudoFunctionName(), pseudoFunction);
				} catch (ReflectiveOperationException ex) {
					throw new CSSellyException(ex);
				}
			}
		}
	}

	protected final String query;
	protected int pos;

	protected CSSelly(String query) {
		this.query = query;
	}

	/**
	 * Parses a query into selectors, one list of compounds per comma-separated selector.
	 */
	public static List<List<CssSelector>> parse(String query) {
		CSSelly parser = new CSSelly(query);
		List<List<CssSelector>> selectors = new ArrayList<>();
		// A do-while, so an empty query or a trailing comma still reaches parseCompound and fails
		// with Selector expected.
		do {
			selectors.add(parser.parseSelector());
		} while (parser.take(','));

		// Leftover input, such as [x] in a[x], is rejected here.
		if (parser.pos < query.length()) {
			throw parser.error("Unexpected character");
		}
		return selectors;
	}

	/**
	 * Replaces CSS escapes: a backslash and 1 to 6 hex digits (with one whitespace after them)
	 * by that code point, and a backslash and any other character by that character.
	 */
	public static String unescape(String text) {
		// quoteReplacement keeps dollar signs and backslashes literal. Example: \48 plus one space
		// becomes code point 0x48, H, so \48 ello gives Hello.
		return ESCAPE.matcher(text).replaceAll(m -> Matcher.quoteReplacement(
			m.group(1) == null ? m.group(2) : Character.toString(Integer.parseInt(m.group(1), 16))));
	}

	/**
	 * Parses one selector. A leading combinator makes it relative, after an implicit :scope.
	 */
	protected List<CssSelector> parseSelector() {
		List<CssSelector> selectors = new ArrayList<>();
		// Skipped first, so leading spaces alone never become a relative descendant combinator.
		skipWhitespace();
		Combinator combinator = parseCombinator();
		if (combinator != null) {
			CssSelector scope = new CssSelector();
			// NodeSelector skips a leading :scope compound, so the chain starts at its root node.
			scope.scope = scope.relative = true;
			scope.combinator = combinator;
			selectors.add(scope);
		}

		do {
			CssSelector cssSelector = parseCompound();
			selectors.add(cssSelector);
			// Null ends the chain; a dangling combinator, as in a >, fails in the next
			// parseCompound.
			cssSelector.combinator = combinator = parseCombinator();
		} while (combinator != null);

		return selectors;
	}

	/**
	 * Parses a combinator with the whitespace around it, or returns null when none follows.
	 */
	protected Combinator parseCombinator() {
		boolean space = skipWhitespace();
		// Index in >+~ plus one follows Combinator's declared order after DESCENDANT; the 0 that
		// peek gives at the end is not found.
		int index = ">+~".indexOf(peek());
		if (index >= 0) {
			pos++;
			skipWhitespace();
			return Combinator.values()[index + 1];
		}
		// Whitespace is a descendant combinator only before more input that is not a comma.
		return space && pos < query.length() && peek() != ',' ? Combinator.DESCENDANT : null;
	}

	protected CssSelector parseCompound() {
		CssSelector cssSelector = new CssSelector();
		int start = pos;
		if (!take('*')) {
			cssSelector.elementName = parseName(false);
		}
		while (true) {
			if (take('#')) {
				cssSelector.id = parseName(true);
			} else if (take('.')) {
				cssSelector.classes.add(parseName(true));
			} else if (take(':')) {
				parsePseudo(cssSelector);
			} else {
				break;
			}
		}
		if (pos == start) {
			throw error("Selector expected");
		}
		return cssSelector;
	}

	/**
	 * Parses :scope, or a pseudo-function with its argument, the raw text between the parentheses.
	 */
	protected void parsePseudo(CssSelector cssSelector) {
		String name = parseName(true);
		if (!take('(')) {
			if (!name.equals("scope")) {
				throw error("Unsupported pseudo-class :" + name);
			}
			cssSelector.scope = true;
			return;
		}

		PseudoFunction<Object> pseudoFunction = PSEUDO_FUNCTIONS.get(name);
		if (pseudoFunction == null) {
			throw error("Unknown pseudo-function :" + name);
		}

		int start = pos;
		int depth = 1;
		char quote = 0;
		// Finds the matching close parenthesis: a backslash skips the next character and quoted
		// parentheses are ignored, so :contains('a)') ends at its last parenthesis.
		while (depth > 0) {
			if (pos >= query.length()) {
				throw error("Unbalanced parentheses or quotes");
			}
			char c = query.charAt(pos++);
			if (c == '\\') {
				pos++;
			} else if (quote != 0) {
				quote = c == quote ? 0 : quote;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '(' || c == ')') {
				depth += c == '(' ? 1 : -1;
			}
		}

		cssSelector.pseudoFunctions.add(pseudoFunction);
		// pos - 1 drops the closing parenthesis; escapes and quotes stay in the text.
		cssSelector.expressions.add(pseudoFunction.parseExpression(query.substring(start, pos - 1)));
	}

	private String parseName(boolean required) {
		Matcher matcher = NAME.matcher(query).region(pos, query.length());
		if (!matcher.lookingAt()) {
			if (required) {
				throw error("Name expected");
			}
			return null;
		}
		pos = matcher.end();
		return matcher.group();
	}

	private boolean skipWhitespace() {
		int start = pos;
		while (Character.isWhitespace(peek())) {
			pos++;
		}
		return pos > start;
	}

	private boolean take(char c) {
		if (peek() != c) {
			return false;
		}
		pos++;
		return true;
	}

	private char peek() {
		return pos < query.length() ? query.charAt(pos) : 0;
	}

	private CSSellyException error(String message) {
		return new CSSellyException(message + " at " + pos + " in: " + query);
	}
}
