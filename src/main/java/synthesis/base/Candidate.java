/*
 * Holds a value of any type with an integer cost and a flag; the two-argument constructor sets the
 * flag to false.
 */
package synthesis.base;

public class Candidate<T> {
	T value;
	int cost;
	/**
	 * Public, so any code can change it, while value and cost are only visible within this
	 * package.
	 */
	public boolean skipConstraintGeneration;

	public Candidate(T template, int cost) {
		this.value = template;
		this.cost = cost;
		this.skipConstraintGeneration = false;
	}

	public Candidate(T template, int cost, boolean skipConstraintGeneration) {
		this.value = template;
		this.cost = cost;
		this.skipConstraintGeneration = skipConstraintGeneration;
	}

	public T getValue() {
		return value;
	}

	public int getCost() {
		return cost;
	}

	public boolean getSkipConstraintGeneration() {
		return skipConstraintGeneration;
	}
	
}
