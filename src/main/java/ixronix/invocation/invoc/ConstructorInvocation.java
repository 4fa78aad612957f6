/*
 * Describes a call to one constructor whose arguments are picked by index from a shared argument
 * array; argumentNames follows that array's order for printing. invoke maps parameterIds to values
 * through getParameters and unwraps exceptions thrown inside the constructor. There is no
 * receiver, so the receiver accessors return null or -1, and the result type is the declaring
 * class.
 */
package ixronix.invocation.invoc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public class ConstructorInvocation implements Invocation {

    private final Constructor<?> constructor;

    /**
     * Names aligned with the argument array passed to invoke; parameterIds index into both.
     */
    private final String[] argumentNames;

    /**
     * The id of the parameters.<br>
     * It indicates which argumentNames/argument are used to invoke this method from the parameters.
     */
    private final int[] parameterIds;

    /**
     * Cached hash, null until hashCode is first called.
     */
    private Integer hashCode;

    public ConstructorInvocation(Constructor<?> constructor, String[] argumentNames, int[] parameterIds) {
        this.constructor = constructor;
        this.argumentNames = argumentNames;
        this.parameterIds = parameterIds;
    }

    @Override
    public Object invoke(Object[] arguments) throws Throwable {
        try {
            // newInstance wraps an exception thrown inside the constructor in
            // InvocationTargetException; rethrowing the cause passes the original exception on,
            // while other reflective errors propagate unchanged.
            return getMethod().newInstance(getParameters(arguments));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public Constructor<?> getMethod() {
        return constructor;
    }

    @Override
    public String getInvokingObjectName() {
        return null;
    }

    @Override
    public int getInvokingObjectId() {
        // -1 marks the absence of a receiver.
        return -1;
    }

    @Override
    public Object getInvokingObject(Object[] arguments) {
        return null;
    }

    @Override
    public String[] getParameterNames() {
        // Maps each id to its name, e.g. ids {2, 0} over names {x, y, z} give {z, x}.
        int[] parameterIds = getParameterIds();
        String[] res = new String[parameterIds.length];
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
        // Same index mapping over runtime values; an id outside the arguments array raises
        // ArrayIndexOutOfBoundsException.
        int[] parameterIds = getParameterIds();
        Object[] res = new Object[parameterIds.length];
        for (int i = 0; i < parameterIds.length; i++) {
            res[i] = arguments[parameterIds[i]];
        }
        return res;
    }

    @Override
    public Class<?> getReturnType() {
        return constructor.getDeclaringClass();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj.getClass() != ConstructorInvocation.class) {
            return false;
        }

        ConstructorInvocation that = (ConstructorInvocation) obj;
        // Two cached hashes that differ prove inequality without comparing the arrays.
        if (this.hashCode != null && that.hashCode != null && !this.hashCode.equals(that.hashCode)) {
            return false;
        }

        if (constructor.equals(that.constructor) &&
                Arrays.equals(argumentNames, that.argumentNames) &&
                Arrays.equals(parameterIds, that.parameterIds)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (hashCode == null) {
            // Built from the string forms of the constructor, names and ids, and computed only
            // once.
            hashCode = (constructor + "," + Arrays.toString(argumentNames) + "," + Arrays.toString(parameterIds)).hashCode();
        }
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        // Renders like Java source, e.g. new java.util.ArrayList(n);
        res.append("new " + constructor.getDeclaringClass().getName() + "(");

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
