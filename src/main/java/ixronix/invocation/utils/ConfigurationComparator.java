/*
 * Orders batch configurations by the ascending gap between search depth and return id, then by
 * smaller maxMethodDuplication, then puts those with maxRequiredInputSurvivalTime under 3 ahead of
 * the rest; inside that short-survival group the shallower search depth wins before survival time,
 * while among longer survivals the shorter survival time wins before depth.
 */
package ixronix.invocation.utils;

import java.util.Comparator;

import ixronix.invocation.generator.batch.Configuration;

public class ConfigurationComparator implements Comparator<Configuration>{
	
	public ConfigurationComparator(){		
	}
	
	@Override
	public int compare(Configuration o1, Configuration o2) {
		// configurations whose return id is closer to the search depth come first
		if(returnFromLast(o1) != returnFromLast(o2))
			return Integer.compare(returnFromLast(o1), returnFromLast(o2));
		
		// bigger duplication less
		if(o1.maxMethodDuplication != o2.maxMethodDuplication)
			return Integer.compare(o1.maxMethodDuplication, o2.maxMethodDuplication);
		
		if(o1.maxRequiredInputSurvivalTime < 3 && o2.maxRequiredInputSurvivalTime < 3){
			if(o1.searchDepth != o2.searchDepth)
				return Integer.compare(o1.searchDepth,o2.searchDepth); 
			else return Integer.compare(o1.maxRequiredInputSurvivalTime, o2.maxRequiredInputSurvivalTime);
		}else if(o1.maxRequiredInputSurvivalTime < 3)
			return -1;
		else if(o2.maxRequiredInputSurvivalTime < 3)
			return 1;
		else if(o1.maxRequiredInputSurvivalTime != o2.maxRequiredInputSurvivalTime){
			return Integer.compare(o1.maxRequiredInputSurvivalTime, o2.maxRequiredInputSurvivalTime);
		}
		else
			return Integer.compare(o1.searchDepth, o2.searchDepth);
	}

	private int returnFromLast(Configuration c){
		// Example: searchDepth 5 and returnId 3 give 2, which sorts before a configuration whose
		// gap is 4.
		return c.searchDepth - c.returnId;
	}		
}
