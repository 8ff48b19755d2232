/*
 * Composer pairs regex templates with replacement templates and asks a Z3 solver whether each pair
 * can be completed to fit the problem's examples. Callers append states with addRegex and
 * addReplacement, which raise the update flags; check then tries only the pairs that involve the
 * newest entries. The flags should be cleared with resetUpdateFlags between rounds, or later calls
 * retry the same pairs. On a satisfiable pair, tryCompose reads the completed regex and
 * replacement from the model into the answer fields that getAnswer returns.
 */
package synthesis.base;

import com.microsoft.z3.Context;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import regex.ast.Node;

import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Problem;
import synthesis.RegexEncodingCacheState;
import synthesis.SynthesizerCommonTools;
import synthesis.constraintgenerators.ConstraintGenerator;

import util.TupleDouble;

public class Composer {
	
	private static boolean debug = false;
	private List<SynthesisState<Regex>> regexList;
	private List<SynthesisState<Replacement>> replacementList;
	private Pruner pruner;
	private ConstraintGenerator constraintGenerator;
	private Problem problem;
	private Socket socket;
	private Context ctx;
	private Solver solver;
	
	/**
	 * Static, so all instances share it; the constructor and clearRegexEncodingCache replace it
	 * with an empty map, which drops every stored summary.
	 */
	private static Map<RegexEncodingCacheState, EncodeSummaryWithAllCaps> regexConstraintsCache = new HashMap<>();
	
	public boolean regexUpdated = false;
	public boolean replacementUpdated = false;
	
	public Node answerForRegex = null;
	public Node answerForReplacement = null;
	
	public Composer(
			Pruner pruner,	ConstraintGenerator constraintGenerator,
			Problem problem, Socket socket, Context ctx) {
		regexList = new LinkedList<>();
		replacementList = new LinkedList<>();
		this.pruner = pruner;
		this.constraintGenerator = constraintGenerator;
		this.problem = problem;
		this.ctx = ctx;
		this.socket = socket;
		solver = null;
		regexUpdated = false;
		replacementUpdated = false;
		
		// Building a new Composer wipes the static cache, so summaries never carry over from one
		// Composer to the next.
		regexConstraintsCache = new HashMap<>();
	}
	
	/**
	 * getter
	 * @return solver
	 */
	public Solver getSolver() {
		return solver;
	}
	
	/**
	 * add regex to regexList
	 * @param regex
	 */
	public void addRegex(SynthesisState<Regex> regex) {
		regexList.add(regex);
		// update flag
		this.regexUpdated = true;
	}
	
	/**
	 * add replacement to replacementList
	 * @param replacement
	 */
	public void addReplacement(SynthesisState<Replacement> replacement) {
		replacementList.add(replacement);
		// update flag
		this.replacementUpdated = true;
	}
	
	public void resetUpdateFlags() {
		this.regexUpdated = false;
		this.replacementUpdated = false;
	}
	
	////////////////////////////////
	// Manipulation of CONSTRAINTS
	////////////////////////////////
	
	public static boolean hasRegexEncodingCache(String regex, String input, int position) {
		return hasRegexEncodingCache(new RegexEncodingCacheState(regex, input, position));
	}
	
	public static boolean hasRegexEncodingCache(RegexEncodingCacheState state) {
		return regexConstraintsCache.containsKey(state);
	}
	
	public static EncodeSummaryWithAllCaps getRegexEncodingCache(String regex, String input, int position) {
		return getRegexEncodingCache(new RegexEncodingCacheState(regex, input, position));
	}
	
	public static EncodeSummaryWithAllCaps getRegexEncodingCache(RegexEncodingCacheState state) {
		// The assert runs only with assertions enabled; otherwise a missing key makes this return
		// null.
		assert hasRegexEncodingCache(state);
		return regexConstraintsCache.get(state);
	}
	
	public static void setRegexEncodingCache(String regex, String input, int position, EncodeSummaryWithAllCaps summary) {
		setRegexEncodingCache(new RegexEncodingCacheState(regex, input, position), summary.deepCopy());
	}
	
	public static void setRegexEncodingCache(RegexEncodingCacheState state, EncodeSummaryWithAllCaps summary) {
		// The map holds the deepCopy result rather than the caller's summary object.
		regexConstraintsCache.put(state, summary.deepCopy());
	}

	public static void clearRegexEncodingCache() {
		regexConstraintsCache = new HashMap<>();
	}
	
