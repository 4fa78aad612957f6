/*
 * Prunes a partly built invocation sequence so that some required input can still be used exactly
 * config.maxRequiredInputSurvivalTime steps after it appears. The constructor replays the steps so
 * far, recording the step where each produced required input appeared and whether a consumption at
 * that exact distance already happened. isValid then accepts the next invocation if it hits that
 * distance itself, or if an unconsumed input or its own return value appears early enough for a
 * later step within config.searchDepth to hit it.
 */
package ixronix.invocation.validator.single;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixronix.invocation.generator.batch.Configuration;
import ixronix.invocation.invoc.Invocation;

public class MaxSurvivalTimeExploredPathFilter implements InvocationValidator {
	/**
	 * Maps a required-input id to the step that produced it, or -1 when no step did.
	 */
	private final Map<Integer, Integer> requiredInputsIntroduceTime = new HashMap<Integer, Integer>();
	private final Configuration config;
	/**
	 * The step index the next invocation would take, equal to the number of recorded steps.
	 */
	private final int currentIndex;
	private final boolean guaranteeValid;

	public MaxSurvivalTimeExploredPathFilter(Configuration config, Collection<Integer> requiredInputs, List<Integer> generatedRequiredInputs,
			List<List<Integer>> consumedRequiredInputs) {
		this.config = config;
		this.currentIndex = generatedRequiredInputs.size();
		for (int i = 0; i < generatedRequiredInputs.size(); ++i) {
			Integer id = generatedRequiredInputs.get(i);
			// A null entry marks a step that produced no required input.
			if (id != null) {
				requiredInputsIntroduceTime.put(id, i);
			}
		}
		boolean hasValidSurvivalTime = false;
		for (int i = 0; i < consumedRequiredInputs.size(); ++i) {
			for (int id : consumedRequiredInputs.get(i)) {
				// An id no step produced counts from -1, so with a maximum of 3, consuming it at
				// step 2 gives 2 - (-1) = 3, a match.
				if (i
						- (requiredInputsIntroduceTime.containsKey(id) ? requiredInputsIntroduceTime.get(id) : -1) == config.maxRequiredInputSurvivalTime) {
					hasValidSurvivalTime = true;
				}
				// Consumed ids leave the map here, and the loop below puts them back with -1.
				requiredInputsIntroduceTime.remove(id);
			}
		}
		for (int id : requiredInputs) {
			if (!requiredInputsIntroduceTime.containsKey(id)) {
				requiredInputsIntroduceTime.put(id, -1);
			}
		}
		// Holds only when every produced id is also listed in requiredInputs.
		assert requiredInputsIntroduceTime.size() == requiredInputs.size();
		// we can know for sure that we already
		// found a valid
		// sequence
		guaranteeValid = hasValidSurvivalTime || config.maxRequiredInputSurvivalTime == 1;
	}

	@Override
	public boolean isValid(Invocation invocation) {
		if (guaranteeValid)
			return true;
		Set<Integer> consumed = new HashSet<Integer>();
		if (requiredInputsIntroduceTime.containsKey(invocation.getInvokingObjectId())) {
			consumed.add(invocation.getInvokingObjectId());
			if (currentIndex - requiredInputsIntroduceTime.get(invocation.getInvokingObjectId()) == config.maxRequiredInputSurvivalTime) {
				return true;
			}
		}
		for (int id : invocation.getParameterIds()) {
			if (requiredInputsIntroduceTime.containsKey(id)) {
				consumed.add(id);
				if (currentIndex - requiredInputsIntroduceTime.get(id) == config.maxRequiredInputSurvivalTime) {
					return true;
				}
			}
		}
		// The invocation's own return value counts as produced at currentIndex unless it is void
		// or currentIndex equals config.returnId; otherwise the baseline is currentIndex + 1,
		// later than any real candidate.
		int earliest = invocation.getReturnType() != void.class && config.returnId != currentIndex ? currentIndex : currentIndex + 1;
		// Inputs this invocation consumes are skipped, since using them now at a non-matching
		// distance cannot reach the target later.
		for (int id : requiredInputsIntroduceTime.keySet()) {
			if (!consumed.contains(id)) {
				earliest = Math.min(earliest, requiredInputsIntroduceTime.get(id));
			}
		}
		// The last step index is searchDepth - 1, so with searchDepth 5 and a maximum of 3,
		// earliest 1 gives 5 - 1 - 1 = 3 and is accepted because step 4 can still match, while
		// earliest 2 gives 2 and is rejected.
		if (config.searchDepth - 1 - earliest >= config.maxRequiredInputSurvivalTime) {
			return true;
		}
		return false;
	}
}
