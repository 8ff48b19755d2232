/*
 * Builds a Z3 solver whose constraints say that one regex template with holes, together with a
 * replacement template, turns every example input into its expected output. computeConstraints
 * first prepares a working copy of the regex: it optionally wraps sub-expressions in captures,
 * optionally inserts ^ and $, and removes redundancy until nothing changes. It then calls
 * computeConstraintsForExample for each example, which walks the input positions and encodes the
 * regex matches found there, using the shared Composer cache. At marked match starts it pairs each
 * match condition with a replacement constraint built from captured substrings, which
 * convertEnvToEnvForArrayOperator supplies for sequence and choice nodes. Hole variables that
 * share a name prefix get exactly-one constraints, and global bounds for repeat and quantifier
 * holes are added after the last example.
 */
package synthesis.constraintgenerators;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.ArrayChoice;
import regex.ast.ArraySequence;
import regex.ast.CapturingGroup;
import regex.ast.Node;

import synthesis.EncodeInformationWithAllCaps;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Example;
import synthesis.MultipleMetricsBasedSynthesisState;
import synthesis.RegexDependentStringFunction;
import synthesis.RegexEncodingCacheState;
import synthesis.SynthesisState;
import synthesis.base.Composer;
import synthesis.base.Synthesizer;

import util.IntPair;

public class ConstraintGeneratorForHandlingHoleWithBackreferenceAndCaptureInsertion extends ConstraintGenerator {

	/**
	 * Guards only diagnostic printing; when false no output is produced.
	 */
	private static boolean debug = false;
	
	private static long numOfSuceeds = 0;
	private static long numOfFailures  = 0;
	
	/**
	 * Converts the multi-metric state to a plain SynthesisState and delegates to the overload
	 * below.
	 */
	@Override
	public Solver computeConstraints(
			int functionType,
			MultipleMetricsBasedSynthesisState state,
			List<Example> examples,
			Context ctx) {
		return computeConstraints(
				functionType,
				state.toSynthesisState(),
				examples,
				ctx);
	}
	
