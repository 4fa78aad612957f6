/*
 * Searches for a straight-line sequence of calls over the given classes, one call per position up
 * to a configured depth, driven by SketchExecutor choice points. A ConfigurationGenerator picks
 * the depth, the return position and the survival and duplication limits. At each position a
 * MethodGenerator picks a method, and then a MethodCompletor fills in its receiver and argument
 * ids from the caller's inputs and earlier results. Per-position state lives in parallel lists
 * that grow by one per position. When a candidate at some position changes, the lists are
 * truncated back to that position, so deeper positions are rebuilt against the new prefix. After
 * reset, the next invoke or getter advances the search once, and later calls reuse that candidate.
 */
package ixronix.invocation.generator.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ixronix.executor.SketchExecutor;
import ixronix.invocation.generator.single.MethodCompletor;
import ixronix.invocation.generator.single.MethodGenerator;
import ixronix.invocation.invoc.BatchInvocation;
import ixronix.invocation.invoc.ConstructorInvocation;
import ixronix.invocation.invoc.Invocation;
import ixronix.invocation.invoc.MethodInvocation;
import ixronix.invocation.utils.ConfigurationComparator;
import ixronix.invocation.utils.InvocationComparator;
import ixronix.invocation.utils.MethodComparator;
import ixronix.invocation.utils.TypeSequence;
import ixronix.invocation.validator.batch.BatchInvocationValidator;
import ixronix.invocation.validator.batch.MethodSequenceValidator;
import ixronix.invocation.validator.single.BlackListMethodValidator;
import ixronix.invocation.validator.single.DuplicateMethodValidator;
import ixronix.invocation.validator.single.InvocationValidator;
import ixronix.invocation.validator.single.MaxSurvivalTimeExploredPathFilter;
import ixronix.invocation.validator.single.MethodValidator;
import ixronix.invocation.validator.single.TypeBasedMethodValidator;

/*
 * Builds batch invocations position by position: at each position a method
 * is chosen and then completed into an invocation, while the available
 * inputs and required inputs are maintained.
 */
public class OnePhaseBatchInvocationGenerator implements BatchInvocationGenerator {
	/**
	 * Classes whose members are searched; handed to every MethodGenerator.
	 */
	private final Class<?>[] declaringClasses;
	
	/* currently available inputs */
	private final List<String> inputNames;
	/**
	 * The first numOfInputs entries are the caller's inputs, followed by one return type per
	 * completed position, so id numOfInputs + i names the result of position i.
	 */
	private final List<Class<?>> inputTypes;
	private final int numOfInputs;
	/**
	 * Ids of caller inputs or earlier results that some later call must still use; consumed and
	 * re-added as positions are completed and undone.
	 */
	private final Set<Integer> requiredInputs;

	/* see method completion for more info */
	private final List<List<Integer>> consumedRequiredInputs;  /* inputs that have already been used */
	/**
	 * One entry per completed position: the result id it added to requiredInputs, or null when it
	 * added none, which keeps indices aligned with positions.
	 */
	private final List<Integer> generatedRequiredInputs;
	private final Class<?> retType;
	
	/* states kept for each length */
	private final List<MethodGenerator> generators;
	private final List<MethodCompletor> completors;
	private final List<Invocation> invocations;
	private final List<Object> methods;
	/**
	 * Each validator keeps its own stack of appended entries, which the restore helpers pop back
	 * by comparing sizeOfSequence with the target length.
	 */
	private final List<MethodSequenceValidator> methodValidators;
	private final List<BatchInvocationValidator> invocationValidators;
	
	private final ConfigurationGenerator configGenerator;
	/**
	 * Null until the first chooseConfig; the initial reset flag makes every getter run an update
	 * before reading it.
	 */
	private Configuration config;
	private int numBatchInvocationsTried;
	private BatchInvocation currentBatchInvocation;
	
	/* set internally to indicate the method caller wants a new batch invocation for the next run */
	private boolean reset;
	
