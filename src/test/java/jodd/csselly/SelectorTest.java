/*
 * Builds one fixture tree per test instance. It then checks NodeMatcher answers on single nodes,
 * the ids and order NodeSelector returns for each pseudo-function family, and the queries
 * CSSelly.parse must reject. Field initialisers run before the constructor body, so doc, div and
 * p1 exist when it adds the remaining nodes. Results are compared as comma-joined id strings, so
 * order matters.
 */
package jodd.csselly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import jodd.lagarto.dom.Document;
import jodd.lagarto.dom.Element;
import jodd.lagarto.dom.Node;
import jodd.lagarto.dom.NodeMatcher;
import jodd.lagarto.dom.NodeSelector;
import jodd.lagarto.dom.Text;

public class SelectorTest {

	// <div id=d class="box wide"><p id=p1 class=a>Hello <b id=b1>World</b></p><p id=p2>two</p>
	// <span id=s1 class=a>own</span><p id=p3 class="a c">three</p></div><ul id=u><li id=l1>...l5</ul>
	private final Document doc = new Document();
	private final Element div = element(doc, "div", "d", "box wide");
	private final Element p1 = element(div, "p", "p1", "a");
	private final Element b1;
	private final Element p2;
	private final Element p3;

	public SelectorTest() {
		p1.addChild(new Text("Hello  \n"));
		b1 = element(p1, "b", "b1", null);
		b1.addChild(new Text("World"));
		p2 = element(div, "p", "p2", null);
		p2.addChild(new Text("two"));
		// A whitespace Text between p2 and s1; the expected results show it skipped in sibling and
		// position counts.
		div.addChild(new Text(" "));
		element(div, "span", "s1", "a").addChild(new Text("own"));
		p3 = element(div, "p", "p3", "a c");
		p3.addChild(new Text("three"));
		Element ul = element(doc, "ul", "u", null);
		for (int i = 1; i <= 5; i++) {
			element(ul, "li", "l" + i, null);
		}
	}

	private static Element element(Node parent, String name, String id, String classes) {
		return parent.addChild(new Element(name).setAttribute("id", id).setAttribute("class", classes));
	}

	private String select(String query) {
		return new NodeSelector(doc).select(query).stream()
			.map(node -> ((Element) node).getAttribute("id")).collect(Collectors.joining(","));
	}

	@Test
	public void testNodeMatcher() {
		NodeMatcher matcher = new NodeMatcher(b1);
		for (String query : new String[] {"b", "*", "#b1", "p.a > b", "div b", "i, b", "div.box p > b#b1"}) {
			assertTrue(query, matcher.match(query));
		}
		for (String query : new String[] {"i", ".a", "div > b", "ul b", "p.c b"}) {
			assertFalse(query, matcher.match(query));
		}
		assertFalse(new NodeMatcher(p1).match("p + p"));
		assertTrue(new NodeMatcher(p2).match("p.a + p"));
		assertTrue(new NodeMatcher(p3).match("#p1 ~ .c"));
		assertFalse(new NodeMatcher(p3).match("#p1 + .c"));
	}

	@Test
	public void testSelect() {
		assertEquals("p1,p2,p3", select("div p"));
		// Each selector's results join in order and repeats are dropped: p.a gives p1,p3, then .a
		// adds only s1.
		assertEquals("p1,p3,s1", select("p.a, .a"));
		assertEquals("p2,s1,p3", select("#p1 + *, #p2 ~ *"));
	}

