package ixronix.frontend.ast.model;

import com.github.javaparser.ast.expr.MethodCallExpr;

/**
 * One hole of a sketch: its id within its kind and the IxroNix call that marks it.
 */
public class HoleRecorder {
	/**
	 * Counts from 0 separately for each hole kind.
	 */
	protected int id;
	protected MethodCallExpr invoke;

	public HoleRecorder(int id, MethodCallExpr invoke) {
		this.id = id;
		this.invoke = invoke;
	}
}
