package jodd.csselly;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jodd.csselly.selector.PseudoFunction;
import jodd.lagarto.dom.Element;
import jodd.lagarto.dom.Node;

/**
 * One compound selector: an element name, an id, classes and pseudo-functions, and the combinator
 * to the next compound.
 */
public class CssSelector {

	protected String elementName;
	protected String id;
	protected final List<String> classes = new ArrayList<>();
	protected final List<PseudoFunction<Object>> pseudoFunctions = new ArrayList<>();
	protected final List<Object> expressions = new ArrayList<>();
	protected Combinator combinator;
	protected boolean scope;
	protected boolean relative;

	/**
	 * Returns the combinator to the next compound, or null for the last one.
	 */
	public Combinator getCombinator() {
		return combinator;
	}

	/**
	 * Returns true if the compound holds :scope.
	 */
	public boolean isScope() {
		return scope;
	}

	/**
	 * Returns true if this is the implicit :scope of a selector that begins with a combinator.
	 */
	public boolean isRelative() {
		return relative;
	}

	/**
	 * Returns true if the node is an element whose name, id, classes and pseudo-functions all fit.
	 */
	public boolean accept(Node node) {
		if (node.getNodeType() != Node.NodeType.ELEMENT) {
			return false;
		}
		if (elementName != null && !elementName.equals(node.getNodeName())) {
			return false;
		}
		Element element = (Element) node;
		if (id != null && !id.equals(element.getAttribute("id"))) {
			return false;
		}
		if (!classes.isEmpty()) {
			String value = element.getAttribute("class");
			if (value == null || !Arrays.asList(value.trim().split("\\s+")).containsAll(classes)) {
				return false;
			}
		}
		for (int i = 0; i < pseudoFunctions.size(); i++) {
			if (!pseudoFunctions.get(i).match(node, expressions.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if the positional pseudo-functions accept the node at its index in the matched results.
	 */
	public boolean accept(List<Node> matchedResults, Node node, int index) {
		for (int i = 0; i < pseudoFunctions.size(); i++) {
			if (!pseudoFunctions.get(i).matchInRange(matchedResults, node, index, expressions.get(i))) {
				return false;
			}
		}
		return true;
	}
}