	@Test
	public void testNthChild() {
		// Among div's element children p1, p2, s1, p3, positions 1 and 3 fit 2n+1.
		assertEquals("p1,s1", select("div > :nth-child(2n+1)"));
		assertEquals("l1,l3,l5", select("li:nth-child(odd)"));
		assertEquals("l2,l4", select("li:nth-child(even)"));
		assertEquals("l1,l3,l5", select("li:nth-child(2n - 1)"));
		// With a=-1 and b=2, positions 1 and 2 give k=1 and k=0, while position 3 gives k=-1,
		// which match rejects.
		assertEquals("l1,l2", select("li:nth-child(-n + 2)"));
		assertEquals("l3", select("li:nth-child(3)"));
		assertEquals("l3,l4,l5", select("li:nth-child(n+3)"));
		// Counts only the .a children p1, s1, p3, so the second is s1.
		assertEquals("s1", select(":nth-child(2 of .a)"));
		assertEquals("p1,p3", select(":nth-child(odd of .a)"));
	}

	@Test
	public void testNthLastChild() {
		assertEquals("l4,l5", select("li:nth-last-child(-n+2)"));
		assertEquals("p3", select(":nth-last-child(1 of .a)"));
	}

	@Test
	public void testNthOfType() {
		assertEquals("p2,l2", select(":nth-of-type(2)"));
	}

	@Test
	public void testNthLastOfType() {
		// Counting p from the end, p3 is 1, p2 is 2 and p1 is 3.
		assertEquals("p1,p2", select("p:nth-last-of-type(n+2)"));
	}

	@Test
	public void testPositional() {
		// Positional functions are expected to use the 0-based index into the compound's matched
		// list, with -1 counting from the end.
		assertEquals("l2", select("li:eq(1)"));
		assertEquals("l5", select("li:eq(-1)"));
		assertEquals("l4,l5", select("li:gt(2)"));
		assertEquals("l1,l2", select("li:lt(2)"));
		// The .a children of div are p1, s1, p3; index 1 is s1, whose following p is p3.
		assertEquals("p3", select("div > .a:eq(1) ~ p"));
	}

	@Test
	public void testContains() {
		// Expects case and extra whitespace ignored: d's text starts with Hello World once
		// normalised, and the document node is not an element.
		assertEquals("d,p1", select(":contains('HELLO   world')"));
		assertEquals("p1", select("p:contains(\\48 ello)"));
		assertEquals("p1", select(":containsOwn(hello)"));
		assertEquals("b1", select(":containsOwn(world)"));
	}

	@Test
	public void testMatches() {
		assertEquals("p1", select("p:matches(^Hello W)"));
		assertEquals("", select("p:matches(^hello)"));
		// Only b1's own text, World, has o, any character, then l.
		assertEquals("b1", select(":matchesOwn(o.l)"));
	}

	@Test
	public void testHas() {
		assertEquals("d,p1", select(":has(#b1)"));
		assertEquals("p1", select("p:has(> b)"));
		assertEquals("p2", select("p:has(+ span)"));
		// p1 and p2 come before s1 among its siblings; p3 comes after.
		assertEquals("p1,p2", select("p:has(~ span)"));
	}

	@Test
	public void testSelectorLists() {
		assertEquals("p2", select("div > :not(.a, b)"));
		assertEquals("p2,s1", select("div > :is(span, #p2)"));
		assertEquals("b1,l1", select(":where(b, #l1)"));
		assertEquals("", select(":is()"));
		assertEquals("", select(":where( )"));
	}

	@Test
	public void testErrors() {
		String[] queries = {"", "a,", "a >", ",a", "a[x]", "a:hover", ":foo(1)", "a:is(b", ":contains('a)",
			":nth-child(x)", ":nth-child(2n+)", ":has()", ":not()", ":containsOwn()", ":matches()",
			":matches([)", ":has(:scope > a)", ":is(> a)", ":nth-child(1 of > a)", ":nth-child(1 of  )"};
		for (String query : queries) {
			assertThrows(query, CSSellyException.class, () -> CSSelly.parse(query));
		}
		assertThrows(NumberFormatException.class, () -> CSSelly.parse(":eq(x)"));
		// A leading :scope stands for the document, so > reaches the top div.
		assertEquals("p1", select(":scope > div > p:has(> b)"));
	}
}
