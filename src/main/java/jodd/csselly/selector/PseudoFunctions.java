/*
 * Defines the CSS pseudo-functions. Each pseudo-function class turns the raw text inside the
 * parentheses into an expression once, in parseExpression, and then tests each candidate node
 * against it in match. The nth-child family computes a node's 1-based position among its siblings
 * and passes that number to the expression; with an 'of' selector list, only siblings matching the
 * list are counted. EQ, GT and LT accept every node in match and decide in matchInRange from the
 * node's index in the result list. The text, regex and selector-list functions filter by element
 * text or by nested selector matching.
 */
package jodd.csselly.selector;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jodd.csselly.CSSelly;
import jodd.csselly.CSSellyException;
import jodd.csselly.CssSelector;
import jodd.lagarto.dom.Node;
import jodd.lagarto.dom.NodeMatcher;
import jodd.lagarto.dom.NodeSelector;
import jodd.util.StringUtil;

public interface PseudoFunctions {

	class NthChildExpression extends PseudoFunctionExpression {

		// separates the nth expression from the selector list: "An+B of S"
		private static final Pattern OF = Pattern.compile("\\s+of\\s+", Pattern.CASE_INSENSITIVE);

		/**
		 * Selector lists that both the node and each counted sibling must match, parsed from the
		 * text after 'of'.
		 */
		protected final List<List<CssSelector>> selectors;

		public NthChildExpression(String expression, List<List<CssSelector>> selectors) {
			super(expression);
			this.selectors = selectors;
		}

		/**
		 * Splits at the first ' of ': "2n+1 of .item" gives an NthChildExpression for "2n+1" with
		 * the selectors parsed from ".item". Without a separator, the whole text becomes a plain
		 * PseudoFunctionExpression, which the callers tell apart with instanceof.
		 */
		static PseudoFunctionExpression parse(String expression) {
			Matcher matcher = OF.matcher(expression);
			if (!matcher.find()) {
				return new PseudoFunctionExpression(expression);
			}

			String selectorList = expression.substring(matcher.end());

			// Checked before parsing, so "odd of   " fails with this specific message.
			if (selectorList.trim().isEmpty()) {
				throw new CSSellyException("Empty selector after 'of'");
			}

			List<List<CssSelector>> selectors = CSSelly.parse(selectorList);

			// Rejects any list that begins with a scope selector, as the :is() and :not() parser
			// also does.
			for (List<CssSelector> selector : selectors) {
				if (selector.get(0).isScope()) {
					throw new CSSellyException("Relative selectors are not supported after 'of'");
				}
			}

			return new NthChildExpression(
				expression.substring(0, matcher.start()),
				selectors);
		}

		public List<List<CssSelector>> getSelectors() {
			return selectors;
		}

		/**
		 * Counts the node's position among siblings that match the selectors, from the start or
		 * from the end, and tests that position against the expression. A node that does not match
		 * the selectors itself never matches. Example: siblings li.a, li, li.a, li.a with 'of .a',
		 * and the node is the fourth one. Scanning from the start, the two earlier li.a raise
		 * index from 1 to 3, so match(3) decides.
		 */
		boolean matchAmongSiblings(Node node, boolean fromEnd) {

			if (!new NodeMatcher(node).match(selectors)) {
				return false;
			}

			// When a is not positive, the count is capped at b and the loop returns false as soon
			// as index exceeds it; with positive a there is no cap.
			int maxIndex = a > 0 ? Integer.MAX_VALUE : b;

			Node parent = node.getParentNode();
			int childCount = parent.getChildNodesCount();

			// Starts at 1 because positions are 1-based, and the node takes the slot after the
			// matching siblings already counted.
			int index = 1;

			for (int i = 0; i < childCount; i++) {
				// fromEnd reverses the walk over the child list, so the same loop serves
				// nth-last-child.
				Node sibling = parent.getChild(fromEnd ? childCount - 1 - i : i);

				if (sibling == node) {
					return match(index);
				}

				// Only element siblings that match the selectors advance the count; text and other
				// node types are skipped.
				if (sibling.getNodeType() == Node.NodeType.ELEMENT) {
					if (new NodeMatcher(sibling).match(selectors)) {
						if (++index > maxIndex) {
							return false;
						}
					}
				}
			}

			// Reached only if the node is not among its parent's children.
			return false;
		}

	}

	class NTH_CHILD extends PseudoFunction<PseudoFunctionExpression> {
		@Override
		public PseudoFunctionExpression parseExpression(String expression) {
			return NthChildExpression.parse(expression);
		}

		@Override
		public boolean match(Node node, PseudoFunctionExpression expression) {
			// An 'of' selector list switches to filtered counting; the plain form uses the 1-based
			// position among all sibling elements.
			if (expression instanceof NthChildExpression) {
				return ((NthChildExpression) expression).matchAmongSiblings(node, false);
			}

			int value = node.getSiblingElementIndex() + 1;

			return expression.match(value);
		}

	}

