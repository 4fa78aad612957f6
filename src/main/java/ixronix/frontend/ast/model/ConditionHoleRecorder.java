package ixronix.frontend.ast.model;

import com.github.javaparser.ast.expr.MethodCallExpr;

/**
 * Holds one condition hole, an IxroNix.COND call.
 */
public class ConditionHoleRecorder extends HoleRecorder {

	/**
	 * Its id counts COND holes only.
	 */
	public ConditionHoleRecorder(int id, MethodCallExpr invoke) {
		super(id, invoke);
	}
}
