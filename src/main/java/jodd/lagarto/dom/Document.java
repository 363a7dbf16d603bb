package jodd.lagarto.dom;

/**
 * Root node of a tree.
 */
public class Document extends Node {

	public Document() {
		super(NodeType.DOCUMENT, "#document");
	}
}
