/*
 * Tracks whether an invocation sequence still has enough unfilled holes for every input that must
 * be used. Each append counts the receiver and each parameter as holes and removes any required
 * inputs they use. A non-void call that is not the return invocation also adds its result id,
 * inputSize plus its position, as a new required input. Three stacks record each step so
 * popInvocation can undo the latest append exactly.
 */
package ixronix.invocation.validator.batch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import ixronix.invocation.invoc.Invocation;

public class BatchInvocationHoleNumberValidator implements
        BatchInvocationValidator {
    /**
     * Ids still waiting to be used; it starts as the given inputs.
     */
    private final Set<Integer> requiredInputs;
	private final Stack<List<Integer>> consumedRequiredInputs;
    private final Stack<Integer> generatedRequiredInputs;
    private final Stack<Integer> numOfHoles;
    private final int inputSize;
    private int holeNumber;

    public BatchInvocationHoleNumberValidator(Collection<Integer> requiredInputs, int holeNumber, int inputSize) {
        this.requiredInputs = new HashSet<>(requiredInputs);
		this.consumedRequiredInputs = new Stack<>();
        this.generatedRequiredInputs = new Stack<>();
        this.numOfHoles = new Stack<>();
        this.inputSize = inputSize;
        this.holeNumber = holeNumber;
    }

    private void consumeAndGenerateRequiredInputs(Invocation invoc, boolean ret) {
        int id = generatedRequiredInputs.size();
        int holes = 0;
        List<Integer> consume = new ArrayList<>();
        if(invoc.getInvokingObjectId() != -1) {
            if(requiredInputs.remove(invoc.getInvokingObjectId()))
				consume.add(invoc.getInvokingObjectId());
            ++holes;
        }
        for(int paramId : invoc.getParameterIds()) {
            // A repeated id counts as a hole each time, but only the first use removes the input.
            if(requiredInputs.remove(paramId))
				consume.add(paramId);
            ++holes;
        }
		consumedRequiredInputs.push(consume);
        if(invoc.getReturnType() != void.class && !ret) {
            // With inputSize 2, the third appended call's result gets id 4.
            requiredInputs.add(inputSize+id);
            generatedRequiredInputs.push(inputSize+id);
        }
        else
            generatedRequiredInputs.push(null);
        holeNumber-=holes;
        numOfHoles.push(holes);
    }

    @Override
    public boolean appendInvocation(Invocation invoc) {
        consumeAndGenerateRequiredInputs(invoc,false);
        // Example: holeNumber 3 and required {0, 1}; appending a non-void f(0) leaves 2 holes and
        // required {1, 2}, which still passes.
        if(holeNumber >= requiredInputs.size())
            return true;
        else
            return false;
    }

    @Override
    public boolean appendReturnInvocation(Invocation invoc) {
        consumeAndGenerateRequiredInputs(invoc,true);
        if(holeNumber >= requiredInputs.size())
            return true;
        else
            return false;
    }

    @Override
    public void popInvocation() {
        Integer tmp = generatedRequiredInputs.pop();
        if(tmp == null)
            ;
        else
            requiredInputs.remove(tmp);
		requiredInputs.addAll(consumedRequiredInputs.pop());
        holeNumber+=numOfHoles.pop();
    }

    @Override
    public int sizeOfSequence() {
        return generatedRequiredInputs.size();
    }

    @Override
    public void clearSequence() {
        // Popping one step at a time returns the required inputs and holeNumber to their
        // constructor values.
        while(sizeOfSequence()>0)
            popInvocation();
    }
}
