/*
 * Sorts small candidate lists with MethodComparator, InvocationComparator and
 * ConfigurationComparator and checks the whole order each one gives.
 */
package ixronix.invocation.utils;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import ixronix.invocation.generator.batch.Configuration;
import ixronix.invocation.invoc.Invocation;
import ixronix.invocation.invoc.MethodInvocation;

public class ComparatorTest {

	@Test
	public void methodsSortUnusedFirstThenByThePreviousResultThenByFewerHoles() throws Exception {
		Method abs = Math.class.getMethod("abs", int.class);
		Method max = Math.class.getMethod("max", int.class, int.class);
		Method random = Math.class.getMethod("random");
		Method clear = ArrayList.class.getMethod("clear");
		List<Object> sequence = new ArrayList<Object>(Arrays.<Object> asList(abs));
		List<Object> candidates = new ArrayList<Object>(Arrays.<Object> asList(abs, clear, random, max));

		Collections.sort(candidates, new MethodComparator(sequence, Arrays.<Class<?>> asList(int.class),
				new HashSet<Integer>()));

		// abs already sits in the sequence, so it ends last. max takes int, the type abs returns,
		// and comes first. random has no parameters and precedes clear, which is called on a
		// receiver.
		assertEquals(Arrays.<Object> asList(max, random, clear, abs), candidates);
	}

	@Test
	public void invocationsSortByRequiredInputsThenThePreviousResultThenNewInputs() throws Exception {
		Method max = Math.class.getMethod("max", int.class, int.class);
		String[] names = { "x", "y", "z", "res0" };
		List<Invocation> sequence = Arrays.<Invocation> asList(
				new MethodInvocation(Math.class.getMethod("abs", int.class), names, new int[] { 0 }, -1));
		int[][] params = { { 0, 1 }, { 2, 3 }, { 1, 1 }, { 1, 2 }, { 1, 3 } };
		List<Invocation> candidates = new ArrayList<Invocation>();
		for (int[] p : params)
			candidates.add(new MethodInvocation(max, names, p, -1));

		// The last argument, 3, is res0's index in names; the sequence so far is abs(x).
		Collections.sort(candidates, new InvocationComparator(new HashSet<Integer>(Arrays.asList(1)), sequence, 3));

		// Each candidate is max over two ids into names; the expected order puts [1, 3], holding
		// both y and res0, first, and [0, 1], which repeats x, last.
		List<String> order = new ArrayList<String>();
		for (Invocation i : candidates)
			order.add(Arrays.toString(i.getParameterIds()));
		// y is required, res0 is the previous result, and x was used already
		assertEquals(Arrays.asList("[1, 3]", "[1, 2]", "[1, 1]", "[2, 3]", "[0, 1]"), order);
	}

	@Test
	public void configurationsSortByReturnPositionDuplicationAndSurvivalTime() {
		// Each name tells how that configuration differs. moreDuplication differs from lastReturn
		// only in its third argument, earlierReturn only in its second, and longSurvival differs
		// from deeper only in its fourth.
		Configuration lastReturn = new Configuration(2, 1, 1, 1);
		Configuration deeper = new Configuration(3, 2, 1, 2);
		Configuration longSurvival = new Configuration(3, 2, 1, 3);
		Configuration longerSurvival = new Configuration(4, 3, 1, 4);
		Configuration moreDuplication = new Configuration(2, 1, 2, 1);
		Configuration earlierReturn = new Configuration(2, 0, 1, 1);
		List<Configuration> configs = new ArrayList<Configuration>(Arrays.asList(earlierReturn, longerSurvival,
				moreDuplication, longSurvival, deeper, lastReturn));

		Collections.sort(configs, new ConfigurationComparator());

		assertEquals(Arrays.asList(lastReturn, deeper, longSurvival, longerSurvival, moreDuplication, earlierReturn),
				configs);
	}
}
