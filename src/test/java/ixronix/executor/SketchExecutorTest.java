/*
 * Checks the order in which SketchExecutor.execute replays choice points, recording each run's
 * choices as a string of digits.
 */
package ixronix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SketchExecutorTest {

	@Test
	public void visitsNestedChoicesDepthFirstUntilOneRunPasses() {
		final List<String> runs = new ArrayList<String>();
		boolean found = SketchExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Trace: a 0 allows only b 0; a 1 tries b 0 and then b 1, both throwing; a 2 tries
				// b 0, which backtracks, then b 1, which returns normally and ends the search.
				int a = SketchExecutor.choose(2);
				// the second choice point has as many values as the first choice gives
				int b = SketchExecutor.choose(a);
				runs.add("" + a + b);
				if (a == 1)
					throw new IllegalStateException("a thrown exception is a failed try");
				if (a != 2 || b != 1)
					SketchExecutor.backtrack();
			}
		});

		assertTrue(found);
		assertEquals(Arrays.asList("00", "10", "11", "20", "21"), runs);
	}

	@Test
	public void returnsFalseWhenNoRunPassesAndStartsAfreshOnEachCall() {
		final List<String> runs = new ArrayList<String>();
		Runnable failing = new Runnable() {
			@Override
			public void run() {
				runs.add("" + SketchExecutor.choose(1) + SketchExecutor.choose(1));
				SketchExecutor.backtrack();
			}
		};

		// Two binary choices give four runs, all failing, so execute returns false; the next call
		// starts with fresh choice points at 0.
		assertFalse(SketchExecutor.execute(failing));
		assertEquals(Arrays.asList("00", "01", "10", "11"), runs);

		runs.clear();
		assertTrue(SketchExecutor.execute(new Runnable() {
			@Override
			public void run() {
				runs.add("" + SketchExecutor.choose(1));
			}
		}));
		assertEquals(Arrays.asList("0"), runs);
	}
}
