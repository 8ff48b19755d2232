/*
 * Holds one candidate regex and replacement pair with their two distances, and orders candidates
 * by a weighted sum of those distances. A string key built from both trees lets equal pairs be
 * recognised.
 */
package synthesis.base;

import regex.ast.Node;

import synthesis.SynthesizerCommonTools;

public class BaselineState implements Comparable<BaselineState> {
	public Regex treg;
	public Replacement trep;
	public double dreg;
	public double drep;
	/**
	 * The four-argument constructor leaves this false.
	 */
	public boolean skipConstraintGeneration;

	
	public BaselineState(Regex treg, Replacement trep, double dreg, double drep) {
		this.treg = treg;
		this.trep = trep;
		this.dreg = dreg;
		this.drep = drep;
		this.skipConstraintGeneration = false;
	}

	public BaselineState(Regex treg, Replacement trep, double dreg, double drep, boolean skipConstraintGeneration) {
		this.treg = treg;
		this.trep = trep;
		this.dreg = dreg;
		this.drep = drep;
		this.skipConstraintGeneration = skipConstraintGeneration;
	}

	/**
	 * Weighted sum of the two distances; for example, dreg 2 and drep 1 with coefficients 1 and 3
	 * give 5.
	 */
	public double computeDistance() {
		return (dreg * SynthesizerCommonTools.coefRegex)
			+ (drep * SynthesizerCommonTools.coefReplacement);
	}
	
	/**
	 * Smaller combined distance sorts first; Double.compare places NaN above every other value.
	 */
	@Override
	public int compareTo(BaselineState o) {
		double score1 = computeDistance();
		double score2 = o.computeDistance();
		return Double.compare(score1, score2);
	}
	
	public String toStringForHash() {
		return toStringForHash(treg.get(), trep.get());
	}
	
	/**
	 * Static so a key can be built from bare nodes without creating a state; ":::" separates the
	 * two parts.
	 */
	public static String toStringForHash(Node regex, Node replacement) {
		return regex.toStringForHash() + ":::" + replacement.toStringForHash();
	}

	@Override
	public String toString() {
		return "[regex: " + treg.get() + ", trep: " + trep.get() + ", dist: " + computeDistance() + "]";
	}
}
