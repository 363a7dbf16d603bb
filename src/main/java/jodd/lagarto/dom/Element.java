package jodd.lagarto.dom;

import java.util.HashMap;
import java.util.Map;

/**
 * Element node, with a name and attributes.
 */
public class Element extends Node {

	protected final Map<String, String> attributes = new HashMap<>();

	public Element(String name) {
		super(NodeType.ELEMENT, name);
	}

	/**
	 * Sets an attribute and returns this element.
	 */
	public Element setAttribute(String name, String value) {
		attributes.put(name, value);
		return this;
	}

	/**
	 * Returns the attribute value, or null when it is not set.
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}
}
