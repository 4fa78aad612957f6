/*
 * Ranks candidate invocations for extending an invocation sequence, with higher scores first and,
 * on equal scores, the one that touches more ids not yet used by the sequence. The constructor
 * records every id the sequence already consumes. Each score combines a heavy penalty for reusing
 * those ids, the share of required inputs covered and a bonus for consuming the latest result.
 * Scores are computed once per invocation and cached, so later changes to the passed set or list
 * are not reflected for invocations already scored.
 */
package ixronix.invocation.utils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixronix.invocation.invoc.Invocation;

public class InvocationComparator implements Comparator<Invocation>{
	private final Map<Object,Double> score;
	private final List<Invocation> invocationSequence;
	private final Set<Integer> requiredInputs;
	private final int numOfInputs;
	private final Set<Integer> comsumedInputs;
	
	public InvocationComparator(Set<Integer> requiredInputs, List<Invocation> invocations, int numOfInputs){
		this.score = new HashMap<>();
		this.requiredInputs = requiredInputs;
		this.invocationSequence = invocations;
		this.numOfInputs = numOfInputs;
		this.comsumedInputs = new HashSet<>();
		for(Invocation invoc: invocations){
			// An invoking object id of -1 marks an invocation with no receiver, so it is not
			// recorded as consumed.
			if(invoc.getInvokingObjectId() != -1)
				comsumedInputs.add(invoc.getInvokingObjectId());
			for(int id: invoc.getParameterIds()){
				comsumedInputs.add(id);
				}
		}
	}
	
	@Override
	public int compare(Invocation o1, Invocation o2) {
		// bigger score first 
		int comp = -Double.compare(getScore(o1), getScore(o2));
		if(comp != 0)
			return comp;
		// bigger number of new inputs comsumed
		else return -Integer.compare(numConsumedNewInputs(o1), numConsumedNewInputs(o2));
	}
	
	private double getScore(Invocation invocation){
		if(!score.containsKey(invocation)){
			int numRequiredConsumed = requiredArgumentsConsumed(invocation);
			boolean comsumePreviousReturn = comsumePreviousReturn(invocation);
			// Example with 4 required inputs, 2 of them consumed, one reused id and the previous
			// return consumed: -1000 + 50 + 10 = -940. A single duplicate outweighs coverage plus
			// bonus, which add at most 110.
			int numOfDuplicatedRequiredInputs = numOfDuplicatedInputs(invocation);
			// try to avoid duplication
			score.put(invocation, -1000.0 * numOfDuplicatedRequiredInputs +
					(requiredInputs.size() == 0? 0: (100.0 *numRequiredConsumed/requiredInputs.size()))
					+ 10 * (comsumePreviousReturn?1:0));
		}
		return score.get(invocation);
	}
	
	/**
	 * return the number of required inputs this invocation can consume
	 */
	private int requiredArgumentsConsumed(Invocation invocation){
		Set<Integer> requiredInputs = new HashSet<>(this.requiredInputs);
		int size = requiredInputs.size();
		// Removing from a copy counts each required id once even if the invocation passes it
		// several times; a receiver of -1 is removed too but matches only if -1 is itself
		// required.
		requiredInputs.remove(invocation.getInvokingObjectId());
		for(int id: invocation.getParameterIds())
			requiredInputs.remove(id);
		return size - requiredInputs.size();
	}
	
	private boolean comsumePreviousReturn(Invocation invocation){
		// With an empty sequence there is no previous return, so covering any required input earns
		// the bonus instead.
		if(invocationSequence.size() == 0){
			if(requiredArgumentsConsumed(invocation) > 0)
				return true;
			else 
				return false;
		}	
		else{
			// The code treats id numOfInputs + size - 1 as the return value of the last invocation
			// in the sequence.
			if(invocation.getInvokingObjectId() == numOfInputs + invocationSequence.size() -1)
				return true;
			for(int id: invocation.getParameterIds()){
				if(id == numOfInputs + invocationSequence.size() -1)
					return true;
			}
			return false;
		}
	}
	
	private int numConsumedNewInputs(Invocation invocation){ 
		// The count is how much a copy of the consumed set grows, so ids already used or repeated
		// within this invocation add nothing.
		Set<Integer> consumed = new HashSet<>(this.comsumedInputs);
		int size = consumed.size();
		if(invocation.getInvokingObjectId() != -1)
			consumed.add(invocation.getInvokingObjectId());
		for(int id: invocation.getParameterIds()){
			consumed.add(id);
		}
		return consumed.size() - size;
		
	}
	
	private int numOfDuplicatedInputs(Invocation invocation){
		int num = 0;
		// Unlike the set-based counts, a repeated id is counted once for each time it appears.
		if(invocation.getInvokingObjectId() != -1)
			num += comsumedInputs.contains(invocation.getInvokingObjectId())?1:0;
		for(int id: invocation.getParameterIds())
			num += comsumedInputs.contains(id)?1:0;
		return num;
	}
}
