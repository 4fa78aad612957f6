/*
 * Unit tests that build each single-method validator from small inputs and check which reflected
 * methods or invocations it accepts. Standard JDK methods serve as fixtures, so each case depends
 * only on well-known signatures. No state is shared between tests.
 */
package ixronix.invocation.validator.single;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import ixronix.invocation.generator.batch.Configuration;
import ixronix.invocation.invoc.Invocation;
import ixronix.invocation.invoc.MethodInvocation;
import ixronix.invocation.utils.TypeSequence;

public class SingleValidatorTest {

	/**
	 * Looks up a public Math method by exact parameter types; if no such method exists, getMethod
	 * throws NoSuchMethodException and the test fails.
	 */
	private static Method math(String name, Class<?>... params) throws Exception {
		return Math.class.getMethod(name, params);
	}

	@Test
	public void typeBasedValidatorNeedsInputsForEveryArgumentAReturnTypeAndASlotPerRequiredInput() throws Exception {
		TypeBasedMethodValidator ints = new TypeBasedMethodValidator(
				new TypeSequence(new Class<?>[] { int.class, int.class }), int.class, Arrays.asList(0, 1));
		TypeBasedMethodValidator toString = new TypeBasedMethodValidator(
				new TypeSequence(new Class<?>[] { int.class, int.class }), String.class, Arrays.asList(0, 1));
		TypeBasedMethodValidator intAndString = new TypeBasedMethodValidator(
				new TypeSequence(new Class<?>[] { int.class, String.class }), null, Arrays.asList(0, 1));

		assertTrue(ints.isValid(math("max", int.class, int.class)));
		// abs has only one parameter, too few for two int inputs, so it is rejected even though it
		// returns int.
		assertFalse(ints.isValid(math("abs", int.class)));
		// The name matches, but long parameters do not match the int inputs.
		assertFalse(ints.isValid(math("max", long.class, long.class)));
		// The inputs fit, but max returns int while this validator requires String.
		assertFalse(toString.isValid(math("max", int.class, int.class)));
		// With a null return type, charAt is accepted: it takes one int and is called on a String,
		// which covers both inputs.
		assertTrue(intAndString.isValid(String.class.getMethod("charAt", int.class)));
		assertFalse(intAndString.isValid(math("max", int.class, int.class)));
	}

	@Test
	public void blackListAndDuplicateValidatorsRejectListedAndOverusedMethods() throws Exception {
		BlackListMethodValidator blackList = BlackListMethodValidator.defaultBlackListValidator;
		assertFalse(blackList.isValid(Thread.class.getMethod("start")));
		assertFalse(blackList.isValid(Object.class.getMethod("wait")));
		assertFalse(blackList.isValid(File.class.getMethod("delete")));
		assertTrue(blackList.isValid(String.class.getMethod("length")));

		Method abs = math("abs", int.class);
		Method max = math("max", int.class, int.class);
		// abs appears twice in the list and max once, so with a limit of 2 abs has already reached
		// it and is rejected, while max is accepted.
		DuplicateMethodValidator duplicates = new DuplicateMethodValidator(Arrays.<Object> asList(abs, abs, max), 2);
		assertFalse(duplicates.isValid(abs));
		assertTrue(duplicates.isValid(max));
	}

	@Test
	public void sequenceConstraintFitsARequiredResultOnlyIntoLaterMethods() throws Exception {
		// res0 = Math.abs(int) must be used, and only a method after abs can take it
		MethodSequenceConstraintValidator validator = new MethodSequenceConstraintValidator(
				Arrays.<Object> asList(math("abs", int.class)), Arrays.<Class<?>> asList(int.class), Arrays.asList(1));

		// negateExact takes an int, so it can consume the required abs result.
		assertTrue(validator.isValid(math("negateExact", int.class)));
		// clear takes no arguments, so it cannot consume the required int result.
		assertFalse(validator.isValid(ArrayList.class.getMethod("clear")));
	}

	@Test
	public void survivalTimeFilterKeepsPathsWhereARequiredInputCanStillLiveLongEnough() throws Exception {
		String[] names = { "list" };
		Invocation size = new MethodInvocation(ArrayList.class.getMethod("size"), names, new int[0], 0);
		Invocation clear = new MethodInvocation(ArrayList.class.getMethod("clear"), names, new int[0], 0);
		Invocation gc = new MethodInvocation(System.class.getMethod("gc"), names, new int[0], -1);
		List<Integer> none = Collections.emptyList();
		List<List<Integer>> consumed = Collections.emptyList();

		InvocationValidator twoSteps = new MaxSurvivalTimeExploredPathFilter(new Configuration(3, 2, 1, 2),
				Arrays.asList(0), none, consumed);
		// size's result can live two steps, the input list can when it is not used now
		assertTrue(twoSteps.isValid(size));
		assertTrue(twoSteps.isValid(gc));
		assertFalse(twoSteps.isValid(clear));

		// The two filters differ only in the last Configuration argument, 2 versus 1, and that
		// change alone makes clear acceptable.
		InvocationValidator oneStep = new MaxSurvivalTimeExploredPathFilter(new Configuration(3, 2, 1, 1),
				Arrays.asList(0), none, consumed);
		assertTrue(oneStep.isValid(clear));
	}
}
