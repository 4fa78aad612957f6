/*
 * Builds a boolean condition from one predicate candidate per sketch statement type and evaluates
 * it against supplied values. setSketch must run first to fill the predicate list. next then
 * advances every predicate and, when there are two or more, combines the first two results with an
 * operator picked once through SketchExecutor.choose and kept for later calls. reset resets the
 * predicates but leaves that operator in place.
 */
package ixronix.generator.expression;

import java.util.ArrayList;
import java.util.List;

import ixronix.executor.SketchExecutor;
import ixronix.frontend.exprGenerator.SJValueCandidate;
import ixronix.generator.statement.StmtType;
import ixronix.request.generator.SketchGenerator;

public class SketchConditionGenerator extends SketchGenerator {

	private List<ConditionCandidate> predicates;
	private int operator;

	public SketchConditionGenerator() {
		this.predicates = new ArrayList<ConditionCandidate>();
		this.operator = -1;
	}

	@Override
	public void setSketch(List<StmtType> sketchType) {
		for (StmtType type : sketchType) {
			predicates.add(new ConditionSymmetryCandidate());
		}
	}

	@Override
	public Boolean next(SJValueCandidate[] vals) {
		List<Boolean> bools = new ArrayList<Boolean>();
		for (ConditionCandidate cc : predicates) {
			bools.add(cc.next(vals));
		}

		// With an empty predicate list, bools.get(0) throws IndexOutOfBoundsException.
		if (predicates.size() < 2) {
			return bools.get(0);
		} else if (operator == -1) {
			operator = SketchExecutor.choose(1);
		}

		// Operator 0 gives AND and 1 gives OR; any other value makes next return false.
		switch (operator) {
		case 0:
			if (bools.get(0) && bools.get(1)) {
				return true;
			} else {
				return false;
			}
		case 1:
			if (bools.get(0) || bools.get(1)) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	@Override
	public void reset() {
		for (ConditionCandidate cc : predicates) {
			cc.reset();
		}
	}

	@Override
	public String toString() {
		// Any operator other than 0, including the unset -1, joins the predicates with " || ".
		String op = (operator == 0) ? " && " : " || ";
		String str = "";

		for (ConditionCandidate cc : predicates) {
			str += (str.isEmpty() ? "" : op) + cc.toString();
		}

		return str;
	}
}
