/*
 * Holds two values in public final fields set only by the constructor.
 */
package ixronix.utils;

public class Pair<A, B> {
	public final A a;
	public final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}
}
