/*
 * Holds one search state: a regex template, a replacement template, which of them is being
 * repaired, and a distance score fixed at construction. The distance adds up per-template
 * distances from the initial regex and replacement held in SynthesizerCommonTools, counting only
 * the templates that the repair target selects. compareTo orders states by this distance, so
 * lower-distance states sort first. Three private flags record which checks a state may skip, and
 * ReDoSskip is public and starts false. toStringForHash gives a string key built from both
 * templates.
 */
package synthesis;

import regex.ast.Node;

public class SynthesisState implements Comparable<SynthesisState>{
	public Node templateForRegex;
	public Node templateForReplacement;
	public int repairTarget;
	public int distance;
	
	private boolean overApproximationForMembershipSkip = false;
	private boolean underApproximationForMembershipSkip = false;
	private boolean constraintGenerationSkip = false;
	public boolean ReDoSskip = false;
	
	public SynthesisState(Node templateForRegex, Node templateForReplacement, int repairTarget) {
		this.templateForRegex = templateForRegex;
		this.templateForReplacement = templateForReplacement;
		this.repairTarget = repairTarget;
		// Distance is computed only here, so later assignments to the public template fields do
		// not update it.
		this.distance = computeDistance(templateForRegex, templateForReplacement, repairTarget);
		
		
		// These resets repeat the field initializers, so every flag starts false in this
		// constructor.
		this.overApproximationForMembershipSkip = false;
		this.underApproximationForMembershipSkip = false;
		this.constraintGenerationSkip = false;
		ReDoSskip = false;
	}
	
	public SynthesisState(Node templateForRegex, 
			Node templateForReplacement, 
			int repairTarget, 
			boolean overApproximationForMembershipSkip, 
			boolean underApproximationForMembershipSkip,
			boolean constraintGenerationSkip) {
		this.templateForRegex = templateForRegex;
		this.templateForReplacement = templateForReplacement;
		this.repairTarget = repairTarget;
		this.distance = computeDistance(templateForRegex, templateForReplacement, repairTarget);
		
		this.overApproximationForMembershipSkip = overApproximationForMembershipSkip;
		this.underApproximationForMembershipSkip = underApproximationForMembershipSkip;
		this.constraintGenerationSkip = constraintGenerationSkip;
		ReDoSskip = false;
	}
	
	public Node getTemplateForRegex() {
		return this.templateForRegex;
	}
	
	public Node getTemplateForReplacement() {
		return this.templateForReplacement;
	}
	
	public int getDistance() {
		return this.distance;
	}
	
	public boolean getOverApproximationForMembershipSkip() {
		return this.overApproximationForMembershipSkip;
	}
	
	public boolean getUnderApproximationForMembershipSkip() {
		return this.underApproximationForMembershipSkip;
	}
	
	public boolean getConstraintGenerationSkip() {
		return this.constraintGenerationSkip;
	}
	
	public void setOverApproximationForMembershipSkip(boolean b) {
		this.overApproximationForMembershipSkip = b;
	}
	
	public void setUnderApproximationForMembershipSkip(boolean b) {
		this.underApproximationForMembershipSkip = b;
	}
	
	public void setConstraintGenerationSkip(boolean b) {
		this.constraintGenerationSkip = b;
	}
	
	public boolean canSkipOverApproximationForMembership() {
		return this.overApproximationForMembershipSkip;
	}
	
	public boolean canSkipUnderApproximationForMembership() {
		return this.underApproximationForMembershipSkip;
	}
	
	public boolean canSkipConstraintGeneration() {
		return this.constraintGenerationSkip;
	}
	
	public static int computeDistance(Node tregex, Node treplacement, int repairTarget) {
		int dist = 0;
		// For example, with repairRegexOnly only the regex template is measured and the
		// replacement template is never passed on, so the replacement can change without changing
		// the score.
		if (repairTarget == Problem.repairRegexOnly || repairTarget == Problem.repairRegexAndReplacement) {
			dist += SynthesizerCommonTools.initialRegex.computeDistance(tregex);
		}
		if (repairTarget == Problem.repairReplacementOnly || repairTarget == Problem.repairRegexAndReplacement) {
			dist += SynthesizerCommonTools.initialReplacement.computeDistance(treplacement);
		}
		
		return dist;
	}
	
	@Override
	public int compareTo(SynthesisState o) {
		int score1 = this.distance;
		// The other state's score is recomputed from its current templates and target rather than
		// read from its stored distance, while this state uses its stored value.
		int score2 = computeDistance(o.getTemplateForRegex(), o.getTemplateForReplacement(), o.repairTarget);
		
		// A smaller distance sorts earlier: distances 2 and 5 give -1, and equal distances give 0.
		if (score1 > score2) {
			return 1;
		} else if (score1 < score2) {
			return -1;
		} else {
			return 0;
		}
	}
	
	public String toStringForHash() {
		return toStringForHash(templateForRegex, templateForReplacement);
	}
	
	/**
	 * Both nodes must be non-null because each one is asked for its hash string, and ":::"
	 * separates the two parts of the key.
	 */
	public static String toStringForHash(Node regex1, Node replacement) {
		return regex1.toStringForHash() + ":::" + replacement.toStringForHash();
	}
	
	@Override
	public String toString() {
		// Any repairTarget that is neither regex-only nor replacement-only prints as "regex &
		// replacement".
		return new String( "(State: template for regex = " + this.templateForRegex + ", "  
				+ "template for replacement = "+ this.templateForReplacement + ", "
				+ "repair target = "+ ( this.repairTarget == Problem.repairRegexOnly ? "regex" : this.repairTarget == Problem.repairReplacementOnly ? "replacement" :  "regex & replacement") + ", "
				+ "distance = "+ this.distance + ")");
	}
}
