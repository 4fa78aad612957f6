/*
 * Contract for searching batch invocations: run the current candidate, reset the search, and
 * report the candidate, attempts and depth.
 */
package ixronix.invocation.generator.batch;

import ixronix.invocation.invoc.BatchInvocation;

public interface BatchInvocationGenerator {
	Object invoke(Object[] args) throws Throwable;
	
	void reset();
	
	BatchInvocation getCandidateBatchInvocation();
	
	int getNumBatchInvocationsTried();
	
	int getCurrentSearchDepth();
}
