/*
 * Feeds call sequences on ArrayList a and b to the batch validators and the method-sequence
 * filters, and checks which appends each accepts after pops and clears.
 */
package ixronix.invocation.validator.batch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import ixronix.invocation.invoc.Invocation;
import ixronix.invocation.invoc.MethodInvocation;

public class SequenceValidatorTest {
	/**
	 * Ids 2 and 3 name the results of the first and second call.
	 */
	private static final String[] NAMES = { "a", "b", "res0", "res1" };

	private static Invocation call(String name, int receiver, int... params) throws Exception {
		Method m = name.equals("addAll") ? ArrayList.class.getMethod(name, Collection.class)
				: ArrayList.class.getMethod(name);
		return new MethodInvocation(m, NAMES, params, receiver);
	}

	/**
	 * Only the last append's answer is returned, so a false from an earlier call goes unseen.
	 */
	private static boolean append(BatchInvocationValidator v, Invocation... invocations) {
		boolean valid = true;
		for (Invocation i : invocations)
			valid = v.appendInvocation(i);
		return valid;
	}

	@Test
	public void equivalenceValidatorRejectsReorderedIndependentCallsOnly() throws Exception {
		List<Class<?>> lists = Arrays.<Class<?>> asList(ArrayList.class, ArrayList.class);
		BatchInvocationEquivalenceValidator v = new BatchInvocationEquivalenceValidator(lists);

		assertTrue(append(v, call("clear", 0), call("clear", 1)));
		v.clearSequence();
		// a.addAll(b) ties a and b together until it is popped
		assertTrue(append(v, call("addAll", 0, 1)));
		v.popInvocation();
		// With the tie gone, clear on b then on a is only a reordering of the accepted a-then-b
		// order, and is rejected.
		assertFalse(append(v, call("clear", 1), call("clear", 0)));
		v.clearSequence();

		// Calls that share b are accepted in either order.
		assertTrue(append(v, call("addAll", 0, 1), call("clear", 1)));
		v.clearSequence();
		assertTrue(append(v, call("clear", 1), call("addAll", 0, 1)));
	}

	@Test
	public void equivalenceValidatorTracksResultsApartFromArgumentsAndSkipsMissingParameters() throws Exception {
		List<Class<?>> lists = Arrays.<Class<?>> asList(ArrayList.class, ArrayList.class);
		BatchInvocationEquivalenceValidator v = new BatchInvocationEquivalenceValidator(lists);
		Invocation iterate = call("iterator", 1);
		Method remove = Iterator.class.getMethod("remove");

		// b's iterator is not a, so a.iterator() may move ahead of both calls on it
		assertTrue(append(v, call("iterator", 0), iterate, new MethodInvocation(remove, NAMES, new int[0], 3)));
		v.clearSequence();
		// Here res0 is b's iterator, so remove uses id 2, and a.iterator() coming after both calls
		// on b is rejected.
		assertFalse(append(v, iterate, new MethodInvocation(remove, NAMES, new int[0], 2), call("iterator", 0)));
		v.clearSequence();
		// a parameter id of -1 refers to nothing
		assertTrue(append(v, call("clear", 1), call("addAll", 0, -1)));
	}

	@Test
	public void holeNumberValidatorNeedsAHoleForEveryValueStillRequired() throws Exception {
		BatchInvocationHoleNumberValidator v = new BatchInvocationHoleNumberValidator(Arrays.asList(0, 1), 2, 2);

		// After one clear on a, b is still required: a second clear on a is rejected, while a
		// clear on b is accepted.
		assertTrue(v.appendInvocation(call("clear", 0)));
		assertFalse(v.appendInvocation(call("clear", 0)));
		v.popInvocation();
		assertTrue(v.appendInvocation(call("clear", 1)));
		v.clearSequence();
		// a result that is not returned becomes required too
		assertFalse(v.appendInvocation(call("size", 0)));
		v.popInvocation();
		// As the returned call, size's result is not required, and the append passes.
		assertTrue(v.appendReturnInvocation(call("size", 0)));
	}

	@Test
	public void methodSequenceEquivalenceValidatorRejectsSignaturesOfSequencesLeftInvalid() throws Exception {
		Method max = Math.class.getMethod("max", int.class, int.class);
		Method min = Math.class.getMethod("min", int.class, int.class);
		Method abs = Math.class.getMethod("abs", int.class);

		MethodSequenceEquivalenceValidator v = new MethodSequenceEquivalenceValidator();
		assertTrue(v.appendMethod(max));
		v.popMethod();
		// max was popped without terminate, so min, with the same parameter and return types, is
		// rejected, while abs, with one parameter, passes.
		assertFalse(v.appendMethod(min));
		v.popMethod();
		assertTrue(v.appendMethod(abs));

		MethodSequenceEquivalenceValidator terminated = new MethodSequenceEquivalenceValidator();
		assertTrue(terminated.appendMethod(max));
		// With terminate before the pop, min is accepted afterwards.
		terminated.terminate();
		terminated.popMethod();
		assertTrue(terminated.appendMethod(min));
	}

	@Test
	public void prefixFilterRejectsSequencesThatStartWithARecordedPrefix() throws Exception {
		Method max = Math.class.getMethod("max", int.class, int.class);
		Method min = Math.class.getMethod("min", int.class, int.class);
		Method abs = Math.class.getMethod("abs", int.class);
		MethodSequencePrefixFilter filter = new MethodSequencePrefixFilter();
		filter.addPrefix(Arrays.<Object> asList(max, min));

		assertTrue(filter.appendMethod(max));
		assertFalse(filter.appendMethod(min));
		// The rejected min stays in the sequence, so max, min, abs still starts with the prefix;
		// after clearing, min then max does not.
		assertFalse(filter.appendMethod(abs));
		filter.clearSequence();
		assertTrue(filter.appendMethod(min));
		assertTrue(filter.appendMethod(max));
		filter.popMethod();
		assertTrue(filter.appendMethod(abs));
	}
}