	class NTH_LAST_CHILD extends PseudoFunction<PseudoFunctionExpression> {
		@Override
		public PseudoFunctionExpression parseExpression(String expression) {
			return NthChildExpression.parse(expression);
		}

		@Override
		public boolean match(Node node, PseudoFunctionExpression expression) {
			if (expression instanceof NthChildExpression) {
				return ((NthChildExpression) expression).matchAmongSiblings(node, true);
			}

			// calculate the offset from the end
			int value = node.getParentNode().getChildElementsCount() - node.getSiblingElementIndex();

			return expression.match(value);
		}

	}

	class NTH_OF_TYPE extends PseudoFunction<PseudoFunctionExpression> {
		@Override
		public PseudoFunctionExpression parseExpression(String expression) {
			// No 'of' clause is recognised here; the whole text is the expression.
			return new PseudoFunctionExpression(expression);
		}

		@Override
		public boolean match(Node node, PseudoFunctionExpression expression) {
			// calculate the relative offset of the node
			int value = node.getSiblingNameIndex() + 1;

			return expression.match(value);
		}
	}

	class NTH_LAST_OF_TYPE extends PseudoFunction<PseudoFunctionExpression> {
		@Override
		public PseudoFunctionExpression parseExpression(String expression) {
			return new PseudoFunctionExpression(expression);
		}

		@Override
		public boolean match(Node node, PseudoFunctionExpression expression) {
			// calculate the offset from the end
			Node child = node.getParentNode().getLastChildElement(node.getNodeName());

			// Offset from the last same-named sibling: with three p siblings at name indexes 0, 1
			// and 2, the first gets 2 + 1 - 0 = 3 and the last gets 1.
			int value = child.getSiblingNameIndex() + 1 - node.getSiblingNameIndex();

			return expression.match(value);
		}
	}

	/**
	 * Selects by position in the overall result list rather than among siblings. match accepts
	 * every node, so matchInRange decides using the index into matchedResults.
	 */
	class EQ extends PseudoFunction<Integer> {
		@Override
		public Integer parseExpression(String expression) {
			// Integer.valueOf throws NumberFormatException for non-numeric text.
			return Integer.valueOf(expression.trim());
		}
		@Override
		public boolean match(Node node, Integer expression) {
			return true;
		}
		@Override
		public boolean matchInRange(List<Node> matchedResults, Node node, int index, Integer expression) {
			int value = expression;

			if (value >= 0) {
				return index == value;
			}

			// A negative value counts back from the end: with 5 results, -1 selects index 4 and -5
			// selects index 0.
			return index == matchedResults.size() + value;
		}
	}

	class GT extends PseudoFunction<Integer> {
		@Override
		public Integer parseExpression(String expression) {
			return Integer.valueOf(expression.trim());
		}
		@Override
		public boolean match(Node node, Integer expression) {
			return true;
		}
		@Override
		public boolean matchInRange(List<Node> matchedResults, Node node, int index, Integer expression) {
			// Strictly greater, so gt(2) keeps indexes 3 and up.
			return index > expression;
		}
	}

	class LT extends PseudoFunction<Integer> {
		@Override
		public Integer parseExpression(String expression) {
			return Integer.valueOf(expression.trim());
		}
		@Override
		public boolean match(Node node, Integer expression) {
			return true;
		}
		@Override
		public boolean matchInRange(List<Node> matchedResults, Node node, int index, Integer expression) {
			// Strictly less, so lt(2) keeps indexes 0 and 1.
			return index < expression;
		}
	}

	class CONTAINS extends PseudoFunction<String> {
		@Override
		public String parseExpression(String expression) {
			// A leading quote causes the first and last characters to be dropped, so 'foo' and
			// "foo" both become foo.
			if (	StringUtil.startsWithChar(expression, '\'') ||
					StringUtil.startsWithChar(expression, '"')
			) {
				expression = expression.substring(1, expression.length() - 1);
			}

			// The query is normalised and lowercased once here, and match lowercases the node text
			// as well, so the substring test ignores case.
			return ElementText.lowerCase(ElementText.normaliseWhitespace(CSSelly.unescape(expression)));
		}
		@Override
		public boolean match(Node node, String expression) {
			return ElementText.lowerCase(ElementText.text(node)).contains(expression);
		}
	}

	class CONTAINS_OWN extends PseudoFunction<String> {
		@Override
		public String parseExpression(String expression) {
			// Unlike CONTAINS, no quotes are stripped; unescaping goes through
			// ElementText.unescape, and an empty result is rejected.
			String text = ElementText.unescape(expression);

			if (text.isEmpty()) {
				throw new CSSellyException(":containsOwn(text) query must not be empty");
			}

			return ElementText.lowerCase(ElementText.normaliseWhitespace(text));
		}
		@Override
		public boolean match(Node node, String expression) {
			return ElementText.lowerCase(ElementText.ownText(node)).contains(expression);
		}

		@Override
		public String getPseudoFunctionName() {
			// Supplies the camel-case name that error messages report.
			return "containsOwn";
		}
	}

