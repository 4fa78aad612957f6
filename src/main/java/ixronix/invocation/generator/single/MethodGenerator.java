/*
 * Gathers the public methods and constructors of a set of classes, filters them with
 * MethodValidators, and drops methods whose declaration in a more general class is also present.
 * It then hands out one candidate at a time. Methods come first in the list and constructors after
 * them, unless a comparator re-sorts the whole list. update sets the current position through
 * SketchExecutor.choose, and getCandidateMethod, getMethodsTried and hasMoreCandidates read it;
 * before the first update the position is -1.
 */
package ixronix.invocation.generator.single;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ixronix.executor.SketchExecutor;
import ixronix.invocation.validator.single.MethodValidator;

@SuppressWarnings("PMD.DataflowAnomalyAnalysis")
public class MethodGenerator {

    /**
     * Holds both Method and Constructor objects, hence the Object element type.
     */
    private final List<Object> candidates = new ArrayList<Object>();

    /**
     * -1 means no candidate has been chosen yet.
     */
    private int index = -1;

    public MethodGenerator(Class<?>[] declaringClasses, List<MethodValidator> validators) {
        this(declaringClasses, validators, null);
    }

    public MethodGenerator(Class<?>[] declaringClasses, List<MethodValidator> validators,
            Comparator<Object> methodComparator) {

        List<Method> methodPool = new ArrayList<Method>();
        List<Constructor<?>> constructorPool = new ArrayList<Constructor<?>>();
        // getMethods includes inherited members, so the same Method can appear under several
        // classes; this set keeps each one once.
        Set<Method> visitedMethod = new HashSet<Method>();

        // Duplicate classes in the array are collapsed before scanning.
        for (Class<?> clazz : new HashSet<Class<?>>(Arrays.asList(declaringClasses))) {
            try {
                for (Method m : clazz.getMethods()) {
                    if (!visitedMethod.add(m)) {
                        continue;
                    }

                    boolean isValid = true;
                    for (MethodValidator validator : validators) {
                        if (!validator.isValid(m)) {
                            isValid = false;
                            break;
                        }
                    }

                    if (isValid) {
                        methodPool.add(m);
                    }
                }

                // Constructors belong to a single class, so no visited check is needed here.
                for (Constructor<?> c : clazz.getConstructors()) {

                    boolean isValid = true;
                    for (MethodValidator validator : validators) {
                        if (!validator.isValid(c)) {
                            isValid = false;
                            break;
                        }
                    }
                    if (isValid) {
                        constructorPool.add(c);
                    }
                }
            } catch (java.lang.NoClassDefFoundError e) { }
        }
        eliminateOverridenMethods(methodPool);

        candidates.addAll(methodPool);
        candidates.addAll(constructorPool);

        if (methodComparator != null) {
            Collections.sort(candidates, methodComparator);
        }
    }

    /**
     * Groups methods by name and parameter types, then within each group removes every method for
     * which another member is declared in the same class or a supertype, so the most general
     * declaration remains.
     */
    private void eliminateOverridenMethods(List<Method> methods) {
        Map<String, List<Method>> map = new HashMap<String, List<Method>>();
        for (Method m : methods) {
            // The key ignores return type and declaring class, e.g. equals[class
            // java.lang.Object].
            String signature = m.getName() + Arrays.toString(m.getParameterTypes());
            List<Method> group = map.get(signature);

            if (group == null) {
                group = new ArrayList<Method>();
                map.put(signature, group);
            }

            // An Object-declared method replaces whatever the group held, and once the group
            // starts with it no later method joins, so e.g. toString() is kept only as Object's
            // version.
            if (m.getDeclaringClass() == Object.class) {
                group.clear();
            }

            if (group.isEmpty() || group.get(0).getDeclaringClass() != Object.class) {
                group.add(m);
            }
        }

        methods.clear();
        for (List<Method> group : map.values()) {
            for (int i = 0; i < group.size(); i++) {
                Class<?> ci = group.get(i).getDeclaringClass();
                for (int j = 0; j < group.size(); j++) {
                    // Skips entries already removed, so of two methods declared in the same class
                    // the later one survives.
                    if (i == j || group.get(j) == null) {
                        continue;
                    }
                    Class<?> cj = group.get(j).getDeclaringClass();
                    // With B extends A, B.foo is removed because A is assignable from B, while
                    // A.foo is kept because B is not assignable from A.
                    if (cj.isAssignableFrom(ci)) {
                        group.set(i, null);
                        break;
                    }
                }
            }

            for (Method m : group) {
                if (m != null) {
                    methods.add(m);
                }
            }
        }
    }

    /**
     * Fails when no candidates remain after filtering; otherwise takes the position from
     * SketchExecutor.choose, given the largest valid position.
     */
    public void update() {
        if (candidates.isEmpty()) {
            throw new RuntimeException("No available candidates!");
        }
        index = SketchExecutor.choose(candidates.size() - 1);
    }

    public Object getCandidateMethod() {
        if (index == -1) {
            return null;
        }
        return candidates.get(index);
    }

    public Set<Object> getAllCandidateMethods() {
        // Returns every candidate regardless of the current position.
        return new HashSet<Object>(candidates);
    }

    public Set<Object> getMethodsTried() {
        // subList(0, index + 1) is empty while index is -1.
        return new HashSet<Object>(candidates.subList(0, index + 1));
    }

    public boolean hasMoreCandidates() {
        // True while index is below the last position, including before the first update when
        // candidates exist.
        if (index < candidates.size() - 1) {
            return true;
        }
        return false;
    }
}
