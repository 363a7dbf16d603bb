package jodd.lagarto.dom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jodd.csselly.CSSelly;
import jodd.csselly.Combinator;
import jodd.csselly.CssSelector;

/**
 * Selects the nodes under a root node that match selectors.
 */
public class NodeSelector {

	protected final Node rootNode;

	public NodeSelector(Node rootNode) {
		this.rootNode = rootNode;
	}

	/**
	 * Selects the nodes matching a CSS query string.
	 */
	public List<Node> select(String query) {
		return select(CSSelly.parse(query));
	}

	/**
	 * Selects the nodes matching any of the selectors, each node once.
	 */
	public List<Node> select(Collection<List<CssSelector>> selectorsCollection) {
		Set<Node> results = new LinkedHashSet<>();
		for (List<CssSelector> selectors : selectorsCollection) {
			results.addAll(select(selectors));
		}
		return new ArrayList<>(results);
	}

	/**
	 * Returns true if any node matches the selectors.
	 */
	public boolean hasMatch(Collection<List<CssSelector>> selectorsCollection) {
		return selectorsCollection.stream().anyMatch(selectors -> !select(selectors).isEmpty());
	}

	/**
	 * Walks left to right: a leading :scope compound stands for the root, any other first compound
	 * is looked for among the root's descendants, each next one through the previous combinator.
	 */
	protected List<Node> select(List<CssSelector> selectors) {
		List<Node> current = List.of(rootNode);

		for (int i = 0; i < selectors.size(); i++) {
			CssSelector cssSelector = selectors.get(i);

			if (i == 0 && cssSelector.isScope()) {
				continue;
			}

			Combinator combinator = i == 0 ? Combinator.DESCENDANT : selectors.get(i - 1).getCombinator();
			Set<Node> candidates = new LinkedHashSet<>();
			for (Node node : current) {
				collect(node, combinator, candidates);
			}

			List<Node> matched = new ArrayList<>();
			for (Node node : candidates) {
				if (cssSelector.accept(node)) {
					matched.add(node);
				}
			}

			current = new ArrayList<>();
			for (int index = 0; index < matched.size(); index++) {
				if (cssSelector.accept(matched, matched.get(index), index)) {
					current.add(matched.get(index));
				}
			}
		}
		return current;
	}

	/**
	 * Collects the elements reached from the node through the combinator.
	 */
	private void collect(Node node, Combinator combinator, Collection<Node> candidates) {
		if (combinator == Combinator.DESCENDANT || combinator == Combinator.CHILD) {
			for (int i = 0; i < node.getChildNodesCount(); i++) {
				Node child = node.getChild(i);
				// A descendant already collected brought its subtree with it; do not walk it again.
				if (child.getNodeType() == Node.NodeType.ELEMENT && candidates.add(child)
						&& combinator == Combinator.DESCENDANT) {
					collect(child, combinator, candidates);
				}
			}
			return;
		}

		Node parent = node.getParentNode();
		if (parent == null) {
			return;
		}
		boolean after = false;
		for (int i = 0; i < parent.getChildNodesCount(); i++) {
			Node sibling = parent.getChild(i);
			if (after && sibling.getNodeType() == Node.NodeType.ELEMENT) {
				candidates.add(sibling);
				if (combinator == Combinator.ADJACENT_SIBLING) {
					return;
				}
			}
			after |= sibling == node;
		}
	}
}
