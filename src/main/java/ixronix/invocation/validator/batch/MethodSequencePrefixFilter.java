/*
 * Rejects method sequences matched by registered prefixes. Method ids are appended to curSeq,
 * encoded with toKey and checked with containsKeyAsPrefix; prefixes persist across pops and
 * clearSequence.
 */
package ixronix.invocation.validator.batch;

import java.util.ArrayList;
import java.util.List;

import ixronix.invocation.utils.MethodUtils;
import ixronix.utils.Trie;

public class MethodSequencePrefixFilter implements MethodSequenceValidator {

	private final Trie<Object> prefixes;
	private final List<Integer> curSeq;
	
	public MethodSequencePrefixFilter() {
		prefixes = new Trie<Object>();
		curSeq = new ArrayList<>();
	}

	// Encodes each method id as four chars, one per byte
	private String toKey(List<Integer> seq) {
		StringBuilder sb = new StringBuilder();
		for(int i : seq) {
			// A fixed four chars per id keeps id boundaries aligned in the string; id 258 becomes
			// the chars 0, 0, 1, 2.
			sb.append((char)((i>>24)&0xff));
			sb.append((char)((i>>16)&0xff));
			sb.append((char)((i>>8)&0xff));
			sb.append((char)(i&0xff));
		}
		return sb.toString();
	} 
	
	@Override
	public boolean appendMethod(Object m) {
		curSeq.add(MethodUtils.getMethodId(m));
		return !prefixes.containsKeyAsPrefix(toKey(curSeq));
	}

	@Override
	public boolean appendReturnMethod(Object m) {
		return appendMethod(m);
	}

	@Override
	public void popMethod() {
		curSeq.remove(curSeq.size()-1);
	}

	@Override
	public int sizeOfSequence() {
		return curSeq.size();
	}

	@Override
	public void clearSequence() {
		curSeq.clear();
	}
	
	/**
	 * Uses the same encoding as appendMethod so the keys line up.
	 */
	public void addPrefix(List<Object> prefix) {
		List<Integer> ids = new ArrayList<>(prefix.size());
		for(Object m : prefix)
			ids.add(MethodUtils.getMethodId(m));
		prefixes.put(toKey(ids), null);
	}

}
