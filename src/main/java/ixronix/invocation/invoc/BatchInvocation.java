/*
 * Represents a straight-line sequence of invocations in which each step can read the original
 * arguments and the results of all earlier steps; one step's result may be returned. Builder
 * assembles the steps and gives each one the input names followed by the earlier result names, so
 * its indices line up with the values invoke passes in. build normalises the return index. equals
 * and hashCode compare the steps, result names and return index, and the hash is computed once and
 * cached.
 */
package ixronix.invocation.invoc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BatchInvocation {

    /**
     * Steps in execution order; step i's result sits at position arguments.length + i during
     * invoke.
     */
    private final Invocation[] invocations;

    /**
     * Variable name of each step's result, parallel to invocations.
     */
    private final String[] resNames;

    /**
     * Index of the step whose result is returned, or -1 when the batch returns nothing.
     */
    private final int returnId;

    /**
     * Cached hash, null until hashCode is first called.
     */
    private Integer hashCode;

    private BatchInvocation(Invocation[] invocations, String[] resNames, int returnId) {
        this.invocations = invocations;
        this.resNames = resNames;
        this.returnId = returnId;
    }

    public Object invoke(Object[] arguments) throws Throwable {
        // Each step receives an array of the arguments followed by all earlier results, then its
        // own result is appended; a void step appends null, which keeps positions aligned.
        List<Object> list = new ArrayList<Object>(Arrays.asList(arguments));
        for (Invocation inv : invocations) {
            Object[] args = list.toArray(new Object[list.size()]);
            Object res = inv.invoke(args);
            list.add(res);
        }
        // a void batch has no result value
        if (returnId == -1) {
            return null;
        }
        // With 2 arguments and returnId 1, the value at list position 3 is returned.
        return list.get(arguments.length + returnId);
    }

    public Invocation[] getInvocations() {
        return invocations;
    }

    public Class<?> getReturnType() {
        return returnId == -1 ? void.class : invocations[returnId].getReturnType();
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj.getClass() != BatchInvocation.class) {
            return false;
        }

        BatchInvocation that = (BatchInvocation) obj;
        // Two cached hashes that differ prove inequality without comparing arrays; if either is
        // unset the full comparison runs.
        if (this.hashCode != null && that.hashCode != null && !this.hashCode.equals(that.hashCode)) {
            return false;
        }

        if (Arrays.equals(invocations, that.invocations) &&
                Arrays.equals(resNames, that.resNames) &&
                returnId == that.returnId) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (hashCode == null) {
            // Combines the element hashes of both arrays with the return index.
            hashCode = Arrays.hashCode(new int[] {
                    Arrays.hashCode(invocations),
                    Arrays.hashCode(resNames),
                    returnId });
        }
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < invocations.length; i++) {
            // Void steps print as bare statements without a declared variable.
            if (invocations[i].getReturnType() != void.class) {
                res.append(invocations[i].getReturnType().getCanonicalName() + " ");
                res.append(resNames[i] + " = ");
            }

            res.append(invocations[i].toString());
            res.append('\n');
        }
        if (getReturnType() != void.class) {
            res.append("return " + resNames[returnId] + ";\n");
        }
        return res.toString();
    }

    /**
     * Collects steps: names holds the batch inputs, and resNames grows by one per added step.
     */
    public static class Builder {

        private final List<String> names;

        private final List<String> resNames;

        private final List<Invocation> invocations;

        private int returnId = -1;

        public Builder(String[] argumentNames) {
            this.names = new ArrayList<String>();
            for (String name : argumentNames) {
                names.add(name);
            }
            this.resNames = new ArrayList<String>();
            this.invocations = new ArrayList<Invocation>();
        }

        public Builder addMethodInvocation(
                Method method, int[] parameterIds, int invokingObjectId, String resName) {

            // Each step sees the inputs and then the prior results, e.g. inputs {a, b} and one
            // earlier result r give names {a, b, r}, so parameter id 2 means r; the step's own
            // resName is added only afterwards.
            String[] argumentNames = new String[names.size() + resNames.size()];
            int i = 0;
            for (String name : names) {
                argumentNames[i++] = name;
            }
            for (String name : resNames) {
                argumentNames[i++] = name;
            }

            invocations.add(new MethodInvocation(method, argumentNames, parameterIds, invokingObjectId));
            resNames.add(resName);
            return this;
        }

        public Builder addConstructorInvocation(
                Constructor<?> constructor, int[] parameterIds, String resName) {

            String[] argumentNames = new String[names.size() + resNames.size()];
            int i = 0;
            for (String name : names) {
                argumentNames[i++] = name;
            }
            for (String name : resNames) {
                argumentNames[i++] = name;
            }

            invocations.add(new ConstructorInvocation(constructor, argumentNames, parameterIds));
            resNames.add(resName);
            return this;
        }

        public Builder setReturnId(int id) {
            // Not checked here; build clamps it.
            this.returnId = id;
            return this;
        }

        public Builder setReturnVoid() {
            return setReturnId(-1);
        }

        public BatchInvocation build() {
            // An out-of-range index, or one naming a void step, becomes -1, so invoke and
            // getReturnType treat the batch as void.
            if (returnId >= invocations.size() || returnId < 0) {
                returnId = -1;
            }
            if (returnId >= 0 && invocations.get(returnId).getReturnType() == void.class) {
                returnId = -1;
            }

            return new BatchInvocation(
                    invocations.toArray(new Invocation[invocations.size()]),
                    resNames.toArray(new String[resNames.size()]),
                    returnId);
        }
    }
}