	/**
	 * Depths are checked up front, and the inputs are copied into growable lists because results
	 * are appended to them later.
	 */
	public OnePhaseBatchInvocationGenerator(Class<?>[] classes, String[] inputNames, Class<?>[] inputTypes, Collection<Integer> requiredInputs, Class<?> retType, int minSearchDepth, int maxSearchDepth) {
		if (minSearchDepth <= 0) {
			throw new RuntimeException("Min search depth has to be no smaller than 1!");
		}
		if (maxSearchDepth < minSearchDepth) {
			throw new RuntimeException("Max search depth has to be no smaller than min search depth!");
		}
		
		declaringClasses = classes;
		this.inputNames = new ArrayList<>(Arrays.asList(inputNames));
		this.inputTypes = new ArrayList<>(Arrays.asList(inputTypes));
		numOfInputs = inputTypes.length;
		this.requiredInputs = new HashSet<>(requiredInputs);
		consumedRequiredInputs = new ArrayList<>();
		generatedRequiredInputs = new ArrayList<>();
		this.retType = retType;
		
		generators = new ArrayList<>();
		completors = new ArrayList<>();
		invocations = new ArrayList<>();
		methods = new ArrayList<>();
		methodValidators = new LinkedList<>();
		invocationValidators = new LinkedList<>();
		
		configGenerator = new ConfigurationGenerator(minSearchDepth, maxSearchDepth, new ConfigurationComparator());
		numBatchInvocationsTried = 0;
		currentBatchInvocation = null;
		reset = true;
	}
	
	/**
	 * Every position but the last may defer recently made results. For i from 1 up to the survival
	 * time minus one, the result of position index - i is dropped, and reaching back past position
	 * 0 clears the whole set. Example: with survival time 3, index 2 drops the results of
	 * positions 1 and 0, while index 0 clears the set. The last position demands everything still
	 * required.
	 */
	private Set<Integer> getRequiredInputs(int index) {
		Set<Integer> required = new HashSet<>(requiredInputs);
		if (index < config.searchDepth - 1) {
			/* inputs generated within the survival time need not be used at this position yet */
			for (int i = 1; i < Math.min(config.maxRequiredInputSurvivalTime, index + 2); i++) {
				if (i == index + 1) {
					required.clear();
				} else {
					required.remove(generatedRequiredInputs.get(index - i));
				}
			}
			return required;
		} else {
			return required;
		}
	}
	
	private MethodGenerator buildMethodGenerator(int index) {
		// The call at config.returnId must return retType, and the last position, when it is not
		// the return one, must return void; all other positions pass null.
		Class<?> retType = null;
		if (index == config.returnId) {
			retType = this.retType;
		} else if (index == config.searchDepth - 1) {
			retType = void.class;
		}		
		List<MethodValidator> methodValidators = new LinkedList<MethodValidator>();
		
		// The type check sees only the inputs available so far, so this generator is built only
		// after position index - 1 has been completed.
		methodValidators.add(new TypeBasedMethodValidator(new TypeSequence(inputTypes.toArray(new Class<?>[inputTypes.size()])), retType, getRequiredInputs(index)));
		methodValidators.add(BlackListMethodValidator.defaultBlackListValidator);
		methodValidators.add(new DuplicateMethodValidator(methods, config.maxMethodDuplication));
		return new MethodGenerator(declaringClasses, methodValidators, new MethodComparator(methods, inputTypes, requiredInputs));
	}
	
	private MethodCompletor buildMethodCompletor(int index) {
		List<InvocationValidator> validators = new LinkedList<InvocationValidator>();
		// The survival filter is given the required, generated and consumed lists so it can judge
		// completions against what earlier positions used and produced.
		validators.add(new MaxSurvivalTimeExploredPathFilter(config, requiredInputs, generatedRequiredInputs, consumedRequiredInputs));
		
		return new MethodCompletor(methods.get(index), new TypeSequence(inputTypes.toArray(new Class<?>[inputTypes.size()])), inputNames.toArray(new String[inputNames.size()]), getRequiredInputs(index), validators, new InvocationComparator(requiredInputs, invocations, numOfInputs));
	}
	
	private boolean validateMethod(Object m) {
		// Stops at the first refusal, so later validators never see m; their differing lengths are
		// handled because restoreMethodValidatorsAtLen trims each one separately.
		for (MethodSequenceValidator validator : methodValidators) {
			if (!validator.appendMethod(m)) return false;
		}
		
		return true;
	}
	
