package jodd.lagarto.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * DOM node: a type, a name, a parent and child nodes.
 */
public abstract class Node {

	/**
	 * Kinds of nodes.
	 */
	public enum NodeType {
		DOCUMENT, ELEMENT, TEXT
	}

	protected final NodeType nodeType;
	protected final String nodeName;
	protected Node parentNode;
	protected final List<Node> childNodes = new ArrayList<>();

	protected Node(NodeType nodeType, String nodeName) {
		this.nodeType = nodeType;
		this.nodeName = nodeName;
	}

	public NodeType getNodeType() {
		return nodeType;
	}

	public String getNodeName() {
		return nodeName;
	}

	public Node getParentNode() {
		return parentNode;
	}

	/**
	 * Appends a child node and returns it.
	 */
	public <T extends Node> T addChild(T child) {
		child.parentNode = this;
		childNodes.add(child);
		return child;
	}

	public Node getChild(int index) {
		return childNodes.get(index);
	}

	/**
	 * Returns the number of all child nodes.
	 */
	public int getChildNodesCount() {
		return childNodes.size();
	}

	/**
	 * Returns the number of child elements.
	 */
	public int getChildElementsCount() {
		return (int) childNodes.stream().filter(child -> child.isElement(null)).count();
	}

	/**
	 * Returns the 0-based index among the parent's child elements.
	 */
	public int getSiblingElementIndex() {
		return countPreviousSiblings(null);
	}

	/**
	 * Returns the 0-based index among the parent's child elements of the same name.
	 */
	public int getSiblingNameIndex() {
		return countPreviousSiblings(nodeName);
	}

	/**
	 * Returns the closest previous sibling element, or null.
	 */
	public Node getPreviousSiblingElement() {
		if (parentNode == null) {
			return null;
		}
		for (int i = parentNode.childNodes.indexOf(this) - 1; i >= 0; i--) {
			Node sibling = parentNode.childNodes.get(i);
			if (sibling.isElement(null)) {
				return sibling;
			}
		}
		return null;
	}

	/**
	 * Returns the last child element with the given name, or null.
	 */
	public Node getLastChildElement(String name) {
		for (int i = childNodes.size() - 1; i >= 0; i--) {
			Node child = childNodes.get(i);
			if (child.isElement(name)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Counts the parent's child elements before this node, only those of the name when it is not null.
	 */
	private int countPreviousSiblings(String name) {
		int count = 0;
		for (Node sibling : parentNode.childNodes) {
			if (sibling == this) {
				break;
			}
			if (sibling.isElement(name)) {
				count++;
			}
		}
		return count;
	}

	private boolean isElement(String name) {
		return nodeType == NodeType.ELEMENT && (name == null || name.equals(nodeName));
	}
}
