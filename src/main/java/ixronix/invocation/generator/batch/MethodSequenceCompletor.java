/*
 * Fills in the arguments of a fixed sequence of methods or constructors, so that required inputs
 * get used, and produces a BatchInvocation. Each position has its own MethodCompletor, created
 * lazily. updateAndInvoke advances them in order. When a position's candidate changes, the later
 * completors are dropped and the shared state (invocation list, required-input stacks, validators)
 * is rolled back to that length. The new invocation is then validated and recorded. Value ids
 * count the inputs first, then one id per position, named res0, res1 and so on.
 */
package ixronix.invocation.generator.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import ixronix.executor.SketchExecutor;
import ixronix.invocation.generator.single.MethodCompletor;
import ixronix.invocation.invoc.BatchInvocation;
import ixronix.invocation.invoc.ConstructorInvocation;
import ixronix.invocation.invoc.Invocation;
import ixronix.invocation.invoc.MethodInvocation;
import ixronix.invocation.utils.InvocationComparator;
import ixronix.invocation.utils.MethodUtils;
import ixronix.invocation.utils.TypeSequence;
import ixronix.invocation.validator.batch.BatchInvocationValidator;
import ixronix.invocation.validator.single.InvocationValidator;

public class MethodSequenceCompletor {
	private final List<Object> sequence;
	/**
	 * Entry i lists the types visible to position i: the inputs followed by the return types of
	 * positions 0 to i-1.
	 */
	private final TypeSequence[] inputTypes;
	private final String[][] inputNames;
	private final int returnId;
	/**
	 * Ids that still need a use; it shrinks as ids are consumed and grows when a kept result is
	 * produced.
	 */
	private final Set<Integer> requiredInputs;
	/**
	 * This stack and the next act as an undo log, with one entry per recorded invocation.
	 */
	private final Stack<List<Integer>> consumedRequiredInputs;
	private final Stack<Integer> generatedRequiredInputs;
	
	private final List<MethodCompletor> completors;
	private final List<Invocation> invocationSequence;
	private final List<BatchInvocationValidator> validators;
	
	private int maxCompletedLen;
	private BatchInvocation candidateBatchInvocation;
	
	public MethodSequenceCompletor(List<Object> sequence, Class<?>[] inputTypes, String[] inputNames, 
			                       int returnId, Collection<Integer> requiredInputs, 
			                       List<BatchInvocationValidator> validators) {
		this.sequence = sequence;
		
		this.inputTypes = new TypeSequence[sequence.size()];
		this.inputNames = new String[sequence.size()][];
		this.returnId = returnId;
		this.requiredInputs = new HashSet<Integer>(requiredInputs);
		this.consumedRequiredInputs = new Stack<List<Integer>>();
		this.generatedRequiredInputs = new Stack<Integer>();
		this.completors = new ArrayList<MethodCompletor>();
		this.invocationSequence = new ArrayList<Invocation>();
		this.validators = validators;
		
		this.maxCompletedLen = 0;
		List<Class<?>> types = new ArrayList<Class<?>>(inputTypes.length + sequence.size());
		types.addAll(Arrays.asList(inputTypes));
		List<String> names = new ArrayList<String>(inputTypes.length + sequence.size());
		names.addAll(Arrays.asList(inputNames));
		// With inputs (A, B) and two methods, position 0 sees [A, B] and position 1 sees [A, B,
		// return type of method 0], named with res0 last.
		for (int i = 0; i < sequence.size(); ++i) {
			this.inputTypes[i] = new TypeSequence(types.toArray(new Class<?>[types.size()]));
			this.inputNames[i] = names.toArray(new String[names.size()]);
			types.add(MethodUtils.getReturnType(sequence.get(i)));
			names.add(getResultName(i));
		}
	}
	
	/**
	 * Only the last position is handed requiredInputs as its required set, so the final call must
	 * cover whatever is still unused. The comparator is given the live requiredInputs and
	 * invocationSequence.
	 */
	private MethodCompletor buildMethodCompletor(int index) {
		List<InvocationValidator> validators = new LinkedList<InvocationValidator>(); 
		return new MethodCompletor(sequence.get(index), inputTypes[index], inputNames[index],
								   index == sequence.size() - 1 ? requiredInputs : new HashSet<Integer>(),
								   validators, 
								   new InvocationComparator(requiredInputs, invocationSequence, inputTypes[0].size()));
	}
	
