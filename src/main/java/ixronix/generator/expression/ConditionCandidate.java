package ixronix.generator.expression;

import ixronix.frontend.exprGenerator.SJValueCandidate;

/**
 * One candidate predicate, evaluated on the values offered to a condition hole.
 */
public interface ConditionCandidate {
	/**
	 * Gives the predicate's result on vals; an implementation may choose or backtrack here.
	 */
	Boolean next(SJValueCandidate[] vals);

	/**
	 * Forgets the chosen predicate so the next call chooses again.
	 */
	void reset();
}
