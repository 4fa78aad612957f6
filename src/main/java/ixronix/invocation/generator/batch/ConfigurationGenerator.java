/*
 * Enumerates every Configuration within a depth range and lets the sketch executor pick one. The
 * constructor fills the list in nested order and optionally sorts it with the given comparator.
 * update sets the index from SketchExecutor.choose, and getConfig then returns that entry.
 */
package ixronix.invocation.generator.batch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ixronix.executor.SketchExecutor;

public class ConfigurationGenerator {
	private final List<Configuration> configs;
	private int index;
	
	public ConfigurationGenerator(int minSearchDepth, int maxSearchDepth) {
		this(minSearchDepth, maxSearchDepth, null);
	}
	
	public ConfigurationGenerator(int minSearchDepth, int maxSearchDepth, Comparator<Configuration> comparator) {
		this.configs = new ArrayList<Configuration>();
		this.index = -1;
		// Each depth d adds d*d*d entries: for depth 2, returnId 1,0 × maxdup 1,2 × live time 1,2
		// gives 8. Depths of 0 or below add none.
		for (int depth = minSearchDepth; depth <= maxSearchDepth; ++depth) {
			for (int returnId = depth - 1; returnId >= 0; --returnId) {
				for (int maxdup = 1; maxdup <= depth; ++maxdup) {
					for (int maxLiveTime = 1; maxLiveTime <= depth; ++maxLiveTime) {
						configs.add(new Configuration(depth, returnId, maxdup, maxLiveTime));
					}
				}
			}
		}
		if (comparator != null) {
			Collections.sort(configs, comparator);
		}
	}
	
	public void update() {
		if (configs.isEmpty()) {
			throw new RuntimeException("No available configs!");
		} else {
			this.index = SketchExecutor.choose(configs.size() - 1);
		}
	}
	
	public Configuration getConfig() {
		// Returns null until update has run once.
		if (index == -1) {
			return null;
		} else {
			return configs.get(index);
		}
	}
	
	public boolean hasMoreCandidates() {
		// True unless the index sits on the last entry, so it is also true before update when the
		// list is non-empty.
		if (index < configs.size() - 1) {
			return true;
		} else {
			return false;
		}
	}
}