	@Override
	public Solver computeConstraints(
			int functionType,
			SynthesisState state,
			List<Example> examples,
			Context ctx) {
		numOfSuceeds = 0;  numOfFailures=0;
		
		Node originalRegex = state.getTemplateForRegex();
		Node replacement = state.getTemplateForReplacement();
		
		// [SPECIAL] extension for inserting captures
		Node regex = null;
		// Step 1 -- inserting captures to the original regex for recording substrings 
		if (Node.useCaptureInsertion) {
			// The original capture count is stored in a static field on Node, so it is global
			// state shared by every later encoding call.
			regex = originalRegex.wrapAllSubExpressionsWithCaptures();
			Node.capture_insertion_base_value = originalRegex.countCaptures();
		}
		else {
			// Copying keeps initNode_id and the later rewrites of regex from altering the state's
			// own template.
			regex = originalRegex.deepCopy();
		}
		if (debug) {
			System.out.println(" -- capture inserted --> " + regex.toStringAsNamedCaptures());
			System.out.println("     [---] # of captures (original) = " + Node.capture_insertion_base_value);
		}
		

		// Step 1.5 -- inserting ^ and $ (only if possible)
		if (Node.useHatDollarInsertion) {
			regex = Synthesizer.insertHatAndDollarIfPossible(regex);
		}

		// Step 2 -- remove redundant subexpression
		regex.initNode_id();
		// Finds the highest capture index left in the tree, so backreferences above it can be
		// turned into failure; for indexes {1, 3} the maximum is 3, and a reference to group 4 is
		// replaced.
		int maxCaptureNum= 0;
		Set<Integer> indexes = regex.collectIndexOfCapturingGroups();
		for(Integer i : indexes) {
			maxCaptureNum = Math.max(i, maxCaptureNum);
		}
		Node simple= regex.removeRedundant();
		simple = simple.replaceBadBackreferencesWithFailure(maxCaptureNum);
		String pre = simple.toStringForHash();
		// Repeats removeRedundant until its hash string stops changing (a fixed point); hole
		// indexes are numbered only on that final tree.
		while(true) {
			simple = simple.removeRedundant();
			String nex = simple.toStringForHash();
			if(pre.equals(nex)) {
				simple.initHoleIndex();
				regex = simple;
				if (debug) {
					System.out.println(" ---? simplified regex = " + regex);
				}
				break;
			}
			pre = nex;
		}
		
		Solver solver = ctx.mkSolver();
		
		// A single example that breaks this condition makes the whole problem unsatisfiable, so a
		// solver holding only false is returned before any encoding.
		for (Example example : examples) {
			if (!example.satisfyRemainingStringsAreSameCondition()) {
				solver.add(ctx.mkFalse());
				return solver;
			}
		}

		// Shared by all examples: the replacement encoder appends the hole variables it creates,
		// so the list grows across iterations.
		List<BoolExpr> variableList = new ArrayList<BoolExpr>();
		
		int maxInputLength = 0;
		for (Example example : examples) {
			if (debug) {
				System.out.println("[+] example = " + example.getOriginalWord());
			}
			// The longest input later bounds the integer variables of repeat holes.
			maxInputLength = Math.max(maxInputLength, example.getInput().length());
			
			long start = System.currentTimeMillis();
			BoolExpr tmp = computeConstraintsForExample(
					functionType, regex, replacement,
					example, variableList, solver, ctx);
			long end = System.currentTimeMillis();
			
			if (debug) {
				System.out.println("  [TIME] encode time of an example = " + (end - start)  + "[ms]");
			}
			
			if (tmp.isFalse()) {
				// Reset drops the constraints already added for earlier examples, leaving a solver
				// that holds only false.
				solver.reset();
				solver.add(ctx.mkFalse());
				return solver;
			}

			// ---- for PBEq
			Set<String> usedVariable = new HashSet<String>();
			Map<String,List<BoolExpr>> prefixVariableMap = new HashMap<String,List<BoolExpr>> ();
			// Z3 prints a symbol that contains '^' inside bars, so the first and last characters
			// are stripped. Names are grouped by the text before the first '^': for a^0, a^1 and
			// b^0 the groups are {a^0, a^1} and {b^0}. The map is rebuilt from the whole
			// accumulated list for each example, so earlier groups are asserted again.
			for(BoolExpr variable : variableList) {
				String name = variable.toString();
				name = name.substring(1, name.length() - 1);
				if (usedVariable.contains(name)) {
					continue;
				}
				usedVariable.add(name);
 
				String prefix = name.substring(0, name.indexOf("^"));
				if (!prefixVariableMap.containsKey(prefix)) {
					prefixVariableMap.put(prefix, new ArrayList<BoolExpr>());
				}
				prefixVariableMap.get(prefix).add(variable);
			}
			
			for(String key : prefixVariableMap.keySet()) {
				List<BoolExpr> variables = prefixVariableMap.get(key);
				int[] coefs = new int[variables.size()];
				for (int j = 0; j < coefs.length; j++) coefs[j] = 1;  
				BoolExpr[] variablesArray = variables.toArray(new BoolExpr[coefs.length]);
				// A pseudo-Boolean sum of 1 with all coefficients 1 forces exactly one variable of
				// each group to be true.
				tmp = ctx.mkAnd(tmp , ctx.mkPBEq(coefs, variablesArray, 1));
			}
			solver.add(tmp.simplify());

			if (Node.useIncrementalSAT) {
				long s = System.currentTimeMillis();
				// With incremental checking an unsatisfiable prefix of examples ends the work
				// early; the base conditions are then never added, since the solver is already
				// unsatisfiable.
				if (solver.check() == Status.UNSATISFIABLE) {
					long e = System.currentTimeMillis();
					if (debug) {
						System.out.println("??? [INC STOP TIME] " + (e - s) + "[ms]");
					}
					return solver;
				}
				long e = System.currentTimeMillis();
				if (debug) {
					System.out.println("??? [INC TIME] " + (e - s) + "[ms]");
				}
			}
		}
		
		// These bounds depend only on the regex and the longest input, so they are added once,
		// after all examples.
		BoolExpr baseConditionForRepeat = generateBaseConditionForIntVariables(regex, maxInputLength, ctx);
		solver.add(baseConditionForRepeat);
		
		BoolExpr baseConditionForQuantifierHoles = generateBaseConditionForQuantifierHoles(regex, ctx);
		solver.add(baseConditionForQuantifierHoles);
		
		return solver;
	}
	
