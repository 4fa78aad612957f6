package ixronix.request.generator;

import java.util.List;

import ixronix.frontend.exprGenerator.SJValueCandidate;
import ixronix.generator.statement.StmtType;

/**
 * Fills one hole of a sketch from the values offered to it.
 */
public abstract class SketchGenerator {

	/**
	 * Tests set the sketch once, then reset at the start of each run.
	 */
	public abstract void setSketch(List<StmtType> sketchType);

	public abstract Object next(SJValueCandidate[] vals);

	public abstract void reset();
}
