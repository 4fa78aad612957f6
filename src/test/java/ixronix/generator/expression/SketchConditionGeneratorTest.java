/*
 * Runs SketchConditionGenerator under SketchExecutor to find a condition that gives the expected
 * boolean on each row of example values, then checks its printed form. search names the values of
 * a row a, b, c and so on. It resets the generator at the start of every run and backtracks on the
 * first row whose outcome differs.
 */
package ixronix.generator.expression;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import ixronix.executor.SketchExecutor;
import ixronix.frontend.exprGenerator.SJValueCandidate;
import ixronix.generator.statement.StmtType;

public class SketchConditionGeneratorTest {

	/**
	 * Searches for a condition on the values named a, b, c, ... that gives expected[k] on
	 * examples[k]; returns the condition found, or null.
	 */
	private static String search(List<StmtType> sketch, final Object[][] examples, final boolean[] expected) {
		final SketchConditionGenerator generator = new SketchConditionGenerator();
		generator.setSketch(sketch);
		boolean found = SketchExecutor.execute(new Runnable() {
			@Override
			public void run() {
				generator.reset();
				for (int k = 0; k < examples.length; k++) {
					SJValueCandidate[] vals = new SJValueCandidate[examples[k].length];
					for (int i = 0; i < vals.length; i++)
						vals[i] = new SJValueCandidate(String.valueOf((char) ('a' + i)), examples[k][i]);
					if (generator.next(vals) != expected[k])
						SketchExecutor.backtrack();
				}
			}
		});
		return found ? generator.toString() : null;
	}

	private static String search(Object[][] examples, boolean... expected) {
		return search(Collections.singletonList(StmtType.CONDITION), examples, expected);
	}

	@Test
	public void synthesizesACondition() {
		// With two values only the operator varies: == fails on 3, 5, != fails on 5, 3, and <
		// meets all three rows, since 4 < 4 is false.
		String found = search(new Object[][] { { 3, 5 }, { 5, 3 }, { 4, 4 } }, true, false, false);

		assertTrue(found, found.contains("a < b"));
	}

	@Test
	public void joinsTwoPredicatesWithTheChosenOperator() {
		String found = search(Arrays.asList(StmtType.CONDITION, StmtType.CONDITION),
				new Object[][] { { 1, 2, 3 }, { 2, 1, 3 }, { 1, 3, 2 }, { 3, 2, 1 }, { 2, 3, 1 } },
				new boolean[] { true, false, false, false, false });

		assertTrue(found, found.contains(" && ") && found.contains("a < b") && found.contains("b < c"));
	}

	@Test
	public void comparesBoxedNumbersOfDifferentTypesWithEachOperator() {
		// less, equal and greater pairs, each of two boxed types
		Object[][] examples = { { 3, 3.5 }, { 4L, 4.0f }, { (short) 7, (byte) 2 } };
		String[] operators = { "==", "!=", "<", "<=", ">", ">=" };
		// Each row is one operator's outcome on the less, equal and greater pairs, and no two rows
		// match, so each picks out one operator.
		boolean[][] truth = { { false, true, false }, { true, false, true }, { true, false, false },
				{ true, true, false }, { false, false, true }, { false, true, true } };
		for (int k = 0; k < operators.length; k++) {
			String found = search(examples, truth[k]);
			assertTrue(operators[k] + " gave " + found, found.contains("a " + operators[k] + " b"));
		}
	}

	@Test
	public void comparesStringsByCompareToAndWholeNumbersExactly() {
		String strings = search(new Object[][] { { "apple", "banana" }, { "pear", "pear" }, { "zoo", "ant" } },
				true, false, false);
		// Long.MAX_VALUE - 1 and Long.MAX_VALUE round to the same double, 2^63, so a < b holds on
		// the first row only when whole numbers compare as longs.
		String longs = search(new Object[][] { { Long.MAX_VALUE - 1, Long.MAX_VALUE }, { 1L, 1 }, { 9L, 2 } },
				true, false, false);

		assertTrue(strings, strings.contains("a < b"));
		assertTrue(longs, longs.contains("a < b"));
	}

	@Test
	public void backtracksOnFewerThanTwoValues() {
		// A single value leaves nothing to compare, so every run backtracks and search returns
		// null.
		assertFalse(search(new Object[][] { { 1 } }, true) != null);
	}
}
