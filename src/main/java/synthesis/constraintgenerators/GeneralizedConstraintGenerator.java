/*
 * Simplifies a synthesis state's regex template until it stops changing. It then returns a Z3
 * solver made unsatisfiable when any example fails the remaining-strings check.
 */
package synthesis.constraintgenerators;

import com.microsoft.z3.Context;
import com.microsoft.z3.Solver;

import java.util.List;
import java.util.Set;

import regex.ast.Node;

import synthesis.Example;
import synthesis.SynthesisState;

public class GeneralizedConstraintGenerator extends ConstraintGenerator { 
	private boolean debug = true;

	public GeneralizedConstraintGenerator() {}

	@Override
	public Solver computeConstraints(int functionType, SynthesisState state, List<Example> examples, Context ctx) {

		Node regex1 = state.getTemplateForRegex();

		// Starts at 0, so a regex without capture groups yields 0. Indexes {1, 3} yield 3, which
		// is the bound passed to replaceBadBackreferencesWithFailure.
		int maxCaptureNum = 0;
		Set<Integer> indexes = regex1.collectIndexOfCapturingGroups();
		for(Integer i: indexes) {
			maxCaptureNum = Math.max(i, maxCaptureNum);
		}
		System.out.println("??? maxi num = " + maxCaptureNum);
 
		// remove redundant nodes like A{1,1}{3} or A{3}{1,1}
		Node simple = regex1.removeRedundant();
		System.out.println("simple  = " + simple);

		// replace bad backreferences (e.g., a capture index greater than the total number of capture groups)
		simple = simple.replaceBadBackreferencesWithFailure(maxCaptureNum);
		System.out.println("simple2 = " + simple);

		String pre = simple.toStringForHash();

		// repeat until the regex no longer changes
		while(true) {
			simple = simple.removeRedundant();
			String nex = simple.toStringForHash();
			if(pre.equals(nex)) {
				break;
			}
			pre = nex;
		}

		regex1 = simple; // update regex1

		System.out.println(" ---? simplified regex = " + regex1);

		Solver solver = ctx.mkSolver();

		for(Example example: examples) {

			// One failing example adds false and returns at once, so the remaining examples are
			// not checked.
			if(!example.satisfyRemainingStringsAreSameCondition()) {
				solver.add(ctx.mkFalse());
				return solver; // UnSAT
			}

		}


		for(Example example: examples) {

			if(debug) {
				System.out.println("[+] example = " + example.getOriginalWord());
			}
		}

		return solver;
	}

}
