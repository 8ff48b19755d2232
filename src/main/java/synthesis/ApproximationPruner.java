/*
 * Decides whether a synthesis state, a regex template plus a replacement template, can be
 * discarded; every check returns false to prune and true to keep. The main prune method runs the
 * cheap local RE2J checks first, then the replacement check, then socket-based over-approximation
 * and finally under-approximation, stopping at the first failure. Over-approximation requires, for
 * each marked input span, that the literal prefix, the approximated template and the literal
 * suffix together match the whole input. Under-approximation requires that the template
 * approximation fails at every unmarked start position. The static debug flag only controls trace
 * and timing prints.
 */
package synthesis;

import com.google.re2j.Pattern;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.AssertionDollar;
import regex.ast.AssertionHat;
import regex.ast.Empty;
import regex.ast.Node;

import util.IntPair;
import util.RegexExecutor;

// This prune class utilize over-approximation and under-approximation 
public class ApproximationPruner extends Pruner {
	
	/**
	 * Shared by all instances; when true, each stage prints why it pruned and how many
	 * milliseconds it took.
	 */
	private static boolean debug = false;
	
	@Override
	public boolean prune(SynthesisState state, Problem problem, Socket socket) throws IOException {
		// Full pruning uses the any-star approximation, which also runs the replacement and
		// under-approximation stages.
		return prune(state, problem, Node.anyStar, socket);
	}

	@Override
	public boolean prune(MultipleMetricsBasedSynthesisState state, Problem problem, Socket socket) throws IOException {
		// The multi-metric state is converted and checked with approximation type 0.
		return this.prune(state.toSynthesisState(), problem, 0, socket);
	}

	@Override
	public boolean preTest(SynthesisState state, Problem problem, Socket socket) throws IOException {
		// Templates without lookarounds first get a problem-level condition check, which can prune
		// before any regex is run.
		if(!state.getTemplateForRegex().hasLookarounds()){
			// pure regex case
			if(!problem.satisfySufficientAndNecessaryConditionForPureRegex()) {
				if (debug)
					System.out.println(" [PRUNED!!!] regex = " + state.getTemplateForRegex());
				return false;
			}
		}
		// Node.any makes prune stop after over-approximation, so the pre-test skips the
		// replacement and under-approximation stages.
		return this.prune(state, problem, Node.any, socket);
	}

	@Override
	public boolean preTest(MultipleMetricsBasedSynthesisState state, Problem problem, Socket socket) throws IOException {
		return this.preTest(state.toSynthesisState(), problem, socket);
	}

	public boolean prune(SynthesisState state, Problem problem, int approximationType, Socket socket) throws IOException {
		return (prune(state, problem, approximationType, false, socket));
	}
	
