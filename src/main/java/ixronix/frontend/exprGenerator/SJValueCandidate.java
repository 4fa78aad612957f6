package ixronix.frontend.exprGenerator;

/**
 * One value offered to a hole, with the name of the local that holds it.
 */
public class SJValueCandidate {
	/**
	 * What a found condition prints for this value.
	 */
	private final String name;
	private final Object value;

	public SJValueCandidate(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
