/*
 * Holds two int positions, one into a replacement and one into an output, together with a Z3
 * Boolean constraint, all as public mutable fields.
 */
package synthesis.constraintgenerators;

import com.microsoft.z3.BoolExpr;

public class ConfigurationForReplacementConstraint {
	
	public int ptrOfReplacement;
	public int ptrOfOutput;
	public BoolExpr constraint;
	
	public ConfigurationForReplacementConstraint(int ptrOfReplacement, int ptrOfOutput, BoolExpr constraint) {
		this.ptrOfReplacement = ptrOfReplacement;
		this.ptrOfOutput = ptrOfOutput;
		this.constraint = constraint;
	}
}
