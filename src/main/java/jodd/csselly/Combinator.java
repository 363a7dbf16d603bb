package jodd.csselly;

/**
 * Relation between a compound selector and the next one: whitespace, '&gt;', '+' and '~'.
 */
public enum Combinator {
	DESCENDANT, CHILD, ADJACENT_SIBLING, GENERAL_SIBLING
}
