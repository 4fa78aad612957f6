/*
 * Ranks candidate methods and constructors for the next position of a method sequence, with higher
 * score first and fewer argument holes, receiver included, on ties. The score strongly favours
 * candidates used fewer times so far, adds a bonus when a hole can take the last member's return
 * type and adds a small share for holes that fit required inputs. Ids below the size of inputTypes
 * name inputs, and larger ids name the return of methodSequence at id minus that size. Scores are
 * cached per candidate.
 */
package ixronix.invocation.utils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A comparator used to sort the method and constructor in sequence
 */
public class MethodComparator implements Comparator<Object>{
	
	private final Map<Object,Double> score;
	private final List<Object> methodSequence;
	private final List<Class<?>> inputTypes;
	private final Set<Integer> requiredInputs;	
	
	public MethodComparator(List<Object> methodSequence, List<Class<?>> inputTypes, Set<Integer> requiredInputs){
		this.score = new HashMap<>();
		this.methodSequence = methodSequence;
		this.inputTypes = inputTypes;
		this.requiredInputs = requiredInputs;
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		int comp = -Double.compare(getScore(o1), getScore(o2));
		if(comp != 0){
			return comp;
		}
		return Integer.compare(numOfHoles(o1), numOfHoles(o2));
	}
	
	private double getScore(Object candidate){
		if(!score.containsKey(candidate)){
			int holesToFitRequired = holesToFitRequired(candidate);
			boolean canConsumePreviousReturn = canConsumePreviousReturn(candidate);
			int numberOfOccurrance = numberOfOccurrance(candidate);
			// Example: a candidate used twice that can take the previous return and fills 1 of 2
			// required inputs scores 1000/3 + 100 + 5, about 438.3, while an unused candidate
			// starts at 1000, so repetition dominates.
			score.put(candidate, 1000.0/(numberOfOccurrance +1)
					+ (canConsumePreviousReturn? 100.0:0.0) +
					(requiredInputs.size() == 0? 0: (10.0*holesToFitRequired/requiredInputs.size())));
		}
		return score.get(candidate);
	}
	
	private int numOfHoles(Object candidate){
		return MethodUtils.getArgumentTypes(candidate).size();
	}
	
	/** 
	 * return the number of holes can be fit with required input types
	 */
	private int holesToFitRequired(Object candidate){
		int num = 0;
		for(Class<?> hole: MethodUtils.getArgumentTypes(candidate)){
			for(int id: requiredInputs){
				Class<?> requiredType = id < inputTypes.size()?inputTypes.get(id):MethodUtils.getReturnType(methodSequence.get(id-inputTypes.size()));	
				if(TypeUtils.canAssign(hole, requiredType)){	
					++num;
					// Each hole counts at most once, and the total is capped at the number of
					// required inputs.
					break;
				}
			}
		}	
		return Math.min(num, requiredInputs.size());
	}
	
	/**
	 *  return true if there is a hole can consume previous return object	
	 */
	private boolean canConsumePreviousReturn(Object candidate){
		if(methodSequence.size() == 0){
			if(holesToFitRequired(candidate) > 0)
				return true;
			else 
				return false;
		}
		else{
			Class<?> retType = MethodUtils.getReturnType(methodSequence.get(methodSequence.size() -1));
			// return true directly if previous invocation is with void return type
			if(retType == void.class)
				return true;
			for(Class<?> hole: MethodUtils.getArgumentTypes(candidate)){
				if(TypeUtils.canAssign(hole, retType))
					return true;
			}
			return false;
		}	
	}
	
	private int numberOfOccurrance(Object candidate){
		int num =0;
		for(Object method: methodSequence){
			// Occurrences are matched with equals, so each repeated use of the same member in the
			// sequence counts.
			if(candidate.equals(method))
				num++;
		}
		return num;
	}
}