	public boolean prune(SynthesisState state, Problem problem, int approximationType, boolean forReDoSFree, Socket socket) throws IOException {
		Node templateForRegex = state.getTemplateForRegex();
		// The largest backreference index in the template becomes the limit for the replacement
		// below; with no backreferences the limit is 0.
		Set<Integer> indexes = templateForRegex.collectIndexOfBackreference();
		int maxIndex = 0;
		for(Integer i: indexes)
			maxIndex = Math.max(maxIndex, i);
		templateForRegex = templateForRegex.replaceBadBackreferencesWithFailure(maxIndex);

		List<Example> examples = problem.getExamples();
		int functionType = problem.getRegexDependentStringFunctionType();

		long start = System.currentTimeMillis();
		// Runs only local RE2J matching, so it can prune before any socket round trip.
		if(!pruneByReDoSFreeApproximation(state, problem, approximationType, socket)){
			if(debug) {
				System.out.println("  pruned by ReDoS free ");
				long end = System.currentTimeMillis();
				System.out.println("  ReDoS-free pruning time = " + (end - start) + "[ms]");
			}
			return false;
		}
		else{
			if(debug) {
				long end = System.currentTimeMillis();
				System.out.println("  ReDoS-free pruning time = " + (end - start) + "[ms]");
				System.out.println(" -- ReDoS free check ... OK! --");
			}
		}

		start = System.currentTimeMillis();
		// Because & does not short-circuit, satisfyReplacement is evaluated even for Node.any, but
		// its result can only prune when the type is not Node.any.
		if (!(approximationType == Node.any) & !satisfyReplacement(templateForRegex, state.getTemplateForReplacement(), examples, approximationType, socket)) {
			if (debug) {
				System.out.println("  pruned by over-approximation of Replacement");
				long end = System.currentTimeMillis();
				System.out.println("  replacement pruning time = " + (end - start) + "[ms]");
			}
			return false;
		} else {
			if (debug) {
				long end = System.currentTimeMillis();
				System.out.println("  replacement pruning time = " + (end - start) + "[ms]");
				System.out.println("  -- replacement check ... OK! --");
			}
		}

		// Without a real-world extension the state is kept here, and neither socket-based stage
		// runs.
		if(!templateForRegex.hasRealWorldExtension()) {
			if(debug)
				System.out.println("   skip over- and under-approximation by Node.js's regex engine");
			return true;
		}

		try {
			start = System.currentTimeMillis();
			if (!satisfyOverApproximation(templateForRegex, examples, approximationType, forReDoSFree ,socket)) {
				if(debug) {
					System.out.println("  pruned by over approximation ");
					long end = System.currentTimeMillis();
					System.out.println("  over-approx pruning time = " + (end-start) + "[ms]");
				}
				return false;
			}
			else{
				if(debug) {
					long end = System.currentTimeMillis();
					System.out.println("  over-approx pruning time = " + (end - start) + "[ms]");
				}
			}
		} catch (IOException e) {
			// An I/O failure during over-approximation prunes the state, while one during
			// under-approximation below keeps it.
			e.printStackTrace();
			System.err.println("  FAILED? something wrong in ApproximationPruner.java.");
			return false;
		}
		if(debug)
			System.out.println(" -- over approximation .. OK! --");
		
		// Node.any needs only the over-approximation, so the state is kept here.
		if(approximationType == Node.any)
			return true;
		try {
			start = System.currentTimeMillis();
			if (!satisfyUnderApproximation(functionType, templateForRegex, examples, approximationType, forReDoSFree, socket)) {
				if(debug) {
					System.out.println("  pruned by under approximation");
					long end = System.currentTimeMillis();
					System.out.println("  under-approx time = " + (end - start) + "[ms]");
				}
				return false;
			}
			else{
				if(debug) {
					long end = System.currentTimeMillis();
					System.out.println("  under-approx time = " + (end - start) + "[ms]");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
		if(debug)
			System.out.println(" -- under approximation .. OK! --");

		return true;
	}

	/**
	 * Order matters: brackets and backslashes are backslash-escaped first, and only then are other
	 * metacharacters wrapped in a class; reversing the steps would escape the added brackets.
	 * Example: "a.b(" becomes "a[.]b[(]".
	 */
	private String myEscape(String text) {
		return text.replaceAll("(\\[|\\]|\\\\)", "\\\\$1") // \[ \] \\
		.replaceAll("([/]|[.]|[*]|[+]|[?]|[(]|[)]|[{]|[}]|[|]|[\\^]|[$])", "[$1]"); // [.] [*] [+] [(] [)]
	}

	// escapes "[^]" for RE2J
	public static String myEscapeForReDoSFree(String text) {
		// myEscape turns a literal caret into "[^]", which RE2J would not read as a literal caret;
		// this rewrites it to "[\^]", a class holding a literal caret.
		return text.replaceAll("\\[\\^\\]","\\[\\\\\\^\\]");
	}

	public boolean satisfyOverApproximation(Node templateForRegex, List<Example> examples, int approximationType, boolean forReDoSFree,
			Socket socket) throws IOException {
		for (Example example : examples) {

			String input = example.getInput();
			// The bound is inclusive because a marked span may open at the end of the input.
			for (int i = 0; i <= input.length(); i++) {
				String tmpRegex = null;
				// For input "abc" with marked span [1,2), the pattern becomes "^a" + approximation
				// + "c$", so the approximation must cover exactly "b".
				if (example.isInputOpenPosition(i)) {
					int endPos = example.getCorrespondingInputClosePosition(i);
					String prefix = myEscape(input.substring(0, i));
					String suffix = myEscape(input.substring(endPos));
					tmpRegex = overApproximation(templateForRegex, prefix, suffix, approximationType, forReDoSFree);

					if(forReDoSFree){
						tmpRegex = myEscapeForReDoSFree(tmpRegex);
					}
					tmpRegex = "^" + tmpRegex + "$";
					boolean result;
					// The ReDoS-free path matches locally with RE2J; otherwise the anchored
					// pattern is sent over the socket.
					if(forReDoSFree){
						Pattern p = Pattern.compile(tmpRegex);
						result = p.matcher(input).matches();
					}else{
						result = RegexExecutor.socketBasedTest(tmpRegex, input, socket);
					}
					// One example span that cannot be matched is enough to prune.
					if (!result) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private String overApproximation(Node templateForRegex, String prefix, String suffix, int approximationType, boolean forReDoSFree) {
		String regexPrefix;
		// In the ReDoS-free path the template was already approximated by the caller, so its RE2J
		// string is used as is and approximationType is not consulted.
		if(forReDoSFree) {
			regexPrefix = templateForRegex.toStringForRE2j();
		}else {
			Node tmp;
			if (approximationType == Node.any)
				tmp = templateForRegex.overApproximateWithAny();
			else if (approximationType == Node.anyStar)
				tmp = templateForRegex.overApproximateWithAnyStar();
			else {
				System.err.println("[ERROR] unknown type in ApproximationPruner.java");
				// An unknown approximation type yields null, which would become part of the
				// concatenated pattern.
				return null;
			}
			regexPrefix = tmp.removeRedundant().toString();
		}
		return prefix + regexPrefix + suffix;
	}

	public boolean satisfyUnderApproximation(int functionType, Node templateForRegex, List<Example> examples, int approximationType, boolean forReDoSFree,
			Socket socket) throws IOException {
		
		// Built once, since the under-approximation does not depend on the example.
		String tmpRegex = underApproximation(templateForRegex, approximationType, forReDoSFree);
		for (Example example : examples) {

			String input = example.getInput();
			for (int i = 0; i <= input.length(); i++) {
				// At a span's opening marker the scan jumps so the next tested position is the
				// span's close position; an empty span is not skipped. For the replace function
				// the scan stops at the first span, so only positions before it are tested.
				// Example: input "xaby" with span [1,3) tests only position 0 for replace,
				// otherwise positions 0, 3 and 4.
				if (example.isInputOpenPosition(i)) {
					int endPos = example.getCorrespondingInputClosePosition(i);
					if(i != endPos)
						i = endPos - 1;
					if(functionType == RegexDependentStringFunction.replaceFunction)
						break;
					continue;
				}

				// Anchors the approximation at unmarked position i after the literal text before
				// it; the trailing part of tmpRegex lets the rest of the input match anything.
				String regex = "^" + myEscape(input.substring(0, i)) + tmpRegex + "$";
				boolean result;
				if(forReDoSFree){
					regex = myEscapeForReDoSFree(regex);
					Pattern p = Pattern.compile(regex);
					result = p.matcher(input).matches();
				}else{
					result = RegexExecutor.socketBasedTest(regex, input, "", socket);
				}
				// A match at an unmarked start position means the template would match where no
				// span was marked, so the state is pruned.
				if (result) {
					return false;
				}
			}
		}
		return true;
	}

	private String underApproximation(Node templateForRegex, int approximationType, boolean forReDoSFree) {
		String regexPrefix;
		if(forReDoSFree) {
			regexPrefix = templateForRegex.toStringForRE2j();
		}else {
			Node tmp;
			if (approximationType == Node.any)
				tmp = templateForRegex.underApproximateWithAny();
			else if (approximationType == Node.anyStar)
				tmp = templateForRegex.underApproximateWithAnyStar();
			else {
				System.err.println("[ERROR] unknown type in ApproximationPruner.java");
				return null;
			}
			regexPrefix = tmp.removeRedundant().toString();
		}

		// RE2J gets a plain trailing ".*"; the socket engine instead captures the rest in a
		// lookahead and re-consumes it through the named backreference, so that tail cannot be
		// backtracked into.
		if(forReDoSFree)
			return regexPrefix + ".*";
		else
			return regexPrefix + "(?=(?<possessive>.*))\\\\k<possessive>"; // Possessive Quantifier
	}

	public boolean pruneByReDoSFreeApproximation(SynthesisState state, Problem psi, int approximationType, Socket socket){
		Node templateForRegex = state.getTemplateForRegex();
		return pruneByReDoSFreeApproximation(templateForRegex, psi, approximationType, socket);
	}

	/**
	 * Runs both lightweight checks with RE2J only; an I/O error prunes in the over stage but keeps
	 * the state in the under stage.
	 */
	public boolean pruneByReDoSFreeApproximation(Node templateForRegex, Problem psi, int approximationType, Socket socket){

		List<Example> examples = psi.getExamples();

		int functionType = psi.getRegexDependentStringFunctionType();

		try {
			if (!satisfyOverApproximationWithReDoSFree(templateForRegex, examples, approximationType, socket)) {
				if(debug)
					System.out.println("     pruned by over");
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// As in the main path, Node.any skips the under-approximation stage.
		if(approximationType == Node.any)
			return true;

		try {
			if (!satisfyUnderApproximationWithReDoSFree(functionType, templateForRegex, examples, approximationType, socket)) {
				if(debug)
					System.out.println("     pruned by under");
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
		return true;
	}

	// ReDoS-free
	public boolean satisfyOverApproximationWithReDoSFree(Node templateRegex, List<Example> examples, int approximationType, Socket socket) throws IOException {
		// The over check passes true to the lightweight conversion and the under check passes
		// false.
		Node regex = toRegexForLightWeightApproximation(templateRegex, true, approximationType);

		if(debug)
			System.out.println("regex+ = " + regex.toStringForRE2j());

		// The type -1 is not consulted, because forReDoSFree true takes the RE2J string branch.
		return satisfyOverApproximation(regex, examples, -1, true, socket);
	}

	// ReDoS-free
	public boolean satisfyUnderApproximationWithReDoSFree(int functionType, Node templateRegex, List<Example> examples, int approximationType, Socket socket) throws IOException {
		Node regex = toRegexForLightWeightApproximation(templateRegex, false, approximationType);

		// approximationType is passed on, but with forReDoSFree true the under-approximation uses
		// the RE2J string directly and appends ".*".
		return satisfyUnderApproximation(functionType, regex, examples, approximationType, true, socket);
	}

	public boolean satisfyReplacement(Node templateForRegex, Node templateForReplacement, List<Example> examples, int approximationType, Socket socket) throws IOException {
		Node regex = toRegexForLightWeightApproximation(templateForRegex, true, approximationType);

		// ^ and $ are ignored here
		regex = regex.replaceAll(new AssertionHat(0).getClass().getSimpleName(), new Empty());
		regex = regex.replaceAll(new AssertionDollar(0).getClass().getSimpleName(), new Empty());

		if(debug)
			System.out.println("  [*] debug in ApproximationPruner.java : regex = " + regex);
		
		// Maps each capture index to its sub-regex so that group references in the replacement
		// template can be expanded into those regexes.
		Map<Integer, Node> indexToRegex = regex.collectRegexesWithIndexes();
		
		if(debug)
			System.out.println("  [*] debug in ApproximationPruner.java : map   = " + indexToRegex);
		
		Node replacement = templateForReplacement.overApproximationForReplacement(approximationType, indexToRegex);
		
		if(debug)
			System.out.println("  [*] debug in ApproximationPruner.java : replace = " + replacement.toString());

		// Anchored so the whole output slice, not just part of it, must fit the approximated
		// replacement.
		String replacementRegex = "^"+replacement.toString()+"$";
		
		if(debug)
			System.out.println("  [*] debug in ApproximationPruner.java : replace regex = " + replacementRegex);
		
		for (Example example : examples) {
			String outputString = example.getOutput();
			
			// Each position pair selects one replaced output slice; any slice that does not match
			// prunes the state.
			for(IntPair position: example.getOutputPositions()) {
				String output = outputString.substring(position.fst, position.snd);
				
				if(debug)
					System.out.println("  [*] debug output = '" + output+"'");
				
				if(!RegexExecutor.socketBasedTest(replacementRegex, output, socket)) {
					if(debug)
						System.out.println("  pruned by overApproximation of replacement");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Always returns true, so this submatching check never prunes a state.
	 */
	public boolean pruneByApproximationForSubmatching(SynthesisState state, Problem psi, Socket socket) {
		state.getTemplateForRegex();
		
		return true;
	}
	
	/**
	 * Always returns true regardless of its arguments, so it never prunes.
	 */
	public boolean pruneByOverApproximationForSubmatching(Node templateForRegex, List<Example> examples, int approximationType) {
		return true;
	}

}
