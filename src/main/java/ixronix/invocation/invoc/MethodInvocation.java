/*
 * Describes a call to one reflective method whose receiver and parameters are picked by index from
 * a shared argument array, whose order argumentNames follows. Whether the method is static is read
 * from its modifiers on each use: a static method gets a null receiver and receiver name, and
 * prints with its declaring class name. invoke resolves the receiver and parameters through the
 * index accessors and rethrows the cause of any InvocationTargetException.
 */
package ixronix.invocation.invoc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javassist.Modifier;

public class MethodInvocation implements Invocation {

    private final Method method;

    private final String[] argumentNames;

    /**
     * The id of the parameters.<br>
     * It indicates which argumentNames/argument are used to invoke this method from the parameters.
     */
    private final int[] parameterIds;

    /**
     * Index of the receiver in the argument array; ignored for static methods.
     */
    private final int invokingObjectId;

    private Integer hashCode;

    public MethodInvocation(
            Method method, String[] argumentNames, int[] parameterIds, int invokingObjectId) {
        this.method = method;
        this.argumentNames = argumentNames;
        this.parameterIds = parameterIds;
        this.invokingObjectId = invokingObjectId;
    }

    @Override
    public Object invoke(Object[] arguments) throws Throwable {
        try {
            // For static methods the receiver is null, which Method.invoke ignores.
            return getMethod().invoke(
                    getInvokingObject(arguments),
                    getParameters(arguments));
        } catch (InvocationTargetException e) {
            // Passes on the exception the method itself threw rather than the reflective wrapper.
            throw e.getCause();
        }
    }

    @Override
    public Method getMethod() {
        return method;
    }

    @Override
    public String getInvokingObjectName() {
        // For instance methods the receiver id must be a valid index into argumentNames.
        return Modifier.isStatic(method.getModifiers()) ? null : argumentNames[getInvokingObjectId()];
    }

    @Override
    public int getInvokingObjectId() {
        return invokingObjectId;
    }

    @Override
    public Object getInvokingObject(Object[] arguments) {
        return Modifier.isStatic(method.getModifiers()) ? null : arguments[getInvokingObjectId()];
    }

    @Override
    public String[] getParameterNames() {
        int[] parameterIds = getParameterIds();
        String[] res = new String[parameterIds.length];
        // Maps each parameter id to its name, e.g. ids {1} over names {s, t} give {t}.
        for (int i = 0; i < parameterIds.length; i++) {
            res[i] = argumentNames[parameterIds[i]];
        }
        return res;
    }

    @Override
    public int[] getParameterIds() {
        return parameterIds;
    }

    @Override
    public Object[] getParameters(Object[] arguments) {
        int[] parameterIds = getParameterIds();
        Object[] res = new Object[parameterIds.length];
        for (int i = 0; i < parameterIds.length; i++) {
            res[i] = arguments[parameterIds[i]];
        }
        return res;
    }

    @Override
    public Class<?> getReturnType() {
        return method.getReturnType();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj.getClass() != MethodInvocation.class) {
            return false;
        }

        MethodInvocation that = (MethodInvocation) obj;
        // Two cached hashes that differ prove inequality without comparing the arrays.
        if (this.hashCode != null && that.hashCode != null && !this.hashCode.equals(that.hashCode)) {
            return false;
        }

        if (method.equals(that.method) &&
                Arrays.equals(argumentNames, that.argumentNames) &&
                Arrays.equals(parameterIds, that.parameterIds) &&
                invokingObjectId == that.invokingObjectId) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (hashCode == null) {
            // Includes the receiver index, so the same method called on different variables hashes
            // differently; computed only once.
            hashCode = (method + "," + Arrays.toString(argumentNames) + "," + Arrays.toString(parameterIds) + "," + invokingObjectId).hashCode();
        }
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        // Static calls print the class name as qualifier, e.g. java.lang.Math.max(a, b); instance
        // calls print the receiver variable, e.g. list.add(x);
        if (Modifier.isStatic(method.getModifiers())) {
            res.append(method.getDeclaringClass().getName());
        } else {
            res.append(getInvokingObjectName());
        }
        res.append("." + method.getName() + "(");

        String[] params = getParameterNames();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                res.append(", ");
            }
            res.append(params[i]);
        }
        res.append(");");
        return res.toString();
    }
}
