package ixronix.invocation.generator.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import ixronix.executor.SketchExecutor;

/**
 * Both generators look for a sequence on ArrayList list and Object x, both required, that gives
 * the index of x once the list is reversed. The lists are long enough that a shuffle does not meet
 * every example by chance, and the sequence found is checked on a fresh example.
 */
public class BatchInvocationGeneratorTest {
	private static final Class<?>[] CLASSES = { ArrayList.class, Collections.class };
	private static final String[] NAMES = { "list", "x" };
	private static final Class<?>[] TYPES = { ArrayList.class, Object.class };

	private static ArrayList<Integer> range(int from, int to) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = from; i <= to; i++)
			list.add(i);
		return list;
	}

	private static void searchAndCheck(final BatchInvocationGenerator generator) throws Throwable {
		final List<Object[]> examples = Arrays.asList(
				new Object[] { Arrays.asList(1, 2, 3), 1, 2 },
				new Object[] { Arrays.asList(5, 6), 6, 0 },
				new Object[] { range(1, 10), 3, 7 },
				new Object[] { range(1, 10), 9, 1 },
				new Object[] { range(11, 20), 15, 5 },
				new Object[] { range(11, 20), 12, 8 });
		boolean found = SketchExecutor.execute(new Runnable() {
			@Override
			public void run() {
				generator.reset();
				for (Object[] e : examples) {
					Object res;
					try {
						// A fresh copy each time, so a sequence that changes its list in place
						// does not alter the example for later tries.
						res = generator.invoke(new Object[] { new ArrayList<Object>((List<?>) e[0]), e[1] });
					} catch (Throwable t) {
						// Wrapped and rethrown; the executor counts any throw as a failed try.
						throw new RuntimeException(t);
					}
					if (!e[2].equals(res))
						SketchExecutor.backtrack();
				}
			}
		});

		assertTrue(found);
		// 21..29 reversed puts 22 at index 7.
		assertEquals(7, generator.getCandidateBatchInvocation().invoke(new Object[] { range(21, 29), 22 }));
		assertEquals(2, generator.getCurrentSearchDepth());
	}

	@Test
	public void synthesizesACallSequenceInOnePhase() throws Throwable {
		searchAndCheck(new OnePhaseBatchInvocationGenerator(CLASSES, NAMES, TYPES, Arrays.asList(0, 1), int.class, 1, 2));
	}

	@Test
	public void synthesizesACallSequenceInTwoPhases() throws Throwable {
		searchAndCheck(new TwoPhaseBatchInvocationGenerator(CLASSES, NAMES, TYPES, Arrays.asList(0, 1), int.class, 1, 2));
	}
}
