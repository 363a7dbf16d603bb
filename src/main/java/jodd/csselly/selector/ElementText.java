package jodd.csselly.selector;

import java.util.Locale;

import jodd.csselly.CSSelly;
import jodd.lagarto.dom.Node;
import jodd.lagarto.dom.Text;

/**
 * Text helpers of the text pseudo-functions.
 */
public class ElementText {

	public static String lowerCase(String text) {
		return text.toLowerCase(Locale.ROOT);
	}

	/**
	 * Turns each run of whitespace into one space, and trims.
	 */
	public static String normaliseWhitespace(String text) {
		return text.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Returns the text of all text nodes under the node, normalised.
	 */
	public static String text(Node node) {
		return normaliseWhitespace(appendText(node, new StringBuilder(), true).toString());
	}

	/**
	 * Returns the text of the node's own child text nodes, normalised.
	 */
	public static String ownText(Node node) {
		return normaliseWhitespace(appendText(node, new StringBuilder(), false).toString());
	}

	public static String unescape(String text) {
		return CSSelly.unescape(text);
	}

	private static StringBuilder appendText(Node node, StringBuilder out, boolean deep) {
		for (int i = 0; i < node.getChildNodesCount(); i++) {
			Node child = node.getChild(i);
			if (child.getNodeType() == Node.NodeType.TEXT) {
				out.append(((Text) child).getText());
			} else if (deep) {
				appendText(child, out, true);
			}
		}
		return out;
	}
}
