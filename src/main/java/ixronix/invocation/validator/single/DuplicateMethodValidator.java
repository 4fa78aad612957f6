/*
 * Counts how often each method occurs in the given list at construction, then accepts a method
 * only if one more occurrence stays within the limit.
 */
package ixronix.invocation.validator.single;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DuplicateMethodValidator implements MethodValidator {
	private final Map<Object, Integer> methodCount = new HashMap<Object, Integer>();
	private final int maxAllowedDuplication;
	public DuplicateMethodValidator(List<Object> methodList, int maxAllowedDuplication) {
		this.maxAllowedDuplication = maxAllowedDuplication;
		for (Object m : methodList) {
			// For the list [a, a, b], the map ends as a→2 and b→1.
			methodCount.put(m, getCount(m) + 1);
		}
	}

	private int getCount(Object m) {
		if (methodCount.containsKey(m)) {
			return methodCount.get(m);
		} else {
			return 0;
		}
	}

	@Override
	public boolean isValid(Object o) {
		// With a limit of 2 and [a, a, b], a gives 3 and is rejected while b gives 2 and passes; a
		// limit of 0 rejects everything.
		if (getCount(o) + 1 <= maxAllowedDuplication)
			return true;
		return false;
	}
}
