/*
 * Enumerates every way of filling one method's or constructor's argument slots with input
 * variables, identified by their index in the TypeSequence, and turns each filling into an
 * Invocation. Only fillings that pass all validators are kept, and they are optionally sorted. All
 * enumeration happens in the constructor through the recursive buildArgumentsList. Afterwards
 * update picks a position through SketchExecutor.choose, and getCandidateInvocation,
 * getInvocationsTried and hasMoreCandidates read that position. Until update first runs the
 * position is -1, so getCandidateInvocation returns null and nothing counts as tried.
 */
package ixronix.invocation.generator.single;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ixronix.executor.SketchExecutor;
import ixronix.invocation.invoc.ConstructorInvocation;
import ixronix.invocation.invoc.Invocation;
import ixronix.invocation.invoc.MethodInvocation;
import ixronix.invocation.utils.MethodUtils;
import ixronix.invocation.utils.TypeSequence;
import ixronix.invocation.validator.single.InvocationValidator;

@SuppressWarnings("PMD.DataflowAnomalyAnalysis")
public class MethodCompletor {

    /**
     * Validated invocations in their final order; positions 0 through index are reported as tried.
     */
    private final List<Invocation> candidates = new ArrayList<Invocation>();

    /**
     * Position of the current candidate in candidates, or -1 before the first update.
     */
    private int index;

    public MethodCompletor(
            Object method,
            TypeSequence inputTypes,
            String[] inputNames,
            Collection<Integer> requiredInputs,
            List<InvocationValidator> validators) {
        // Passes a null comparator, so candidates keep the order in which they were enumerated.
        this(method, inputTypes, inputNames, requiredInputs, validators, null);
    }

    public MethodCompletor(
            Object method,
            TypeSequence inputTypes,
            String[] inputNames,
            Collection<Integer> requiredInputs,
            List<InvocationValidator> validators,
            Comparator<Invocation> invocConparator) {

        // Each int[] holds one input index per argument type; for an instance method the last
        // entry is used below as the receiver index.
        List<int[]> argumentList = new LinkedList<int[]>();
        // The required set is copied because the recursion removes entries from it and puts them
        // back while it backtracks.
        buildArgumentsList(
                0,
                MethodUtils.getArgumentTypes(method),
                new LinkedList<Integer>(),
                argumentList,
                inputTypes,
                new HashSet<Integer>(requiredInputs));

        for (int[] args : argumentList) {
            Invocation candidateInvocation = null;

            if (method instanceof Method) {
                Method m = (Method) method;
                int invokingObjectId = -1;
                int[] paramIds = args;

                // Instance methods split off the trailing receiver index, e.g. args {2, 0, 3}
                // gives receiver 3 and parameter ids {2, 0}.
                if (!Modifier.isStatic(m.getModifiers())) {
                    invokingObjectId = args[args.length - 1];
                    paramIds = Arrays.copyOf(args, args.length - 1);

                    try {
                        // Looks the method up again by name and parameter types on the receiver
                        // variable's own type; if that lookup throws, m stays the method that was
                        // passed in.
                        m = inputTypes.get(invokingObjectId).getMethod(m.getName(), m.getParameterTypes());
                    } catch (Exception e) { }
                }

                candidateInvocation = new MethodInvocation(m, inputNames, paramIds, invokingObjectId);

            } else {
                Constructor<?> c = (Constructor<?>) method;
                candidateInvocation = new ConstructorInvocation(c, inputNames, args);
            }

            // A candidate is kept only if every validator accepts it; with an empty validator list
            // all candidates are kept.
            boolean isValid = true;
            for (InvocationValidator validator : validators) {
                if (!validator.isValid(candidateInvocation)) {
                    isValid = false;
                    break;
                }
            }

            if (isValid) {
                candidates.add(candidateInvocation);
            }
        }

        if (invocConparator != null) {
            Collections.sort(candidates, invocConparator);
        }
        // Nothing is current until update runs.
        index = -1;
    }

    /**
     * Depth-first search over argument positions: at position index it tries each input compatible
     * with that position's type, recurses, then backtracks. A full assignment is recorded only if
     * every required input was used somewhere in it.
     */
    private void buildArgumentsList(
            int index,
            List<Class<?>> argumentTypes,
            LinkedList<Integer> curArgList,
            List<int[]> res,
            TypeSequence inputTypes,
            Set<Integer> requiredInputs) {

        // Prunes branches that can no longer cover the remaining required inputs, e.g. 2 required
        // left but only 1 slot left; at the last level 0 slots remain, so reaching the base case
        // implies the required set is empty.
        if (requiredInputs.size() > argumentTypes.size() - index) {
            return;
        }

        if (index == argumentTypes.size()) {
            int[] args = new int[curArgList.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = curArgList.get(i);
            }
            res.add(args);
            return;
        }

        for (int arg : inputTypes.findCompatableType(argumentTypes.get(index))) {
            // remove reports whether arg was still required, so an input used twice is counted
            // once and is restored only by the call that consumed it.
            boolean isRequired = requiredInputs.remove(arg);
            curArgList.add(arg);
            buildArgumentsList(index + 1, argumentTypes, curArgList, res, inputTypes, requiredInputs);
            // Drops the argument just added so the list matches the current depth again.
            curArgList.pollLast();

            if (isRequired) {
                requiredInputs.add(arg);
            }
        }
    }

    /**
     * Fails when validation left no candidates; otherwise takes the position from
     * SketchExecutor.choose, given the largest valid position.
     */
    public void update() {
        if (candidates.isEmpty()) {
            throw new RuntimeException("No available candidates!");
        }
        index = SketchExecutor.choose(candidates.size() - 1);
    }

    public Invocation getCandidateInvocation() {
        if (index == -1) {
            return null;
        }
        return candidates.get(index);
    }

    /**
     * Collects the candidates at positions 0 through index; empty while index is -1.
     */
    public Set<Invocation> getInvocationsTried() {
        Set<Invocation> res = new HashSet<Invocation>();
        for (int i = 0; i <= index; i++) {
            res.add(candidates.get(i));
        }
        return res;
    }

    /**
     * True while index is below the last position, which includes the state before the first
     * update when candidates exist.
     */
    public boolean hasMoreCandidates() {
        if (index < candidates.size() - 1) {
            return true;
        }
        return false;
    }
}
