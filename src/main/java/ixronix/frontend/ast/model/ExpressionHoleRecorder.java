package ixronix.frontend.ast.model;

import com.github.javaparser.ast.expr.MethodCallExpr;

/**
 * Holds one expression hole, an IxroNix.EXP call.
 */
public class ExpressionHoleRecorder extends HoleRecorder {

	/**
	 * Its id counts EXP holes only.
	 */
	public ExpressionHoleRecorder(int id, MethodCallExpr invoke) {
		super(id, invoke);
	}
}
