/*
 * Stack-like contract: each append reports whether the extended sequence is still acceptable, and
 * popInvocation undoes the latest append.
 */
package ixronix.invocation.validator.batch;

import ixronix.invocation.invoc.Invocation;

public interface BatchInvocationValidator {
	public boolean appendInvocation(Invocation invoc);
	public boolean appendReturnInvocation(Invocation invoc);
	public void popInvocation();
	public int sizeOfSequence();
	public void clearSequence();
}