	/**
	 * Returns the conjunction of one constraint per input position, from 0 to n inclusive so that
	 * an empty match at the end is covered. It returns false as soon as any position's constraint
	 * is false.
	 */
	private BoolExpr computeConstraintsForExample(
			int functionType,
			Node regex,
			Node replacement,
			Example example,
			List<BoolExpr> variableList,
			Solver solver,
			Context ctx) {

		BoolExpr constraints = null;
		String w = example.getInput();
		int n = w.length();
		// Indexes the expected partial outputs and advances once for each marked match start.
		int ptrOfTarget=0;
		boolean foundFirst = false;
		
		long timeOfPositiveExamples = 0L;
		long timeOfNegativeExamples = 0L;
		
		for (    int i = 0; i <= n; i++) {  
		
			long start = System.currentTimeMillis();
			
			BoolExpr constraint = null;

			if (debug) {
				System.out.println("  [*] " + example.getInput() + " : i = " + i + " (" +
						((i < example.getInput().length()) ? example.getInput().charAt(i) : "")+ ")");
			}

			long tmpST = System.currentTimeMillis();
			EncodeSummaryWithAllCaps summary = null; 
			// The cache is keyed by regex hash, input and position. Summaries are split before
			// they are stored, so a cached entry can be used as it is.
			RegexEncodingCacheState cacheState = new RegexEncodingCacheState(regex.toStringForHash(), example.getInput(), i);
			if (Composer.hasRegexEncodingCache(cacheState)) {
				summary = Composer.getRegexEncodingCache(cacheState);
			}
			else {
				summary = regex.encodeWithAllCaptures(
						example,
						i,
						ctx);
				summary.splitAndUpdateEnvironment(regex);
				Composer.setRegexEncodingCache(cacheState, summary);
			}
			long tmpET = System.currentTimeMillis();
			if (Synthesizer.profile_on) {
				Synthesizer.profiler.addTimeOfConstraintGenerationRegex(tmpET - tmpST);
			}
			List<EncodeInformationWithAllCaps> succeeds = summary.getSucceeds();
			
			if (debug) {
				long end = System.currentTimeMillis();
				System.out.println("    [..] encode time of one position = " + (end - start) + "[ms]");
			}
			
			// An open position starts a marked match whose end is closePosition; every other
			// position is handled in the else branch.
			if (example.isInputOpenPosition(i)) {

				timeOfPositiveExamples += (tmpET - tmpST);
				
				foundFirst = true;
				int closePosition = example.getCorrespondingInputClosePosition(i);
				
				// If the regex matches nothing here, the marked match is impossible and the whole
				// example fails.
				if (succeeds.isEmpty()) {
					return ctx.mkFalse();
				}

				for (EncodeInformationWithAllCaps info : succeeds) {
					// Only matches that end exactly at the marked close position can explain this
					// part of the output.
					if (info.getP() != closePosition) {
						continue;
					}

					Map<Integer, IntPair> environment = info.getEnvironment();
					
					Map<Integer, String> stringEnvironment = new HashMap<Integer, String>();
					for (Integer key : environment.keySet()) {
						IntPair body = environment.get(key);
						stringEnvironment.put(key, example.getInput().substring(body.fst, body.snd));
					}

					/*********/
					/** 拡張 **/
					/*********/
					IntPair regexMatchedPosition = new IntPair(i,info.getP());
					// Orders the matched span; i = 5 with p = 3 gives (3, 5), so the substring
					// calls below get a valid range.
					if (i > info.getP()) {
						regexMatchedPosition.swap();
					}

					Map<Integer, CaptureInformation> stringEnvironmentForAllCaps = convertEnvToEnvForArrayOperator(
							info.getEnvironmentForAllCaps(),
							regex,
							example.getInput());
					
					// g, prece, after情報の追加（文字列の連結にも使う） (IntPairに格納されている値=入力に対して使い文字列ベースの場合は文字列に対して添字を使う)
					stringEnvironmentForAllCaps.put(ConstraintGeneratorForReplacement.matchedStringId,
							new CaptureInformation(CaptureInformation.typeOtherwise, 
											example.getInput().substring(regexMatchedPosition.fst, regexMatchedPosition.snd)));
					// Along with the entry above, this stores the matched text, the text before it
					// and the text after it; input "abcde" with span (1, 3) gives "bc", "a" and
					// "de".
					stringEnvironmentForAllCaps.put(ConstraintGeneratorForReplacement.precedeStringId,
							new CaptureInformation(CaptureInformation.typeOtherwise, 
											example.getInput().substring(0, regexMatchedPosition.fst)));
					stringEnvironmentForAllCaps.put(ConstraintGeneratorForReplacement.followStringAfterId, 
							new CaptureInformation(CaptureInformation.typeOtherwise, 
											example.getInput().substring(regexMatchedPosition.snd)));
					
					if (debug) {
						System.out.println("--> ENV : " + stringEnvironmentForAllCaps);
					}
					long st = System.currentTimeMillis();
					// The replacement must produce the ptrOfTarget-th partial output from this
					// match's captured strings.
					BoolExpr constraintForReplacement = ConstraintGeneratorForReplacement.computeConstraint(
							replacement,
							example.getIthPartialOutput(ptrOfTarget),
							stringEnvironment,
							stringEnvironmentForAllCaps,
							variableList,
							ctx);
					long et = System.currentTimeMillis();
					if (Synthesizer.profile_on) {
						Synthesizer.profiler.addTimeOfConstraintGenerationReplacement(et - st);
					}
					if (debug) {
						System.out.println("   [encode time of replacement] " + (et - st) + "[ms]"); 
					}
					
					// optimization : if constraint for replacement is false, continue
					if (constraintForReplacement.isFalse()) {
						continue;
					}
					
					// Each usable match adds one disjunct: its regex condition and its replacement
					// constraint must hold together.
					BoolExpr constraintForRegAndRep = ctx.mkAnd(
							info.getPhi(),
							constraintForReplacement);
					if (constraint == null) {
						constraint = constraintForRegAndRep;
					} else {
						constraint = ctx.mkOr(
								constraint,
								constraintForRegAndRep);
					}
				}
				if (constraint == null) {
					constraint = ctx.mkFalse();
				}
				
				// Setting i to closePosition - 1 makes the loop's increment land on closePosition,
				// so positions inside the match are not checked; for i = 2 and close = 5 the next
				// i is 5. An empty match (i == closePosition) just moves on to i + 1.
				if (i != closePosition) {
					i = closePosition - 1;
				}
				
				ptrOfTarget++;
				
			} else {
				// At an unmarked position the regex must not match, so the disjunction of all
				// match conditions is negated; when nothing matches, the position adds true.
				timeOfNegativeExamples += (tmpET - tmpST);

				if (succeeds.isEmpty()) {
					constraint = ctx.mkTrue();
				}
				else {
					for (EncodeInformationWithAllCaps info : succeeds) {
						assert (info.getPhi() != null);
						if (constraint == null) {
							constraint = info.getPhi();
						} else {
							constraint = ctx.mkOr(
									constraint,
									info.getPhi());
						}
					}
					constraint = ctx.mkNot(constraint);
				}	
			}
			
			if (debug) {
			}
			
			assert constraint != null;
			if (constraint.isFalse()) {
				return constraint;
			}
			
			if (constraints == null) {
				constraints = constraint;
			} else {
				constraints = ctx.mkAnd(constraints, constraint);
				
			}
			
			// function type 0: stop after the first matched position
			if (foundFirst && functionType == RegexDependentStringFunction.replaceFunction) {
				if (debug) {
					System.out.println("?+? " + functionType);					
				}
				break;
			}
		}
		return constraints;
	}
	
	
	/**
	 * Visits every subtree by index from 1 to treeSize. A plain node gets its matched substring,
	 * or an empty record if it took part in no match. Sequence and choice nodes get the list of
	 * their children's substrings, with null for children that did not match. Ranges are half-open
	 * offsets into input.
	 */
	public static Map<Integer,CaptureInformation> convertEnvToEnvForArrayOperator(
			Map<Integer,IntPair> environment,
			Node regex,
			String input) {
		
		Map<Integer,CaptureInformation> environmentFAC = new HashMap<Integer,CaptureInformation>();

		int n = regex.treeSize();
		for (int i = 1; i <= n; i++) {
			Node subtree = regex.getSubtree(i);
			int type = CaptureInformation.checkType(subtree);
			if (type == CaptureInformation.typeOtherwise) {
				int node_id = subtree.getNode_id();
				IntPair range = environment.get(node_id);
				if (range == null) {
					environmentFAC.put(node_id, new CaptureInformation(type));
				} else {
					String text = input.substring(range.fst, range.snd);
					environmentFAC.put(node_id, new CaptureInformation(type, text));
				}
			} else if (
					(type == CaptureInformation.typeSequence) ||
					(type == CaptureInformation.typeChoice)) {
				
				List<Node> nodes = null;
				if (type == CaptureInformation.typeSequence) {
					nodes = ((ArraySequence)subtree).getNodes();
				}
				else {
					nodes = ((ArrayChoice)subtree).getNodes();
				}

				int node_id = subtree.getNode_id();
				IntPair range = environment.get(node_id);
				
				List<String> arr = new ArrayList<String>();
				for (Node node : nodes) {
					node_id = node.getNode_id();
					// capturing group without its own id: use the id of its body
					if (node_id == Node.node_id_for_inserted_capturing_group) {
						node_id = ((CapturingGroup)node).getE().node_id;
					}
					range = environment.get(node_id);
					if (range != null) {
						String text = input.substring(range.fst, range.snd);
						arr.add(text);
					} else {
						arr.add(null);
					}
				}
				environmentFAC.put(subtree.getNode_id(), new CaptureInformation(type,arr));
			}
			else {
				// With assertions disabled, a subtree of any other type is only reported and gets
				// no entry in the map.
				System.err.println("[ERROR] FATAL ERROR IS HERE in ConstraintGeneratorForHandlingWithBackreferenceAndaptureInsertion.java");
				assert (false);
			}
		}
		
		return environmentFAC;
	}
	
}
