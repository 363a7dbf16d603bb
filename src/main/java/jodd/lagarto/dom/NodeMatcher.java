/*
 * Decides whether a single node matches any of several selector lists, trying the lists in order
 * and stopping at the first one that matches. Each list is read right to left: the last selector
 * must accept the node, and each earlier selector is tried on the parent, an ancestor, or a
 * previous sibling element, chosen by that earlier selector's combinator. Failed node and index
 * pairs are remembered in a map that is reset for each list and dropped when match returns. As a
 * result, descendant and general-sibling searches do not retry the same node at the same index.
 */
package jodd.lagarto.dom;

import java.util.BitSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jodd.csselly.CSSelly;
import jodd.csselly.CssSelector;

/**
 * Matches DOM {@link jodd.lagarto.dom.Node node} against list of selectors.
 */
public class NodeMatcher {

	protected final Node rootNode;
	/**
	 * Lazily created record, for the current list only, of the selector indexes already known to
	 * fail for each node. Being an IdentityHashMap, it keys nodes by reference.
	 */
	private Map<Node, BitSet> failures;

	public NodeMatcher(Node rootNode) {
		this.rootNode = rootNode;
	}

	/**
	 * Matches node with a CSS query string.
	 */
	public boolean match(String query) {
		Collection<List<CssSelector>> selectorsCollection = CSSelly.parse(query);
		return match(selectorsCollection);
	}

	/**
	 * Match node against list of selectors.
	 */
	public boolean match(Collection<List<CssSelector>> selectorsCollection) {
		try {
			for (List<CssSelector> selectors : selectorsCollection) {
				if (failures != null) {
					// Indexes belong to a single list, so entries from the previous list must not
					// carry over into this one.
					failures.clear();
				}
				if (match(rootNode, selectors, selectors.size() - 1)) {
					return true;
				}
			}
			return false;
		}
		finally {
			// Clearing the map lets the same instance run again and releases its node references.
			failures = null;
		}
	}

	/**
	 * Checks selectors 0 through index, with selectors[index] applied to node. Example: for 'div
	 * p', index 1 tests p on the node and then looks for a div among its ancestors.
	 */
	protected boolean match(Node node, List<CssSelector> selectors, int index) {

		if (failures != null) {
			BitSet nodeFailures = failures.get(node);
			if ((nodeFailures != null) && nodeFailures.get(index)) {
				return false;
			}
		}

		CssSelector cssSelector = selectors.get(index);

		if (!cssSelector.accept(node)) {
			return false;
		}

		if (index == 0) {
			return true;
		}

		if (matchPrevious(node, selectors, index - 1)){
			return true;
		}

		// remember the failure so this node is not tried again at the same index
		if (failures == null) {
			failures = new IdentityHashMap<>();
		}
		// Only failures of the combinator search are recorded; rejections by accept and successes
		// at index 0 are not stored.
		failures.computeIfAbsent(node, n -> new BitSet(selectors.size())).set(index);

		return false;
	}

	private boolean matchPrevious(Node node, List<CssSelector> selectors, int prevIndex) {

		// The combinator is read from the earlier selector: in 'ul > li' it is held by ul and
		// links ul to li.
		switch (selectors.get(prevIndex).getCombinator()) {
			case CHILD: {
				Node parent = node.getParentNode();

				return parent != null && match(parent, selectors, prevIndex);
			}
			case DESCENDANT: {
				// Walks every ancestor up to the root; the failure record prevents a later walk
				// from re-testing an ancestor already known to fail at this index.
				Node parent = node.getParentNode();

				while (parent != null) {
					if (match(parent, selectors, prevIndex)) {
						return true;
					}
					parent = parent.getParentNode();
				}

				return false;
			}
			case ADJACENT_SIBLING: {
				Node sibling = node.getPreviousSiblingElement();

				return sibling != null && match(sibling, selectors, prevIndex);
			}
			case GENERAL_SIBLING: {
				Node sibling = node.getPreviousSiblingElement();

				while (sibling != null) {
					if (match(sibling, selectors, prevIndex)) {
						return true;
					}
					sibling = sibling.getPreviousSiblingElement();
				}

				return false;
			}
		}

		return false;
	}
}