	private boolean validateReturnMethod(Object m) {
		for (MethodSequenceValidator validator : methodValidators) {
			if (!validator.appendReturnMethod(m)) return false;
		}
		
		return true;
	}
	
	private void clearGeneratorsFrom(int index) {
		// The assertion encodes the search order: a position's candidate changes only after every
		// deeper generator has run out of candidates.
		while (generators.size() > index) {
			/* make sure the generator is ready to move on */
			MethodGenerator generator = generators.get(generators.size() - 1);
			assert (generator.hasMoreCandidates() == false) : "Generator " + (generators.size() - 1) + " has untried candidates! Methods tried: " + generator.getMethodsTried().size() + "/" + generator.getAllCandidateMethods().size();
			
			generators.remove(generators.size() - 1);
		}
	}
	
	private boolean validateInvoc(Invocation invoc) {
		for (BatchInvocationValidator validator : invocationValidators) {
			if (!validator.appendInvocation(invoc)) {
				return false;
			}
		}

		return true;
	}
	
	private boolean validateReturnInvoc(Invocation invoc) {
		for (BatchInvocationValidator validator : invocationValidators) {
			if (!validator.appendReturnInvocation(invoc)) {
				return false;
			}
		}

		return true;
	}
	
	private void clearCompletorsFrom(int index) {
		// Same assumption as clearGeneratorsFrom: deeper completors must be exhausted before a
		// shallower one advances.
		while (completors.size() > index) {
			/* make sure the completor is ready to move on */
			MethodCompletor completor = completors.get(completors.size() - 1);
			assert (completor.hasMoreCandidates() == false) : "Completor " + (completors.size() - 1) + " has untried candidates!";
			
			completors.remove(completors.size() - 1);
		}
	}
	
	private String nameOfReturnVariable(int i) {
		// For example, position 2 gives res2. The same name goes into inputNames and into the
		// batch builder, so the two stay consistent.
		return "res" + i;
	}
	
	private void restoreRequiredInputsAtLen(int len) {
		// Undoes consumeAndGenerateRequiredInputs one position at a time, newest first. The
		// position's result id, if any, stops being required, and the inputs it consumed become
		// required again. Both lists must keep equal length.
		while (generatedRequiredInputs.size() > len) {
			Integer tmp = generatedRequiredInputs.remove(generatedRequiredInputs.size() - 1);
			if (tmp != null) {
				requiredInputs.remove(tmp);
			}
			
			requiredInputs.addAll(consumedRequiredInputs.remove(consumedRequiredInputs.size() - 1));
		}
	}
	
	private void restoreMethodValidatorsAtLen(int len) {
		for (MethodSequenceValidator validator : methodValidators) {
			while (validator.sizeOfSequence() > len) {
				validator.popMethod();
			}
		}
	}
	
	private void restoreInvocationValidatorsAtLen(int len) {
		for (BatchInvocationValidator validator : invocationValidators) {
			while (validator.sizeOfSequence() > len) {
				validator.popInvocation();
			}
		}
	}
	
	private void restoreInvocationsAtLen(int len) {
		while (invocations.size() > len) {
			invocations.remove(invocations.size() - 1);
		}
	}
	
	private void restoreMethodsAtLen(int len) {
		while (methods.size() > len) {
			methods.remove(methods.size() - 1);
		}
	}
	
	private void restoreInputTypesAtLen(int len) {
		// Only entries past the caller's inputs are removed, so len counts positions; e.g. 3
		// inputs and len 2 keep 5 entries.
		while (inputTypes.size() > numOfInputs + len) {
			inputTypes.remove(inputTypes.size() - 1);
		}
	}
	
	private void restoreInputNamesAtLen(int len) {
		while (inputNames.size() > numOfInputs + len) {
			inputNames.remove(inputNames.size() - 1);
		}
	}
	
	private void consumeAndGenerateRequiredInputs(Invocation invoc, int index) {
		// Only ids actually removed are recorded, so undoing re-adds exactly those, and a repeated
		// argument id is recorded once.
		List<Integer> consume = new ArrayList<>();
		if (requiredInputs.remove(invoc.getInvokingObjectId())) {
			consume.add(invoc.getInvokingObjectId());
		}
		for (int paramId : invoc.getParameterIds()) {
			if (requiredInputs.remove(paramId)) {
				consume.add(paramId);
			}
		}
		consumedRequiredInputs.add(consume);
		// A non-void result at a position other than the return one becomes a new required input;
		// e.g. 2 inputs and index 1 give id 3. Otherwise null keeps one entry per position.
		if (invoc.getReturnType() != void.class && index != config.returnId) {
			requiredInputs.add(numOfInputs + index);
			generatedRequiredInputs.add(numOfInputs + index);
		} else {
			generatedRequiredInputs.add(null);
		}
	}
	
