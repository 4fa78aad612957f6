/*
 * Prunes method sequences whose type signatures match a sequence already explored without success.
 * Each method becomes a key made from type ids, and the list of keys so far is looked up in a trie
 * of failed sequences. The valid stack holds a bottom flag plus one per level; backtrack or
 * terminate marks the current level, and popMethod records an unmarked sequence as failed before
 * folding its flag into the level below.
 */
package ixronix.invocation.validator.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import ixronix.invocation.utils.MethodUtils;
import ixronix.invocation.utils.TypeUtils;
import ixronix.utils.Trie;

public class MethodSequenceEquivalenceValidator implements
		MethodSequenceValidator {
	private final List<String> sequence = new ArrayList<>();
	private final Stack<Boolean> valid = new Stack<>();
	private final Trie<Object> invalidKeys = new Trie<>();

	public MethodSequenceEquivalenceValidator() {
		valid.push(false);
	}

	// Key made of the return type id followed by the sorted argument type ids
	private String methodToKey(Object m) {
		List<Class<?>> args = MethodUtils.getArgumentTypes(m);
		Collections.sort(args, new Comparator<Class<?>>() {
			@Override
			public int compare(Class<?> o1, Class<?> o2) {
				return Integer.compare(TypeUtils.getTypeId(o1), TypeUtils.getTypeId(o2));
			}
		});
		int[] data = new int[args.size() + 1];
		data[0] = TypeUtils.getTypeId(MethodUtils.getReturnType(m));
		for (int i = 0; i < args.size(); i++)
			data[i + 1] = TypeUtils.getTypeId(args.get(i));
		return Arrays.toString(data);
	}

	@Override
	public boolean appendMethod(Object m) {
		sequence.add(methodToKey(m));
		valid.push(false);
		return !invalidKeys.contains(sequence.toString());
	}

	@Override
	public boolean appendReturnMethod(Object m) {
		return appendMethod(m);
	}

	@Override
	public void popMethod() {
		if(valid.peek().equals(false))
			invalidKeys.put(sequence.toString(), null);
		// The parent becomes true if either it or the popped child was marked, so a single success
		// keeps every prefix out of invalidKeys.
		valid.push((valid.pop()|valid.pop()));
		sequence.remove(sequence.size()-1);
	}

	@Override
	public int sizeOfSequence() {
		return sequence.size();
	}

	@Override
	public void clearSequence() {
		while(sizeOfSequence()>0)
			popMethod();
	}
	
	public void backtrack() {
		if(!invalidKeys.contains(sequence.toString())) {
			valid.pop();
			valid.push(true);
		}
	}
	
	public void terminate() {
		valid.pop();
		valid.push(true);
	}
	
}
