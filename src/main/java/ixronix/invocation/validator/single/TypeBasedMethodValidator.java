/*
 * Accepts a candidate method only if every argument type is compatible with some available input
 * type and its return type passes TypeUtils.canAssign against retType when one is given. Each
 * required input must also fit a distinct compatible argument slot. Placement is a backtracking
 * search that tries each unused compatible required input at a slot, or leaves the slot empty.
 */
package ixronix.invocation.validator.single;

import java.util.Collection;
import java.util.List;

import ixronix.invocation.utils.MethodUtils;
import ixronix.invocation.utils.TypeSequence;
import ixronix.invocation.utils.TypeUtils;

public class TypeBasedMethodValidator implements MethodValidator {
	private final TypeSequence inputTypes;
	/**
	 * Types of the required inputs, looked up by index in inputTypes; positions here match
	 * usedRequiredInputs.
	 */
	private final TypeSequence requiredInputTypes;
	private final Class<?> retType;

	public TypeBasedMethodValidator(TypeSequence inputTypes, Class<?> retType, Collection<Integer> requiredInputs) {
		this.inputTypes = inputTypes;
		this.retType = retType;
		Class<?>[] requiredTypes = new Class<?>[requiredInputs.size()];
		int i = 0;
		for (int index : requiredInputs) {
			requiredTypes[i++] = inputTypes.get(index);
		}
		requiredInputTypes = new TypeSequence(requiredTypes);
	}

	@Override
	public boolean isValid(Object o) {
		List<Class<?>> argTypes = MethodUtils.getArgumentTypes(o);
		for (Class<?> c : argTypes) {
			if (!inputTypes.containsCompatableType(c)) {
				return false;
			}
		}
		// A null retType skips the return-type check.
		if (retType != null) {
			if (!TypeUtils.canAssign(retType, MethodUtils.getReturnType(o)))
				return false;
		}
		// Fewer argument slots than required inputs can never place them all.
		if (argTypes.size() < requiredInputTypes.size())
			return false;
		return canFitRequiredInputs(0, argTypes, new boolean[requiredInputTypes.size()], 0);
	}

	private boolean canFitRequiredInputs(int index, List<Class<?>> argTypes, boolean[] usedRequiredInputs, int numUsedRequiredInputs) {
		if (numUsedRequiredInputs == requiredInputTypes.size())
			return true;
		// Stops when the remaining inputs exceed the remaining slots, which also keeps index below
		// argTypes.size() before get is called.
		if (requiredInputTypes.size() - numUsedRequiredInputs > argTypes.size() - index)
			return false;
		// choice 1: fill in required inputs
		if (requiredInputTypes.containsCompatableType(argTypes.get(index))) {
			// For two required inputs of type T and arguments (T, T), slot 0 takes input 0 and
			// slot 1 takes input 1, so the search succeeds.
			for (int id : requiredInputTypes.findCompatableType(argTypes.get(index))) {
				if (usedRequiredInputs[id])
					continue;
				usedRequiredInputs[id] = true;
				++numUsedRequiredInputs;
				if (canFitRequiredInputs(index + 1, argTypes, usedRequiredInputs, numUsedRequiredInputs)) {
					return true;
				}
				// Backtracks so the slot can try another input or stay empty.
				usedRequiredInputs[id] = false;
				--numUsedRequiredInputs;
			}
		}

		// choice 2: not fill in anything
		return canFitRequiredInputs(index + 1, argTypes, usedRequiredInputs, numUsedRequiredInputs);
	}
}
