package ixronix.generator.expression;

import ixronix.executor.SketchExecutor;
import ixronix.frontend.exprGenerator.SJValueCandidate;

/**
 * The predicate vals[i] op vals[j] with i < j, so each pair of values is compared once: the
 * mirrored predicate is the same one with the mirrored operator. i, j and op are chosen on the
 * first next after construction or reset and kept until the next reset.
 */
public class ConditionSymmetryCandidate implements ConditionCandidate {
	private static final String[] OPERATORS = { "==", "!=", "<", "<=", ">", ">=" };

	private int i = -1;
	private int j;
	private int op;
	private String left;
	private String right;

	@Override
	public Boolean next(SJValueCandidate[] vals) {
		// With fewer than two values there is nothing to compare.
		if (vals.length < 2)
			SketchExecutor.backtrack();
		// Chosen once per reset, so every example in a run is tested with the same predicate.
		if (i == -1) {
			i = SketchExecutor.choose(vals.length - 2);
			// j runs from i+1 to the last index; three values give the pairs (0,1), (0,2) and
			// (1,2).
			j = i + 1 + SketchExecutor.choose(vals.length - 2 - i);
			op = SketchExecutor.choose(OPERATORS.length - 1);
			left = vals[i].getName();
			right = vals[j].getName();
		}

		// Positions are fixed at the first call, so later calls need at least j+1 values in the
		// same order.
		int c = compare(vals[i].getValue(), vals[j].getValue());
		// op indexes OPERATORS: 0 is "==", 5 is ">=".
		switch (op) {
		case 0:
			return c == 0;
		case 1:
			return c != 0;
		case 2:
			return c < 0;
		case 3:
			return c <= 0;
		case 4:
			return c > 0;
		default:
			return c >= 0;
		}
	}

	/**
	 * Two numbers compare by their numeric values, whole numbers exactly; other values by
	 * compareTo.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			// Whole numbers compare as long because Long.MAX_VALUE - 1 and Long.MAX_VALUE round to
			// the same double.
			if (isWhole(a) && isWhole(b))
				return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
			// Mixed kinds compare as double, so 3 is less than 3.5 and 4L equals 4.0f.
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		// A null or non-Comparable value throws here, which under SketchExecutor.execute ends the
		// run as a failed try.
		return ((Comparable) a).compareTo(b);
	}

	private static boolean isWhole(Object n) {
		return n instanceof Byte || n instanceof Short || n instanceof Integer || n instanceof Long;
	}

	@Override
	public void reset() {
		i = -1;
	}

	@Override
	public String toString() {
		// Empty until the first next has chosen a predicate.
		if (i == -1)
			return "";
		return left + " " + OPERATORS[op] + " " + right;
	}
}
