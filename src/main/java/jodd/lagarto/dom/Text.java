/*
 * Leaf node of type TEXT, named #text, holding a string fixed at construction.
 */
package jodd.lagarto.dom;

/**
 * Text node.
 */
public class Text extends Node {

	protected final String text;

	public Text(String text) {
		super(NodeType.TEXT, "#text");
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
