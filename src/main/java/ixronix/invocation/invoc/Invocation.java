/*
 * Common view of one reflective call whose receiver and arguments are chosen by index from a
 * shared argument array.
 */
package ixronix.invocation.invoc;

public interface Invocation {

    Object invoke(Object[] arguments) throws Throwable;

    Object getMethod();

    String getInvokingObjectName();

    int getInvokingObjectId();

    Object getInvokingObject(Object[] arguments);

    String[] getParameterNames();

    int[] getParameterIds();

    Object[] getParameters(Object[] arguments);

    Class<?> getReturnType();
}
