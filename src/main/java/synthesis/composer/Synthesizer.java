/*
 * Runs the repair search. It opens sockets to the regex and replace executors and builds
 * enumerators for the regex and the replacement. Each step feeds at most one candidate from each
 * enumerator into a Composer, until composer.check returns true. A half that the repair target
 * keeps fixed is added once before the loop. The answer is then reported, validated against the
 * examples and optionally generalised, and both sockets are closed. The sockets and cache are
 * static fields, replaced by each call to initialize.
 */
package synthesis.composer;

import com.microsoft.z3.Context;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import regex.ast.Node;

import synthesis.NoSolutionException;
import synthesis.Problem;
import synthesis.SynthesizerCommonTools;
import synthesis.constraintgenerators.ConstraintGenerator;

import util.RegexExecutor;
import util.ReplaceExecutor;
import util.TupleDouble;

public class Synthesizer {

	public static boolean debug = true;

	public static Set<String> cache;

	public static Socket socketForTest;

	public static Socket socketForReplace;

	/**
	 * The three generalization modes select what is done to the answer after the first validation;
	 * any other value reaches assert false.
	 */
	public static int generalizationDoNothing = 0;

	public static int generalizationOfREMEDY = 1;

	public static int generalizationOfRFixer = 2;

	public TupleDouble<Node> repair(Problem problem, Pruner pruner, ConstraintGenerator constraintGenerator,
			int modeOfGeneralization) throws NoSolutionException, IOException {

		// An invalid problem is rejected before any socket is opened.
		if (!problem.isValidProblem()) {
			throw new NoSolutionException("This instance is invalid...");
		}

		int step = 0;

		int repairTarget = problem.getRepairTarget();

		long repairStart = System.currentTimeMillis();

		List<Node> components = SynthesizerCommonTools.getComponents();

		Context ctx = null;

		// Must run before any Regex or Replacement is built, because their constructors compute
		// distance against the initial regex and replacement that initialize stores.
		initialize(problem);

		EnumeratorForRegex enumeratorForRegex = new EnumeratorForRegex(new Regex(problem.getRegex()), components,
				repairTarget);

		EnumeratorForReplacement enumeratorForReplacement = new EnumeratorForReplacement(
				new Replacement(problem.getReplacement()), components, repairTarget);

		Composer composer = new Composer(pruner, constraintGenerator, problem, socketForTest, ctx);

		// If replacement are fixed
		if (repairTarget == Problem.repairRegexOnly) {
			// With only the regex repaired, the original replacement is added once and every
			// enumerated regex is tried against it.
			composer.addReplacement(new Replacement(problem.getReplacement()));
		}
		// If regex is fixed
		else if (repairTarget == Problem.repairReplacementOnly) {
			// Symmetrically, the original regex stays fixed when only the replacement is repaired.
			composer.addRegex(new Regex(problem.getRegex()));
		}

		System.out.println("[***] problem");
		System.out.println(problem);
		System.out.println("===");
		System.out.println(" solvable by pure regex? -> "
				+ problem.satisfySufficientAndNecessaryConditionForPureRegex());

		// The loop ends only when composer.check returns true or a call throws.
		while (true) {
			if (debug) {
				step++;
				System.out.println("[*] Step " + step + ":");
			}
			// Update flags are cleared before this step's additions.
			composer.resetUpdateFlags();

			long st = System.currentTimeMillis();

			// take one regex from the regex enumerator
			if ((repairTarget == Problem.repairRegexAndReplacement || repairTarget == Problem.repairRegexOnly) && enumeratorForRegex.hasNext()) {

				// getNext receives the pruner and the test socket, so pruning happens as
				// candidates are drawn.
				Regex tReg = enumeratorForRegex.getNext(pruner, problem, socketForTest);

				if (debug)
					System.out.println(" ** regex = " + tReg + " : dist = " + tReg.getDistance());

				composer.addRegex(tReg);
			}

			long et = System.currentTimeMillis();

			st = System.currentTimeMillis();
			// take one replacement from the replacement enumerator
			if ((repairTarget == Problem.repairRegexAndReplacement || repairTarget == Problem.repairReplacementOnly) && enumeratorForReplacement.hasNext()) {

				Replacement tRep = enumeratorForReplacement.getNext(pruner, problem, socketForTest);

				if (debug)
					System.out.println(" ** replacement = " + tRep + " : dist = " + tRep.getDistance());

				composer.addReplacement(tRep);
			}

			et = System.currentTimeMillis();

			st = System.currentTimeMillis();
			if (composer.check())
				break;
			et = System.currentTimeMillis();
		}

		long repairEnd = System.currentTimeMillis();
		long repairTime = repairEnd - repairStart;

		TupleDouble<Node> answer = composer.getAnswer();
		System.out.println("Original                : " + SynthesizerCommonTools.initialRegex);
		System.out.println("Answer (regex(R))       : " + answer.fst);
		System.out.println("Answer (replacement(P)) : " + answer.snd);
		System.out.println("Repair Time             : " + repairTime + "ms");
		System.out.println("Initial Size            : " + SynthesizerCommonTools.initialRegex.treeSize());
		System.out.println("Final   Size (R)        : " + answer.fst.treeSize());
		System.out.println("Final   Size (P)        : " + answer.snd.treeSize());
		// Change sizes compare each answer tree with the corresponding initial tree.
		int changedRegex = SynthesizerCommonTools.initialRegex.treeChangeSize(answer.fst);
		int changedReplacent = SynthesizerCommonTools.initialReplacement.treeChangeSize(answer.snd);
		double originalRegexSize = SynthesizerCommonTools.initialRegex.treeSize();
		double originalReplacementSize = SynthesizerCommonTools.initialReplacement.treeSize();
		System.out.println("Change Size (R)  : " + changedRegex);
		System.out.println("Change Size (P)  : " + changedReplacent);
		// Dividing by a double keeps the fraction, so 3 changed nodes out of 12 prints 25.0%.
		System.out.println("Change Ratio (R) : " + ((changedRegex / originalRegexSize) * 100) + "%");
		System.out.println("Change Ratio (P) : " + ((changedReplacent / originalReplacementSize) * 100) + "%");

		// Validation replays the examples through the replace executor socket, not the test
		// socket.
		boolean validation = SynthesizerCommonTools.validateAnswer(problem.getRegexDependentStringFunctionType(),
				answer.fst, answer.snd, problem.getExamples(), socketForReplace);
		System.out.println("Validation  : " + (validation ? "\ud83d\ude46" : "\ud83d\ude45\u200d"));
		// Checked only when the JVM runs with assertions enabled; otherwise a failed validation is
		// only printed.
		assert (validation);
		// generalization of character set.
		if (modeOfGeneralization != generalizationDoNothing) {

			if (modeOfGeneralization == generalizationOfRFixer) {
				composer.getSolver();
			} else if (modeOfGeneralization == generalizationOfREMEDY) {
				// REMEDY generalisation rewrites only the regex half; the replacement is left as
				// found.
				answer.fst = SynthesizerCommonTools.generalizeHoleCharSet(problem.getRegexDependentStringFunctionType(),
						answer.fst, answer.snd, problem.getExamples(), socketForReplace);
			} else {
				assert false;
			}

			System.out.println("Gener. Answer("
					+ (modeOfGeneralization == generalizationOfRFixer ? "RFixer"
							: (modeOfGeneralization == generalizationOfREMEDY ? "REMEDY" : "DoNothing"))
					+ "): " + answer.fst);

			// The answer is validated again after generalisation, and the result is printed
			// without an assertion.
			validation = SynthesizerCommonTools.validateAnswer(problem.getRegexDependentStringFunctionType(),
					answer.fst, answer.snd, problem.getExamples(), socketForReplace);

			System.out.println("Validation  : " + (validation ? "\ud83d\ude46" : "\ud83d\ude45\u200d"));

		}
		// Both sockets opened by initialize are closed before the answer is returned.
		socketForTest.close();
		socketForReplace.close();
		return answer;
	}

	private static void initialize(Problem problem)
			throws IOException {
		// Host and port come from the static settings of each executor class.
		socketForTest = new Socket(RegexExecutor.host, RegexExecutor.port);

		socketForReplace = new Socket(ReplaceExecutor.host, ReplaceExecutor.port);

		SynthesizerCommonTools.Sigma = new HashSet<>();

		cache = new HashSet<>();

		// printable ASCII characters except space
		for (int i = (int) '!'; i <= (int) '~'; i++) {

			// Sigma receives each of the 94 characters from '!' to '~' as a one-character string.
			char c = (char) i;

			SynthesizerCommonTools.Sigma.add("" + c);

		}

		// Stores the starting regex and replacement that later distance and change-size
		// computations measure against.
		SynthesizerCommonTools.setInitialRegexAndReplacement(problem.getRegex(), problem.getReplacement());

		cache = new HashSet<>();
	}
}
