/*
 * Searches for a matching regex and replacement pair among candidates that are added one at a
 * time. addRegex and addReplacement append to their lists and raise update flags. check then tries
 * only the pairings that involve the newest regex or replacement. tryCompose runs each pair
 * through the Pruner before it builds and solves constraints in a fresh Z3 context. The completed
 * regex and replacement of a satisfiable pair are kept in public fields, and getAnswer returns
 * them together.
 */
package synthesis.composer;

import com.microsoft.z3.Context;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import regex.ast.Node;

import synthesis.Problem;
import synthesis.SynthesizerCommonTools;
import synthesis.constraintgenerators.ConstraintGenerator;

import util.TupleDouble;

public class Composer {
	private List<Regex> regexList;
	private List<Replacement> replacementList;
	private Pruner pruner;
	private ConstraintGenerator constraintGenerator;
	private Problem problem;
	private Socket socket;
	private Context ctx;
	private Solver solver;
	/**
	 * The add methods set these flags and only resetUpdateFlags clears them. check reads them to
	 * choose which pairings are new.
	 */
	public boolean regexUpdated, replacementUpdated;
	public Node answerForRegex, answerForReplacement;

	public Composer(Pruner pruner, ConstraintGenerator constraintGenerator, Problem problem, Socket socket,
			Context ctx) {
		this.regexList = new LinkedList<>();
		this.replacementList = new LinkedList<>();
		this.pruner = pruner;
		this.constraintGenerator = constraintGenerator;
		this.problem = problem;
		this.ctx = ctx;
		this.socket = socket;
		this.solver = null;
		this.regexUpdated = false;
		this.replacementUpdated = false;
		this.answerForRegex = null;
		this.answerForReplacement = null;
	}

	public Solver getSolver() {
		return this.solver;
	}

	public void addRegex(Regex regex) {
		regexList.add(regex);
		regexUpdated = true;
	}

	public void addReplacement(Replacement replacement) {
		replacementList.add(replacement);
		replacementUpdated = true;
	}

	public void resetUpdateFlags() {
		this.regexUpdated = false;
		this.replacementUpdated = false;
	}

	/**
	 * Needs at least one regex and one replacement, because it reads the last element of each
	 * list. With distances [1, 2, 2] and both flags set, the order is: (newest regex, rep0), then
	 * each older regex with rep2, then (newest regex, rep1) and (newest regex, rep2).
	 */
	public boolean check() {
		int n = regexList.size(), m = replacementList.size();
		int maxDistanceOfReplacement = replacementList.get(m - 1).getDistance();
		Regex latestRegex = regexList.get(n - 1);
		Replacement latestReplacement = replacementList.get(m - 1);

		int ptr = 0;
		if (regexUpdated) {
			for (; ptr < m; ptr++) {
				if (replacementList.get(ptr).getDistance() == maxDistanceOfReplacement)
					break;
				if (tryCompose(latestRegex, replacementList.get(ptr)))
					return true;
			}
		}

		if (replacementUpdated) {
			// When the regex was also updated, the newest regex is skipped here, because the third
			// loop pairs it with the newest replacement.
			int endPos = regexUpdated ? n - 1 : n;
			for (int i = 0; i < endPos; i++)
				if (tryCompose(regexList.get(i), latestReplacement))
					return true;
		}

		if (regexUpdated) {
			/*
			 * Note: the condition in the first for-loop is optimized so that the same
			 * combination is not checked twice.
			 */
			for (; ptr < m; ptr++) {
				if (tryCompose(latestRegex, replacementList.get(ptr)))
					return true;
			}
		}

		return false;
	}

	private boolean tryCompose(Regex regex, Replacement replacement) {
		if (pruner.pruneForRegexAndReplacement(regex.get(), replacement.get(), problem, socket) == false)
			return false;
		// Each attempt closes the previous context, so the solver kept in the field belongs to the
		// most recent context.
		if (ctx != null)
			ctx.close();
		ctx = new Context(new HashMap<>());
		synthesis.SynthesisState checkState = new synthesis.SynthesisState(regex.get(), replacement.get(),
				problem.getRepairTarget());
		long s = System.currentTimeMillis();
		solver = constraintGenerator.computeConstraints(problem.getRegexDependentStringFunctionType(), checkState,
				problem.getExamples(), ctx);
		long e = System.currentTimeMillis();

		s = System.currentTimeMillis();
		boolean resp = solver.check() == Status.SATISFIABLE;
		e = System.currentTimeMillis();
		if (resp == true) {
			answerForRegex = SynthesizerCommonTools.completionForRegex(ctx, solver, checkState.getTemplateForRegex());
			answerForReplacement = SynthesizerCommonTools.completionForReplacement(ctx, solver,
					checkState.getTemplateForReplacement());
			return true;
		}
		return false;
	}

	public TupleDouble<Node> getAnswer() {
		return new TupleDouble<Node>(answerForRegex, answerForReplacement);
	}
}