	/*
	 * Len is taken to be the BATCH invocation length; therefore
	 * the number of methods and invocations is len, and
	 * inputTypes and inputNames hold len + numOfInputs entries.
	 */
	private void restoreMethodStateAtLength(int len) {
		// Method and invocation state are restored separately because completeMethod keeps the
		// method at position i while discarding its invocation.
		restoreMethodsAtLen(len);
		restoreMethodValidatorsAtLen(len);
		
		assert (methods.size() == len);
		for (MethodSequenceValidator validator : methodValidators) {
			assert (validator.sizeOfSequence() == len);
		}
	}
	
	private void restoreInvocationStateAtLength(int len) {
		restoreRequiredInputsAtLen(len);
		restoreInvocationsAtLen(len);
		restoreInvocationValidatorsAtLen(len);
		
		// Each completed position appended one type and one name, so these shrink together with
		// the invocations.
		restoreInputTypesAtLen(len);
		restoreInputNamesAtLen(len);
		
		assert (invocations.size() == len);
		assert (consumedRequiredInputs.size() == len);
		assert (generatedRequiredInputs.size() == len);
		assert (inputTypes.size() == numOfInputs + len);
		assert (inputNames.size() == numOfInputs + len);
		for (BatchInvocationValidator validator : invocationValidators) {
			assert (validator.sizeOfSequence() == len);
		}
	}
	
	private void clearAllStates() {
		// Used when the configuration changes, since every position depends on it.
		clearGeneratorsFrom(0);
		clearCompletorsFrom(0);
		restoreMethodStateAtLength(0);
		restoreInvocationStateAtLength(0);
	}
	
	/*
	 * index: 0-based index
	 * Chooses the method at position i; backtracks if the method sequence is rejected.
	 */
	private void generateMethod(int i) {
		// Built lazily, the first time position i is reached since the generators were last
		// cleared from i.
		if (i >= generators.size()) {
			generators.add(buildMethodGenerator(i));
		}
		
		MethodGenerator generator = generators.get(i);
		// Comparing candidates before and after update tells whether this run picked a new method;
		// if it did not, the state kept for this and later positions stays valid.
		Object prevMethod = generator.getCandidateMethod();
		generator.update();
		
		Object method = generator.getCandidateMethod();
		if (!method.equals(prevMethod)) {
			/* clear out stale state */
			clearGeneratorsFrom(i + 1);
			clearCompletorsFrom(i);
			restoreMethodStateAtLength(i);
			restoreInvocationStateAtLength(i);
	
			// At config.returnId only validateReturnMethod is consulted, and elsewhere only
			// validateMethod; short-circuiting keeps the other from running. A refusal asks
			// SketchExecutor to backtrack.
			if ((i == config.returnId || !validateMethod(method)) && !(i == config.returnId && validateReturnMethod(method))) {
				SketchExecutor.backtrack();
			}
			
			// methods now holds i + 1 entries, which buildMethodCompletor(i) reads.
			methods.add(method);
		}
	}
	
	private void completeMethod(int i) throws Throwable {
		if (i >= completors.size()) {
			completors.add(buildMethodCompletor(i));
		}
		
		MethodCompletor completor = completors.get(i);
		Invocation oldInvoc = completor.getCandidateInvocation();
		completor.update();

		Invocation invoc = completor.getCandidateInvocation();
		if (!invoc.equals(oldInvoc)) {
			/* clear out stale state */
			clearGeneratorsFrom(i + 1);
			clearCompletorsFrom(i + 1);
			restoreMethodsAtLen(i + 1);
			restoreInvocationStateAtLength(i);
			
			// Same return-position split as in generateMethod.
			if ((i == config.returnId || !validateInvoc(invoc))  && !(i == config.returnId && validateReturnInvoc(invoc))) {
				SketchExecutor.backtrack();
			}
			
			invocations.add(invoc);
			consumeAndGenerateRequiredInputs(invoc, i);
			// Even a void result gets a name and a type, so position i always maps to input id
			// numOfInputs + i.
			inputNames.add(nameOfReturnVariable(i));
			inputTypes.add(invoc.getReturnType());
		}
	}
	
