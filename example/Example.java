/*
 * Builds a document with ul#menu holding four li.item elements, each wrapping one Text node. It
 * then tests one query against the second li with NodeMatcher and prints what three queries select
 * through NodeSelector.
 */
import jodd.lagarto.dom.Document;
import jodd.lagarto.dom.Element;
import jodd.lagarto.dom.Node;
import jodd.lagarto.dom.NodeMatcher;
import jodd.lagarto.dom.NodeSelector;
import jodd.lagarto.dom.Text;

/**
 * Builds a small list and asks a few queries.
 */
public class Example {

	public static void main(String[] args) {
		Document doc = new Document();
		Element list = doc.addChild(new Element("ul").setAttribute("id", "menu"));
		for (String item : new String[] {"Home", "News", "Shop", "About"}) {
			list.addChild(new Element("li").setAttribute("class", "item")).addChild(new Text(item));
		}

		// Child indexes are 0-based, so index 1 is the News item.
		Node news = list.getChild(1);
		System.out.println("#menu > li:nth-child(even) matches News: "
			+ new NodeMatcher(news).match("#menu > li:nth-child(even)"));

		NodeSelector selector = new NodeSelector(doc);
		for (String query : new String[] {".item:gt(1)", "li:contains(shop), li:matches(^A)", "li:has(+ li:contains(about))"}) {
			System.out.print(query + " ->");
			// Each result is one of the li built above, so child 0 is its Text.
			selector.select(query).forEach(node -> System.out.print(" " + node.getNodeName()
				+ "(" + ((Text) node.getChild(0)).getText() + ")"));
			System.out.println();
		}
	}
}
