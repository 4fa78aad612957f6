/*
 * Checks whether appending a candidate method to a fixed method sequence still lets every required
 * input fill a distinct compatible argument slot of a method that runs after that input exists.
 * The constructor records each sequenced method's argument types, and for each required input its
 * type and the first method index that may use it. isValid adds the candidate's argument types as
 * the last group of slots and runs a backtracking search across all slots.
 */
package ixronix.invocation.validator.single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ixronix.invocation.utils.MethodUtils;
import ixronix.invocation.utils.TypeSequence;

public class MethodSequenceConstraintValidator implements MethodValidator {
	/**
	 * One argument-type list per sequenced method, in sequence order.
	 */
	private final List<List<Class<?>>> holes = new ArrayList<List<Class<?>>>();
	/**
	 * Indexed like requiredInputTypes: entry k is the lowest method index whose arguments may take
	 * required input k.
	 */
	private final int[] availableAt;
	private final TypeSequence requiredInputTypes;

	public MethodSequenceConstraintValidator(List<Object> sequence, List<Class<?>> inputTypes, Collection<Integer> requiredInputs) {
		for (Object m : sequence) {
			holes.add(MethodUtils.getArgumentTypes(m));
		}

		availableAt = new int[requiredInputs.size()];
		Class<?>[] requiredTypes = new Class<?>[requiredInputs.size()];
		int i = 0;
		for (int id : requiredInputs) {
			// if an input is not the return of any previous method
			requiredTypes[i] = id < inputTypes.size() ? inputTypes.get(id) : MethodUtils.getReturnType(sequence.get(id - inputTypes.size()));
			// Ids below inputTypes.size() are initial inputs usable from method 0; with two
			// inputs, id 3 is the return of method 1 and becomes usable from method 2.
			availableAt[i] = id < inputTypes.size() ? 0 : id - inputTypes.size() + 1;
			++i;
		}
		requiredInputTypes = new TypeSequence(requiredTypes);
	}

	@Override
	public boolean isValid(Object o) {
		int availableHoles = 0;
		@SuppressWarnings("unchecked")
		List<Class<?>>[] argTypes = new List[holes.size() + 1];
		for (int i = 0; i < holes.size(); ++i) {
			argTypes[i] = holes.get(i);
			availableHoles += argTypes[i].size();
		}
		argTypes[holes.size()] = MethodUtils.getArgumentTypes(o);
		availableHoles += argTypes[holes.size()].size();
		// The search starts at slot 0 of method 0 with nothing placed.
		return canFitRequiredInputs(0, 0, argTypes, availableHoles, new boolean[requiredInputTypes.size()], 0);
	}

	private boolean canFitRequiredInputs(int i, int j, List<Class<?>>[] argTypes, int availableHoles, boolean[] usedRequiredInputs,
			int numUsedRequiredInputs) {
		if (numUsedRequiredInputs == requiredInputTypes.size())
			return true;
		// Fails once the remaining inputs outnumber the remaining slots; because availableHoles
		// drops by one for each slot passed, it reaches 0 at the end, so i never runs past
		// argTypes.
		if (requiredInputTypes.size() - numUsedRequiredInputs > availableHoles)
			return false;
		// This method's slots are used up, so the search moves to the next method.
		if (j == argTypes[i].size()) {
			return canFitRequiredInputs(i + 1, 0, argTypes, availableHoles, usedRequiredInputs, numUsedRequiredInputs);
		}
		// choice 1: fill in required inputs
		if (requiredInputTypes.containsCompatableType(argTypes[i].get(j))) {
			for (int id : requiredInputTypes.findCompatableType(argTypes[i].get(j))) {
				// Skips inputs not yet produced by method i and inputs already placed.
				if (availableAt[id] > i || usedRequiredInputs[id]) {
					continue;
				}
				usedRequiredInputs[id] = true;
				++numUsedRequiredInputs;
				if (canFitRequiredInputs(i, j + 1, argTypes, availableHoles - 1, usedRequiredInputs, numUsedRequiredInputs)) {
					return true;
				}
				// Undoes this choice before trying the next compatible input.
				usedRequiredInputs[id] = false;
				--numUsedRequiredInputs;
			}
		}

		// choice 2: not fill in anything
		return canFitRequiredInputs(i, j + 1, argTypes, availableHoles - 1, usedRequiredInputs, numUsedRequiredInputs);
	}
}