	private BatchInvocation buildBatchInvocation(){
		/* describe the current batch invocation */
		BatchInvocation.Builder builder = new BatchInvocation.Builder(inputNames.subList(0, numOfInputs).toArray(new String[numOfInputs]));
		
		// The builder starts from the caller's input names only, and each result is added under
		// its res name. Anything that is not a MethodInvocation is added as a constructor
		// invocation, without a receiver id.
		for (int i = 0; i < invocations.size(); i++) {
			Invocation invoc = invocations.get(i);

			if (invoc instanceof MethodInvocation) {
				MethodInvocation mInvoc = (MethodInvocation)invoc;
				builder.addMethodInvocation(mInvoc.getMethod(), mInvoc.getParameterIds(), mInvoc.getInvokingObjectId(), nameOfReturnVariable(i));
			} else {
				ConstructorInvocation cInvoc = (ConstructorInvocation)invoc;
				builder.addConstructorInvocation(cInvoc.getMethod(), cInvoc.getParameterIds(), nameOfReturnVariable(i));
			}
		}
		
		return builder.setReturnId(config.returnId).build();
	}
	
	private void chooseConfig() {
		Configuration prevConfig = configGenerator.getConfig();
		configGenerator.update();
		config = configGenerator.getConfig();
		// A null previous configuration never equals the new one, so the first call also clears
		// state.
		if (!config.equals(prevConfig)) {
			clearAllStates();
			System.out.println("Trying configuration: " + config);
		}
	}
	
	/**
	 * Positions are chosen and completed in order, 0 to searchDepth - 1. With args, each
	 * invocation runs immediately on the growing argument list, so its result sits at index
	 * numOfInputs + i, which is the id later invocations use. With null args nothing executes and
	 * null is returned.
	 */
	public Object updateAndInvoke(Object[] args) throws Throwable {
		chooseConfig();
		
		List<Object> arguments = null;
		if (args != null) {
			arguments = new ArrayList<Object>(Arrays.asList(args));
		}

		Object res = null;
		for (int i = 0; i < config.searchDepth; i++) {
			generateMethod(i);
			completeMethod(i);

			if (arguments != null) {
				res = invocations.get(i).invoke(arguments.toArray());
				arguments.add(res);
			}
		}
		
		currentBatchInvocation = buildBatchInvocation();
		// With every position completed, all required inputs must be consumed and each parallel
		// list must cover exactly searchDepth positions.
		assert (requiredInputs.isEmpty()) : "Unused arguments: " + requiredInputs + " in batch invocation " + currentBatchInvocation;
		assert (invocations.size() == config.searchDepth);
		assert (methods.size() == config.searchDepth);
		assert (consumedRequiredInputs.size() == config.searchDepth);
		assert (generatedRequiredInputs.size() == config.searchDepth);
		assert (inputTypes.size() == config.searchDepth + numOfInputs);
		assert (inputNames.size() == config.searchDepth + numOfInputs);
		
		numBatchInvocationsTried++;
		
		if (arguments == null) {
			return null;
		} else {
			// The result of the return position; e.g. 2 inputs and returnId 1 give index 3.
			return arguments.get(numOfInputs + config.returnId);
		}
	}
	
	public void update() {
		try {
			// Advances the search without executing anything; unchecked throwables pass through,
			// and checked ones are wrapped.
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
		// The first call after reset advances the search and runs the new sequence step by step;
		// later calls rerun the batch invocation already built.
		if (reset) {
			reset = false;
			return updateAndInvoke(args);
		} else {
			/* invoke the existing batch invocation */
			return getCandidateBatchInvocation().invoke(args);
		}
	}


	@Override
	public BatchInvocation getCandidateBatchInvocation() {
		// A getter also consumes the reset, so a following invoke runs the candidate it reported
		// rather than advancing again.
		if (reset) {
			reset = false;
			update();
		}
		return currentBatchInvocation;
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
		return config.searchDepth;
	}

}