	public boolean check() {
		
		// Both lists must be non-empty, or get(n - 1) or get(m - 1) throws
		// IndexOutOfBoundsException.
		int n = regexList.size();
		int m = replacementList.size();
		SynthesisState<Regex> regState = regexList.get(n - 1);
		SynthesisState<Replacement> repState = replacementList.get(m - 1);
		int maxDistanceOfReplacement = repState.getDistance();
		Regex latestRegex = regState.getValue();
		Replacement latestReplacement = repState.getValue();
		
		int ptr = 0;
		
		// check
		// latest regex <> all replacements that have enough-budgets
		if (regexUpdated) {
				
			// First pass: the latest regex is tried with replacements from the front until the
			// first one whose distance equals the newest replacement's distance. For example, with
			// distances [0,1,2,2] it tries indices 0 and 1 and leaves ptr at 2 for the third pass.
			while (ptr < m &&
					replacementList.get(ptr).getDistance() != maxDistanceOfReplacement) {
				
				if (tryCompose(latestRegex, replacementList.get(ptr).getValue()))
					return true;
				ptr++;
				
			}
		
		}
		
		// check
		// latest replacement <> all regexes
		if (replacementUpdated) {
			
			// When the regex list also changed, the newest regex is skipped here because the third
			// pass pairs it with the newest replacement. For example, with n = 3, only regexes 0
			// and 1 are tried.
			int endPos = regexUpdated ? n - 1 : n;
			for (int i = 0; i < endPos; i++) {
				if (tryCompose(regexList.get(i).getValue(), latestReplacement))
					return true;
			}
			
		}
		
		// check
		// latest regex <> all the remaining replacements
		if (regexUpdated) {
			
			// Resumes at the ptr left by the first pass, so each replacement is paired with the
			// latest regex at most once per call.
			for (; ptr < m; ptr++) {
				if (tryCompose(latestRegex, replacementList.get(ptr).getValue()))
					return true;
			}
			
		}
		
		// not found
		return false;
		
	}
	
	private boolean tryCompose(Regex regex1, Replacement replacement) {
		
		if (debug) {
			System.out.println(" + regex       = " + regex1);
			System.out.println(" + replacement = " + replacement);
		}
		
		// The solver field is replaced on every attempt that passes the pruner, so getSolver
		// returns the solver from the last attempt, not necessarily a satisfiable one.
		if (pruner.pruneForRegexAndReplacement(regex1.get(), replacement.get(), problem, socket)) {
			
			synthesis.SynthesisState checkState = new synthesis.SynthesisState(regex1.get(), replacement.get(),
					problem.getRepairTarget());

			long s = System.currentTimeMillis();
			solver = constraintGenerator.computeConstraints(problem.getRegexDependentStringFunctionType(),
					checkState, problem.getExamples(), ctx);
			long e = System.currentTimeMillis();
			if (debug) System.out.println("  encode time = " + (e - s) + "ms");
			
			s = System.currentTimeMillis();
			// Only SATISFIABLE counts as success; UNSATISFIABLE and UNKNOWN both move on to the
			// next pair.
			boolean resp = solver.check() == Status.SATISFIABLE;
			e = System.currentTimeMillis();
			if (Synthesizer.profile_on) {
				// measure SMT solving time
				Synthesizer.profiler.addTimeOfSMTSolving(e - s);
			}
			
			if (debug) {
				System.out.println("  solve time = " + (e - s) + "ms :: solved? = " + resp);
				if (resp)
					System.out.println("  model = " + solver.getModel());
			}
			if (resp) {
				// build the answers from the model
				answerForRegex = SynthesizerCommonTools.completionForRegex(
						ctx, solver, checkState.getTemplateForRegex());
				// The hat/dollar step applies only to the regex answer, after it has been
				// completed from the model.
				if (Node.useHatDollarInsertion) {
					answerForRegex = Synthesizer.insertHatAndDollarIfPossible(answerForRegex);
				}
				answerForReplacement = SynthesizerCommonTools.completionForReplacement(
						ctx, solver, checkState.getTemplateForReplacement());
				return true;
			}
			
		}
		
		return false;
	}
	
	public TupleDouble<Node> getAnswer() {
		// Both parts stay null until some tryCompose call succeeds.
		return new TupleDouble<>(answerForRegex, answerForReplacement);
	}
	
}