	/**
	 * Advances the search without invoking anything. Checked throwables are wrapped in
	 * RuntimeException.
	 */
	public void update() {
		try {
			updateAndInvoke(null);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	public Object updateAndInvoke(Object[] args) throws Throwable {
		Object res = null;
		// When args are given, each invocation runs on the inputs plus all earlier results, and
		// the last result is returned.
		List<Object> arguments = args == null ? null : new ArrayList<Object>(Arrays.asList(args));
		for (int i = 0; i < sequence.size(); ++i) {
			if (i >= completors.size()) {
				completors.add(buildMethodCompletor(i));
			}
			MethodCompletor completor = completors.get(i);
			Invocation oldInvoc = completor.getCandidateInvocation();
			completor.update();
			Invocation invoc = completor.getCandidateInvocation();
			// An unchanged candidate keeps its recorded state. A changed one invalidates
			// everything from position i onward.
			if (!invoc.equals(oldInvoc)) {
				clearCompletorsFrom(i + 1);
				restoreStateAtLength(i);
				// The return position is checked with appendReturnInvocation and every other
				// position with appendInvocation.
				if ((i != returnId && !validateInvoc(invoc)) || (i == returnId && !validateReturnInvoc(invoc))) {
					SketchExecutor.backtrack();
				}
				invocationSequence.add(invoc);
				consumeAndGenerateRequiredInputs(invoc, i);
			}
			if (arguments != null) {
				res = invoc.invoke(arguments.toArray());
				arguments.add(res);
			}
			maxCompletedLen = Math.max(maxCompletedLen, i + 1);
		}
		// The batch is rebuilt from the recorded invocations, naming result i "res" + i.
		BatchInvocation.Builder builder = new BatchInvocation.Builder(inputNames[0]);
		for (int i = 0; i < invocationSequence.size(); ++i) {
			Invocation invoc = invocationSequence.get(i);
			if (invoc instanceof MethodInvocation) {
				MethodInvocation mInvoc = (MethodInvocation)invoc;
				builder.addMethodInvocation(mInvoc.getMethod(), mInvoc.getParameterIds(), mInvoc.getInvokingObjectId(), 
											getResultName(i));
			} else {
				ConstructorInvocation cInvoc = (ConstructorInvocation)invoc;
				builder.addConstructorInvocation(cInvoc.getMethod(), cInvoc.getParameterIds(), getResultName(i));
			}
		}
		candidateBatchInvocation = builder.setReturnId(returnId).build();
		// After a full pass, every required id has been consumed and each stack holds exactly one
		// entry per position.
		assert requiredInputs.isEmpty() : "Unused arguments: " + requiredInputs + " in batch invocation " + candidateBatchInvocation;
		assert invocationSequence.size() == sequence.size();
		assert consumedRequiredInputs.size() == sequence.size();
		assert generatedRequiredInputs.size() == sequence.size();
		return res;
	}
	
	private String getResultName(int i) {
		return "res" + i;
	}
	
	private boolean validateInvoc(Invocation invoc) {
		for (BatchInvocationValidator validator: validators) {
			if (!validator.appendInvocation(invoc)) return false;
		}
		
		return true;
	}
	
	private boolean validateReturnInvoc(Invocation invoc) {
		for (BatchInvocationValidator validator: validators) {
			if (!validator.appendReturnInvocation(invoc)) return false;
		}
		
		return true;
	}
	
	/**
	 * Drops completors from the end; the assertion expects each dropped one to have exhausted its
	 * candidates.
	 */
	private void clearCompletorsFrom(int index) {
		while (completors.size() > index) {
			MethodCompletor completor = completors.get(completors.size() - 1);
			assert !completor.hasMoreCandidates() : "Generator " + (completors.size() - 1) + " has untried candidates!";
			completors.remove(completors.size() - 1);
		}
	}
	
	private void restoreStateAtLength(int len) {
		restoreRequiredInputsAtLen(len);
		restoreInvocationSequenceAtLen(len);
		restoreValidatorsAtLen(len);
		assert invocationSequence.size() == len;
		assert consumedRequiredInputs.size() == len;
		assert generatedRequiredInputs.size() == len;
		for (BatchInvocationValidator validator: validators) {
			assert validator.sizeOfSequence() == len;
		}
	}
	
	/**
	 * Undoes consumeAndGenerateRequiredInputs entry by entry: it removes the produced id and
	 * restores the ids that entry consumed.
	 */
	private void restoreRequiredInputsAtLen(int len) {
		while (generatedRequiredInputs.size() > len) {
			Integer tmp = generatedRequiredInputs.pop();
			if (tmp != null) requiredInputs.remove(tmp);
			requiredInputs.addAll(consumedRequiredInputs.pop());
		}
	}
	
	private void restoreValidatorsAtLen(int len) {
		for (BatchInvocationValidator validator: validators) {
			while (validator.sizeOfSequence() > len) {
				validator.popInvocation();
			}
		}
	}
	
	private void restoreInvocationSequenceAtLen(int len) {
		while (invocationSequence.size() > len) {
			invocationSequence.remove(invocationSequence.size() - 1);
		}
	}
	
	/**
	 * Example: with two inputs, a non-void call at index 1 that is not the return position adds id
	 * 3 (res1), which a later call must then use. Void and return positions push null so that the
	 * stacks stay aligned with the sequence.
	 */
	private void consumeAndGenerateRequiredInputs(Invocation invoc, int index) {
		List<Integer> consume = new ArrayList<Integer>();
		if (requiredInputs.remove(invoc.getInvokingObjectId())) {
			consume.add(invoc.getInvokingObjectId());
		}
		for (int paramId: invoc.getParameterIds()) {
			if (requiredInputs.remove(paramId)) {
				consume.add(paramId);
			}
		}
		consumedRequiredInputs.push(consume);
		// Integers in requiredInputs are stored here
		if (invoc.getReturnType() == void.class || index == returnId) {
			generatedRequiredInputs.push(null);
		} else {
			requiredInputs.add(inputTypes[0].size() + index);
			generatedRequiredInputs.push(inputTypes[0].size() + index);
		}
	}
	
	public BatchInvocation getCandidateBatchInvocation() {
		return candidateBatchInvocation;
	}
	
	public int maximumCompletedLength() {
		return maxCompletedLen;
	}
	
	public List<Object> getMethodSequence() {
		return sequence;
	}
	
	/**
	 * True if any live completor still has untried candidates.
	 */
	public boolean hasMoreCandidates() {
		for (MethodCompletor c: completors) {
			if (c.hasMoreCandidates()) return true;
		}
		return false;
	}
}
