/*
 * Holds four search limits for batch-invocation generation and compares them field by field in
 * equals. toString builds its multi-line text on the first call and caches it in a field. The
 * cached text stays valid because all four numbers are final.
 */
package ixronix.invocation.generator.batch;

public class Configuration {
	public final int searchDepth; 
	public final int returnId;
	public final int maxMethodDuplication;
	public final int maxRequiredInputSurvivalTime;
	private String toString;
	
	public Configuration(int searchDepth, int returnId, int maxMethodDuplication, int maxRequiredInputSurvivalTime) {
		this.searchDepth = searchDepth;
		this.returnId = returnId;
		this.maxMethodDuplication = maxMethodDuplication;
		this.maxRequiredInputSurvivalTime = maxRequiredInputSurvivalTime;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (o == this) return true;
		// The exact-class check means an instance of any subclass never equals a Configuration.
		if (o.getClass() != Configuration.class) return false;
		Configuration that = (Configuration)o;
		if (this.searchDepth == that.searchDepth && this.returnId == that.returnId && 
			this.maxMethodDuplication == that.maxMethodDuplication && this.maxRequiredInputSurvivalTime == that.maxRequiredInputSurvivalTime) {
			return true;
		}
		return false;
	}
	
	public String toString() {
		// For depth 2, returnId 1 and both limits 1, this yields a braced block with one "name:
		// value" line per field.
		if (toString == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("{\n");
			sb.append("    searchDepth: " + searchDepth + "\n");
			sb.append("    returnId: " + returnId + "\n");
			sb.append("    maxMethodDuplication: " + maxMethodDuplication + "\n");
			sb.append("    maxRequiredInputSurvivalTime: " + maxRequiredInputSurvivalTime + "\n");
			sb.append("}\n");
			toString = sb.toString();
		}
		return toString;
	}
}
