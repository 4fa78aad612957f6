/*
 * Drives a two-level search for one invocation. A MethodGenerator picks the method or constructor,
 * and a MethodCompletor picks the argument variables; the completor is rebuilt only when the
 * picked method changes. The shared TypeSequence, input names and required-input set feed both
 * levels, and the method level also filters by the expected return type. A reset flag makes the
 * next getter perform exactly one update, so callers call reset and then read, and every
 * invocation produced accumulates in invocationsTried.
 */
package ixronix.invocation.generator.single;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ixronix.invocation.invoc.Invocation;
import ixronix.invocation.utils.TypeSequence;
import ixronix.invocation.validator.single.BlackListMethodValidator;
import ixronix.invocation.validator.single.InvocationValidator;
import ixronix.invocation.validator.single.MethodValidator;
import ixronix.invocation.validator.single.TypeBasedMethodValidator;

/**
 * Suppose the holes in the test are given by <?*, variable type, ?*>.
 * This module generates a method sequence sub-sketch of:
 *      ?*; variable type variable name = single generated method invocation; ?*;
 *
 */
@SuppressWarnings("PMD.DataflowAnomalyAnalysis")
public class SketchInvocationGenerator {

    private final TypeSequence inputTypes;

    private final String[] inputNames;

    /**
     * Input indices each chosen invocation must use; copied in the constructor.
     */
    private final Collection<Integer> requiredInputs;

    /**
     * Every invocation returned by update, accumulated across resets.
     */
    private final Set<Invocation> invocationsTried;

    private final MethodGenerator methodGenerator;

    /**
     * Argument completer for the current method; null until the first update.
     */
    private MethodCompletor methodCompletor;

    /**
     * When true, the next getter runs update first; it starts true so the first read already has a
     * candidate.
     */
    private boolean reset;

    public SketchInvocationGenerator(
            Class<?>[] classes,
            String[] inputNames,
            Class<?>[] inputTypes,
            Collection<Integer> requiredInputs,
            Class<?> retType) {

        this.inputTypes = new TypeSequence(inputTypes);
        this.inputNames = inputNames;
        this.requiredInputs = new HashSet<Integer>(requiredInputs);
        this.methodGenerator = buildMethodGenerator(classes, retType);
        this.invocationsTried = new HashSet<Invocation>();

        reset = true;
    }

    private MethodGenerator buildMethodGenerator(Class<?>[] classes, Class<?> retType) {
        List<MethodValidator> methodValidators = new LinkedList<MethodValidator>();
        // Method-level filters: compatibility with the input types, the return type and the
        // required inputs, followed by the default blacklist.
        methodValidators.add(new TypeBasedMethodValidator(inputTypes, retType, requiredInputs));
        methodValidators.add(BlackListMethodValidator.defaultBlackListValidator);

        return new MethodGenerator(classes, methodValidators);
    }

    private MethodCompletor buildMethodCompletor(Object method) {
        // Empty list, so every argument assignment passes.
        List<InvocationValidator> invocationValidators = new LinkedList<InvocationValidator>();

        return new MethodCompletor(method, inputTypes, inputNames, requiredInputs, invocationValidators);
    }

    /**
     * Advances the method choice, then the argument choice. prevMethod is null on the first call,
     * so a completor is built; a new completor is also built whenever the chosen method differs,
     * which starts its position at -1 again. Either update throws when its level has no
     * candidates.
     */
    private Invocation update() {
        Object prevMethod = methodGenerator.getCandidateMethod();
        methodGenerator.update();
        Object curMethod = methodGenerator.getCandidateMethod();

        if (! curMethod.equals(prevMethod)) {
            methodCompletor = buildMethodCompletor(curMethod);
        }

        methodCompletor.update();
        Invocation invoc = methodCompletor.getCandidateInvocation();
        invocationsTried.add(invoc);
        return invoc;
    }

    public void reset() {
        // Only sets the flag; the search step happens in the next getter.
        this.reset = true;
    }

    public Set<Object> getAllCandidateMethods() {
        return methodGenerator.getAllCandidateMethods();
    }

    public Object getCandidateMethod() {
        if (reset) {
            reset = false;
            update();
        }
        return methodGenerator.getCandidateMethod();
    }

    public Invocation getCandidateInvocation() {
        if (reset) {
            reset = false;
            update();
        }
        return methodCompletor.getCandidateInvocation();
    }

    public Set<Invocation> getInvocationsTried() {
        if (reset) {
            reset = false;
            update();
        }
        return invocationsTried;
    }

    public Set<Object> getMethodsTried() {
        if (reset) {
            reset = false;
            update();
        }
        return methodGenerator.getMethodsTried();
    }

    public boolean hasMoreCandidate() {
        // Ignores the reset flag; true if either level still has positions beyond its current one,
        // and the null check covers the state before any update.
        if (methodGenerator.hasMoreCandidates()
                || (methodCompletor != null && methodCompletor.hasMoreCandidates())) {
            return true;
        }
        return false;
    }
}
