/*
 * Same stack-like contract as BatchInvocationValidator, over method objects instead of
 * invocations.
 */
package ixronix.invocation.validator.batch;

public interface MethodSequenceValidator {
	public boolean appendMethod(Object m);
	public boolean appendReturnMethod(Object m);
	public void popMethod();
	public int sizeOfSequence();
	public void clearSequence();
}
