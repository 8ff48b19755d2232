/*
 * Wraps a candidate Regex or Replacement together with its distance from the matching initial
 * value held in SynthesizerCommonTools. Instances order by that distance, smallest first.
 */
package synthesis.composer;

import synthesis.SynthesizerCommonTools;

public class SynthesisState<T> implements Comparable<SynthesisState<T>> {

	public T value;

	public boolean skipConstraintGeneration;

	/**
	 * Stays 0 when the value is neither a Regex nor a Replacement, because that branch only prints
	 * an error.
	 */
	public int distance;

	public SynthesisState(T value) {
		this.value = value;
		skipConstraintGeneration = false;
		// Matching is by simple class name, so any class named Regex is cast here.
		if (value.getClass().getSimpleName().equals("Regex"))
			distance = SynthesizerCommonTools.initialRegex.computeDistance(((Regex) value).get());
		else if (value.getClass().getSimpleName().equals("Replacement"))
			distance = SynthesizerCommonTools.initialReplacement.computeDistance(((Replacement) value).get());
		else
			System.err.println("[ERROR] unknown class... in SynthesisState.java");
	}

	/**
	 * Computes the distance the same way as the one-argument constructor, but also takes the flag.
	 */
	public SynthesisState(T value, boolean skipConstraintGeneration) {
		this.value = value;
		this.skipConstraintGeneration = skipConstraintGeneration;
		if (value.getClass().getSimpleName().equals("Regex"))
			distance = SynthesizerCommonTools.initialRegex.computeDistance(((Regex) value).get());
		else if (value.getClass().getSimpleName().equals("Replacement"))
			distance = SynthesizerCommonTools.initialReplacement.computeDistance(((Replacement) value).get());
		else
			System.err.println("[ERROR] unknown class... in SynthesisState.java");
	}

	public T getValue() {
		return value;
	}

	public int getDistance() {
		return distance;
	}

	@Override
	public int compareTo(SynthesisState<T> o) {

		// For example, distances 3 and 5 give -1, so the closer state sorts first.
		int score1 = this.getDistance();
		int score2 = o.getDistance();

		if (score1 > score2)
			return 1; 
		if (score1 < score2)
			return -1;
		return 0; 
	}
}