	class MATCHES extends PseudoFunction<Pattern> {
		@Override
		public Pattern parseExpression(String expression) {
			// The regex is compiled once, when the selector is parsed, and then reused for every
			// node tested.
			return compileRegex(getPseudoFunctionName(), expression);
		}
		@Override
		public boolean match(Node node, Pattern pattern) {
			// find() succeeds on a match anywhere in the text; the text is neither lowercased nor
			// whitespace-normalised, so the pattern sees it as returned.
			return pattern.matcher(ElementText.text(node)).find();
		}
	}

	class MATCHES_OWN extends PseudoFunction<Pattern> {
		@Override
		public Pattern parseExpression(String expression) {
			return compileRegex(getPseudoFunctionName(), expression);
		}

		@Override
		public boolean match(Node node, Pattern pattern) {
			return pattern.matcher(ElementText.ownText(node)).find();
		}

		@Override
		public String getPseudoFunctionName() {
			return "matchesOwn";
		}
	}

	/**
	 * Shared by MATCHES and MATCHES_OWN. An empty regex is rejected, and a PatternSyntaxException
	 * is rethrown as a CSSellyException, so callers see one exception type.
	 */
	static Pattern compileRegex(String pseudoFunctionName, String regex) {
		if (regex.isEmpty()) {
			throw new CSSellyException(":" + pseudoFunctionName + "(regex) query must not be empty");
		}

		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException ex) {
			throw new CSSellyException(ex);
		}
	}

	class HAS extends PseudoFunction<List<List<CssSelector>>> {

		@Override
		public List<List<CssSelector>> parseExpression(String expression) {
			if (	StringUtil.startsWithChar(expression, '\'') ||
					StringUtil.startsWithChar(expression, '"')
			) {
				expression = expression.substring(1, expression.length() - 1);
			}

			// Uses the same quote stripping as CONTAINS. An empty list is an error here, unlike
			// the forgiving :is().
			if (expression.trim().isEmpty()) {
				throw new CSSellyException("Empty selector in :has()");
			}

			List<List<CssSelector>> selectors = CSSelly.parse(expression);

			// naive check for :scope in nested selectors like:
			// :has(#target .nested :scope > .foo)

			for (List<CssSelector> selector : selectors) {
				if (selector.get(0).isScope()) {
					// A leading scope selector is allowed only when it is relative.
					if (!selector.get(0).isRelative()) {
						throw new CSSellyException(":scope is not supported in :has()");
					}
				}
			}

			return selectors;
		}

		@Override
		public boolean match(Node node, List<List<CssSelector>> selectors) {
			// Delegates the search to NodeSelector.hasMatch, with this node as the root of the
			// search.
			return new NodeSelector(node).hasMatch(selectors);
		}
	}

	// :is() and :not() are almost identical

	abstract class SelectorListPseudoFunction extends PseudoFunction<List<List<CssSelector>>> {

		@Override
		public List<List<CssSelector>> parseExpression(String expression) {
			if (	StringUtil.startsWithChar(expression, '\'') ||
					StringUtil.startsWithChar(expression, '"')
			) {
				expression = expression.substring(1, expression.length() - 1);
			}

			// An empty list is an error unless the subclass is forgiving. IS and WHERE get an
			// empty list, which NodeMatcher.match answers with false, so :is() matches nothing
			// while :not() throws.
			if (expression.trim().isEmpty()) {
				if (isForgiving()) {
					return Collections.emptyList();
				}

				throw new CSSellyException("Empty selector in :" + getPseudoFunctionName() + "()");
			}

			List<List<CssSelector>> selectors = CSSelly.parse(expression);

			// naive check for :scope in nested selectors like:
			// :is(:scope > .foo)

			for (List<CssSelector> selector : selectors) {
				// Rejects any list led by a scope selector, relative or not, which is stricter
				// than the :has() check.
				if (selector.get(0).isScope()) {
					throw new CSSellyException("Relative selectors are not supported in :" + getPseudoFunctionName() + "()");
				}
			}

			return selectors;
		}

		/**
		 * Hook for subclasses; IS, and WHERE through it, return true.
		 */
		protected boolean isForgiving() {
			return false;
		}

		/**
		 * True when the node matches at least one of the lists; NOT negates this and IS returns it
		 * unchanged.
		 */
		protected boolean matchAny(Node node, List<List<CssSelector>> selectors) {
			return new NodeMatcher(node).match(selectors);
		}
	}

	class NOT extends SelectorListPseudoFunction {
		@Override
		public boolean match(Node node, List<List<CssSelector>> selectors) {
			return !matchAny(node, selectors);
		}
	}

	class IS extends SelectorListPseudoFunction {
		@Override
		protected boolean isForgiving() {
			return true;
		}

		@Override
		public boolean match(Node node, List<List<CssSelector>> selectors) {
			return matchAny(node, selectors);
		}
	}

	/**
	 * Inherits the forgiving parse and the matching of IS unchanged.
	 */
	class WHERE extends IS {}

}
