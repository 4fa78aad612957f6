/*
 * Enumerates candidate method-call sequences of length sequenceLen, keeping one MethodGenerator
 * per position, and update calls each position's generator in order. Each chosen method's return
 * type is appended to inputTypes after the input arguments, so later positions can use it.
 * Non-void results that are not at the return position become required inputs. When the candidate
 * at position i changes, all later generators are dropped and every parallel structure is trimmed
 * back to length i before the new method is validated and appended.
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
import ixronix.invocation.generator.single.MethodGenerator;
import ixronix.invocation.utils.MethodComparator;
import ixronix.invocation.utils.MethodUtils;
import ixronix.invocation.utils.TypeSequence;
import ixronix.invocation.validator.batch.MethodSequenceEquivalenceValidator;
import ixronix.invocation.validator.batch.MethodSequenceValidator;
import ixronix.invocation.validator.single.BlackListMethodValidator;
import ixronix.invocation.validator.single.MethodSequenceConstraintValidator;
import ixronix.invocation.validator.single.MethodValidator;
import ixronix.invocation.validator.single.TypeBasedMethodValidator;

public class MethodSequenceGenerator 
{
	private final Class<?>[] declaringClasses; 
	private final Class<?> retType;
	private final List<MethodGenerator> generators;
	private final List<Class<?>> inputTypes;
	private final Set<Integer> requiredInputs;
	/**
	 * One entry per position: the variable id that position added to requiredInputs, or null, so
	 * trimming removes exactly what each position added.
	 */
	private final Stack<Integer> generatedRequiredInputs;
	private final List<Object> methodSequence;
	private final List<MethodSequenceValidator> validators;
	private final MethodSequenceEquivalenceValidator eqValidator;
	
	// these members are immutable
	private final int sequenceLen;
	private final int numOfArgs; //num of MethodSequence Input args
	/**
	 * Position whose method must return retType; its result is never added to requiredInputs.
	 */
	private final int returnId;
	
	public MethodSequenceGenerator(Class<?>[] declaringClasses,
								   Class<?>[] inputTypes, 
			                       Collection<Integer> requiredInputs, 
			                       int sequenceLen,
			                       Class<?> retType,
			                       int returnVarId,
			                       Collection<MethodSequenceValidator> validators)
	{
		this.declaringClasses = declaringClasses;
		this.inputTypes = new ArrayList<Class<?>>(Arrays.asList(inputTypes));
		this.retType = retType;
		this.requiredInputs = new HashSet<Integer>(requiredInputs);
		this.generatedRequiredInputs = new Stack<Integer>();
		this.generators = new ArrayList<MethodGenerator>();
		this.methodSequence = new ArrayList<Object>();
		this.validators = new LinkedList<MethodSequenceValidator>(validators);
		this.eqValidator = new MethodSequenceEquivalenceValidator();
		this.sequenceLen = sequenceLen;
		this.returnId = returnVarId;

		// Reads the parameter array, so ids 0 to numOfArgs-1 are inputs and numOfArgs+i is the
		// result of position i.
		this.numOfArgs = inputTypes.length;
		
		// The equivalence validator runs after the caller's validators; they are held in a new
		// list, so the caller's collection is not changed.
		this.validators.add(eqValidator);
	}

	private MethodGenerator buildMethodGenerator(int index) {
		// Null unless this is the return or last position; when returnId is the last position,
		// retType takes precedence over void.
		Class<?> retType = null;
		if (index == this.returnId)
			retType = this.retType;
		else if (index == this.sequenceLen - 1)
			retType = void.class;
		List<MethodValidator> vals = new LinkedList<MethodValidator>();

		// toArray takes a snapshot, so this validator sees only the types available when the
		// generator is built, not ones added later.
		vals.add(new TypeBasedMethodValidator(new TypeSequence(
				this.inputTypes.toArray(new Class<?>[this.inputTypes.size()])),
				retType, new LinkedList<Integer>()));
		 vals.add(BlackListMethodValidator.defaultBlackListValidator);
		if (index == this.sequenceLen - 1) {
			// Only the last position gets this check, and it holds the live sequence, type and
			// required-input collections, not copies.
			vals.add(new MethodSequenceConstraintValidator(this.methodSequence,this.inputTypes,this.requiredInputs));
		}
		// The comparator also gets the live collections, so it sees the state as it is when it
		// runs.
		return new MethodGenerator(this.declaringClasses,vals,new MethodComparator(this.methodSequence,this.inputTypes,this.requiredInputs));
	}

	public void update()
	{
		for (int i = 0; i < this.sequenceLen; i++)
		{
			if (i >= this.generators.size())
				this.generators.add(this.buildMethodGenerator(i));
			
			MethodGenerator generator = this.generators.get(i);
			Object prevMethod = generator.getCandidateMethod();
			generator.update();
			Object method = generator.getCandidateMethod();
			
			// An unchanged candidate leaves this position and its state as they are.
			if (!method.equals(prevMethod))
			{
				clearGeneratorsFrom(i+1);
				// Trims everything to length i before appending, which keeps the size assertions
				// in restoreStateAtLength true.
				restoreStateAtLength(i);
				
				// Validators are asked in order and checking stops at the first rejection; a
				// rejection triggers both backtrack calls.
				if (((i != returnId) && !validateMethod(method)) ||
					((i == returnId) && !validateReturnMethod(method)))
				{
					eqValidator.backtrack();
					SketchExecutor.backtrack();
				}
				this.methodSequence.add(method);
				// With numOfArgs=2 and returnId=1, a non-void method at position 0 makes id 2
				// required, while position 1 pushes null.
				generateRequiredInputs(method, i);
				this.inputTypes.add(MethodUtils.getReturnType(method));
			}
		}
		
		// After a full pass every position holds one method, so each structure has exactly
		// sequenceLen entries.
		eqValidator.terminate();

		assert (this.methodSequence.size() == this.sequenceLen);
		assert (this.inputTypes.size() == this.numOfArgs + sequenceLen);
		assert (this.generatedRequiredInputs.size() == sequenceLen);
	}

	private boolean validateMethod(Object m)
	{
		for (MethodSequenceValidator validator : this.validators)
			if (!validator.appendMethod(m)){
				return false;}
		return true;
	}
	
	private boolean validateReturnMethod(Object m)
	{
		for (MethodSequenceValidator validator : this.validators)
			if (!validator.appendReturnMethod(m))
				return false;
		return true;
	}
	
	private void clearGeneratorsFrom(int index)
	{
		while (this.generators.size() > index)
		{
			MethodGenerator generator = 	this.generators.get(this.generators.size()-1);
			// Generators are removed from the end; with assertions enabled, each removed generator
			// must have no untried candidates.
			assert (!generator.hasMoreCandidates()) : "Generator " + (this.generators.size()-1) + " has untried candidates! Methods tried: " +
													  generator.getMethodsTried().size() + "/" +
													  generator.getAllCandidateMethods().size();

			this.generators.remove(this.generators.size()-1);
		}
	}
	
	private void restoreStateAtLength(int len)
	{
		restoreInputTypesAtLen(len);
		restoreRequiredInputsAtLen(len);
		restoreMethodSequenceAtLen(len);
		restoreValidatorsAtLen(len);

		assert (this.methodSequence.size() == len);
		assert (this.inputTypes.size() == numOfArgs + len);
		assert (this.generatedRequiredInputs.size() == len);
		for (MethodSequenceValidator validator : this.validators){
			// Each validator must hold the same number of methods as the trimmed sequence.
			assert (validator.sizeOfSequence() == len);
		}
	}
	
	private void restoreValidatorsAtLen(int len)
	{
		for (MethodSequenceValidator validator : this.validators)
			while (validator.sizeOfSequence() > len)
				validator.popMethod();
	}
	
	private void restoreInputTypesAtLen(int len)
	{
		while (this.inputTypes.size() > (numOfArgs + len))
		{
			this.inputTypes.remove(this.inputTypes.size()-1);
		}
	}

	private void restoreRequiredInputsAtLen(int len)
	{
		while (this.generatedRequiredInputs.size() > len)
		{
			Integer tmp = this.generatedRequiredInputs.pop();
			// Null entries mark positions that added no required input.
			if (tmp != null)
				this.requiredInputs.remove(tmp);
		}
	}
	
	private void restoreMethodSequenceAtLen(int len)
	{
		while (this.methodSequence.size() > len)
			this.methodSequence.remove(this.methodSequence.size()-1);
	}
	
	private void generateRequiredInputs(Object method, int index)
	{
		// Void results and the returned value cannot be used later, so they are never required.
		if (MethodUtils.getReturnType(method) == void.class || 
			index == returnId)
			this.generatedRequiredInputs.push(null);
		else
		{
			this.requiredInputs.add(this.numOfArgs + index);
			this.generatedRequiredInputs.push(this.numOfArgs + index);
		}
	}

	public List<Object> getCandidateMethodSequence()
	{
		// Returns a shallow copy, so callers cannot change the internal sequence.
		return new ArrayList<Object>(this.methodSequence);
	}
	
	public boolean hasMoreCandidates()
	{
		// Returns false before the first update, because no generators exist yet.
		for (MethodGenerator g : this.generators)
			if (g.hasMoreCandidates())
				return true;
		
		return false;
	}
}
