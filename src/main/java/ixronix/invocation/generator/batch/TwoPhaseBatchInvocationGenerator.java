/*
 * Searches for a call sequence in two steps per run: first a whole list of methods for a chosen
 * length and return position, then the receiver and argument ids for all of them together.
 * SketchExecutor choice points pick the depth and the return id. A MethodSequenceGenerator
 * proposes method lists, and a MethodSequenceCompletor fills in and runs each one. When a
 * completor completes less than its whole sequence, the uncompleted prefix is added to a filter
 * shared by later generators of the same depth, so sequences starting with it are skipped.
 */
package ixronix.invocation.generator.batch;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ixronix.executor.SketchExecutor;
import ixronix.invocation.invoc.BatchInvocation;
import ixronix.invocation.utils.MethodUtils;
import ixronix.invocation.validator.batch.BatchInvocationEquivalenceValidator;
import ixronix.invocation.validator.batch.BatchInvocationHoleNumberValidator;
import ixronix.invocation.validator.batch.BatchInvocationValidator;
import ixronix.invocation.validator.batch.MethodSequencePrefixFilter;
import ixronix.invocation.validator.batch.MethodSequenceValidator;

public class TwoPhaseBatchInvocationGenerator implements BatchInvocationGenerator {
	
	private final Class<?>[] declaringClasses;
	
	/* currently available inputs */
	private final String[] inputNames;
	private final Class<?>[] inputTypes;
	private final Set<Integer> requiredInputs;

	private final Class<?> retType;
	
	private final int minSearchDepth;
	private final int maxSearchDepth;
	
	private MethodSequenceGenerator generator;
	private MethodSequenceCompletor completor;
	/**
	 * Renewed each time the generator is cleared, so equivalence is judged among completions
	 * sharing one depth and return id.
	 */
	private BatchInvocationEquivalenceValidator equivalenceValidator;
	/**
	 * Lives for one depth and is referenced by every generator built for it, so prefixes added
	 * later still filter its sequences.
	 */
	private MethodSequencePrefixFilter prefixFilter;
	
	private int currentDepth;
	private int currentReturnId;
	private int numBatchInvocationsTried;
	
	/* set internally to indicate the method caller wants a new batch invocation for the next run */
	private boolean reset;
	
	public TwoPhaseBatchInvocationGenerator(Class<?>[] classes, String[] inputNames, Class<?>[] inputTypes, Collection<Integer> requiredInputs, Class<?> retType, int minSearchDepth, int maxSearchDepth) {
		declaringClasses = classes;
		this.inputNames = inputNames;
		this.inputTypes = inputTypes;
		this.requiredInputs = new HashSet<>(requiredInputs);
		this.retType = retType;
		this.minSearchDepth = minSearchDepth;
		this.maxSearchDepth = maxSearchDepth;
		
		currentDepth = 0;
		// -1 means no return id has been chosen yet.
		currentReturnId = -1;
		numBatchInvocationsTried = 0;
		reset = true;
	}
	
	private MethodSequenceGenerator buildMethodSequenceGenerator() {
		List<MethodSequenceValidator> validators = new LinkedList<MethodSequenceValidator>();
		validators.add(prefixFilter);
		
		return new MethodSequenceGenerator(declaringClasses, inputTypes, requiredInputs, currentDepth, retType, currentReturnId, validators);
	}
	
	private MethodSequenceCompletor buildMethodSequenceCompletor(List<Object> sequence) {
		// Total argument count over the sequence; e.g. methods taking 2, 0 and 1 arguments give 3.
		int numOfHoles = 0;
		for (Object m : sequence) {
			numOfHoles += MethodUtils.getArgumentTypes(m).size();
		}
		List<BatchInvocationValidator> validators = new LinkedList<BatchInvocationValidator>();
		validators.add(equivalenceValidator);
		validators.add(new BatchInvocationHoleNumberValidator(requiredInputs, numOfHoles, inputTypes.length));
		
		return new MethodSequenceCompletor(sequence, inputTypes, inputNames, currentReturnId, requiredInputs, validators);
	}
	
	private void clearGenerator() {
		assert generator == null || !generator.hasMoreCandidates();
		
		generator = null;
		equivalenceValidator = new BatchInvocationEquivalenceValidator(Arrays.asList(inputTypes));
	}
	
