/*
 * Contract for accepting or rejecting one Invocation with a boolean.
 */
package ixronix.invocation.validator.single;

import ixronix.invocation.invoc.Invocation;

public interface InvocationValidator {
	public boolean isValid(Invocation invocation);
}
