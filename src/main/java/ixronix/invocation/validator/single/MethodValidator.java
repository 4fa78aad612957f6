/*
 * Contract for accepting or rejecting one candidate method, passed as Object.
 */
package ixronix.invocation.validator.single;

public interface MethodValidator {
	public boolean isValid(Object method);
}
