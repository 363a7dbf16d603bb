package jodd.csselly.selector;

import java.util.List;
import java.util.Locale;

import jodd.lagarto.dom.Node;

/**
 * Pseudo-function of a selector, such as :nth-child(2n+1). The argument is parsed once into an
 * expression of type E, which then tests nodes.
 */
public abstract class PseudoFunction<E> {

	/**
	 * Parses the argument text between the parentheses.
	 */
	public abstract E parseExpression(String expression);

	/**
	 * Returns true if the node matches the parsed expression.
	 */
	public abstract boolean match(Node node, E expression);

	/**
	 * Returns true if the node, at the index in the matched results, is in range. Accepts all
	 * unless overridden.
	 */
	public boolean matchInRange(List<Node> matchedResults, Node node, int index, E expression) {
		return true;
	}

	/**
	 * Returns the name used in queries, made from the class name: NTH_LAST_OF_TYPE gives
	 * nth-last-of-type.
	 */
	public String getPseudoFunctionName() {
		return getClass().getSimpleName().toLowerCase(Locale.ROOT).replace('_', '-');
	}
}