	private void clearCompletor() {
		assert completor == null || !completor.hasMoreCandidates();
		
		if (completor != null) {
			List<Object> seq = completor.getMethodSequence();
			// When the completor completed less than the whole sequence, its first
			// maximumCompletedLength + 1 methods are recorded; e.g. a 4-method sequence completed
			// to length 2 adds its first 3.
			if (completor.maximumCompletedLength() < seq.size()) {
				prefixFilter.addPrefix(seq.subList(0, completor.maximumCompletedLength() + 1));
			}
		}
		
		completor = null;
	}
	
	private Object updateAndInvoke(Object[] args) throws Throwable {
		// Depths are validated on every call rather than in the constructor.
		if (minSearchDepth <= 0) {
			throw new RuntimeException("Min search depth has to be no smaller than 1!");
		}
		if (maxSearchDepth < minSearchDepth) {
			throw new RuntimeException("Max search depth has to be no smaller than min search depth!");
		}
		
		int prevDepth = currentDepth;
		// Depth is min plus the choice; e.g. min 1 and max 3 give choose(2) + 1.
		currentDepth = SketchExecutor.choose(maxSearchDepth - minSearchDepth) + minSearchDepth;
		if (currentDepth != prevDepth) {
			// Assumes a depth changes only after its return ids were worked down to 0, or before
			// any was chosen. The completor's prefix goes into the old filter just before the
			// filter is replaced.
			assert (currentReturnId == -1 || currentReturnId == 0);
			clearGenerator();
			clearCompletor();
			prefixFilter = new MethodSequencePrefixFilter();
			
			System.out.println("Trying search depth " + currentDepth);
		}
		
		int prevReturnId = currentReturnId;
		// Counts down from the last position: a choice of 0 gives currentDepth - 1.
		currentReturnId = currentDepth - 1 - SketchExecutor.choose(currentDepth - 1);
		if (currentReturnId != prevReturnId) {
			clearGenerator();
			clearCompletor();
			
			System.out.println("Trying return id " + currentReturnId);
		}
		
		// Rebuilt only after a depth or return-id change cleared it, so it picks up the current
		// filter and return id.
		if (generator == null) {
			generator = buildMethodSequenceGenerator();
		}
		
		List<Object> oldSequence = generator.getCandidateMethodSequence();
		generator.update();
		List<Object> sequence = generator.getCandidateMethodSequence();
		// A new method sequence needs a fresh completor; clearing the old one first records its
		// uncompleted prefix.
		if (!sequence.equals(oldSequence)) {
			clearCompletor();
			completor = buildMethodSequenceCompletor(sequence);
		}
		
		BatchInvocation prevInvoc = completor.getCandidateBatchInvocation();
		Object res = completor.updateAndInvoke(args);
		
		// Only a changed batch invocation counts as a new try.
		if (!completor.getCandidateBatchInvocation().equals(prevInvoc)) {
			numBatchInvocationsTried += 1;
		}
		
		return res;
	}
	
	// TODO: factor out
	private void update() {
		try {
			updateAndInvoke(null);
		} catch (RuntimeException | Error e) { /* if invocation throws a runtime/error, then we have a problem */
			throw e;
		} catch (Throwable e) {/* no checked exception should be thrown here */
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void reset() {
		reset = true;
	}
	
	@Override
	public Object invoke(Object[] args) throws Throwable {
		if (reset) {
			reset = false;
			return updateAndInvoke(args);
		} else {
			return getCandidateBatchInvocation().invoke(args);
		}
	}
	
	@Override
	public BatchInvocation getCandidateBatchInvocation() {
		if (reset) {
			reset = false;
			update();
		}
		
		// completor is null until the first update, which the initial reset flag forces before
		// this read.
		return completor.getCandidateBatchInvocation();
	}
	
	@Override
	public int getNumBatchInvocationsTried() {
		if (reset) {
			reset = false;
			update();
		}
		
		return numBatchInvocationsTried;
	}
	
	@Override
	public int getCurrentSearchDepth() {
		if (reset) {
			reset = false;
			update();
		}
		
		return currentDepth;
	}
}
