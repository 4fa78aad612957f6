package ixronix.generator.statement;

/**
 * The kind of one statement of a sketch; a sketch is a list of them.
 */
public enum StmtType {
	/**
	 * Two CONDITION entries give two predicates joined by a chosen operator.
	 */
	CONDITION
}
