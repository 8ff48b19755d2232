/*
 * Builds a Z3 solver whose models pick fillers for the holes of a regex template and a replacement
 * template so that, on every input/output example, the regex matches exactly at the marked spans
 * and the replacement rebuilds the expected text. The regex template is first simplified to a
 * fixed point. Each example is then encoded position by position: at a marked opening the regex
 * must reach the matching close and the replacement must produce the next partial output; at any
 * other position the regex must not match. Replacement holes become Boolean choice variables named
 * "v(repl)_<id>^<choice>". These are collected in one list shared across examples, and each hole's
 * group is made to hold exactly one true variable. Static helpers add range conditions for
 * repeat-count holes and a one-of-three rule for quantifier holes.
 */
package synthesis.constraintgenerators;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.Solver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.Any;
import regex.ast.Backreference;
import regex.ast.CapturingGroup;
import regex.ast.Char;
import regex.ast.Empty;
import regex.ast.Hole;
import regex.ast.NegativeLookahead;
import regex.ast.Node;
import regex.ast.Sequence;
import regex.ast.Star;

import synthesis.EncodeInformation;
import synthesis.EncodeSummary;
import synthesis.Example;
import synthesis.MultipleMetricsBasedSynthesisState;
import synthesis.RegexDependentStringFunction;
import synthesis.SynthesisState;
import synthesis.SynthesizerCommonTools;

import util.IntPair;
import util.IntPointer;

public class ConstraintGenerator {
	
	/**
	 * When true, prints the simplified regex, per-example and per-position encode times and the
	 * examples; the deprecation warning and error messages print regardless.
	 */
	private static boolean debug = false;
	
	/**
	 * Converts the multi-metric state to a plain SynthesisState and delegates, so both state kinds
	 * produce the same encoding.
	 */
	public Solver computeConstraints(int functionType, MultipleMetricsBasedSynthesisState state, List<Example> examples, Context ctx) {
		return computeConstraints(functionType, state.toSynthesisState(), examples, ctx);
	}
	
	/**
	 * For each repeat hole id, makes integer constants for the left and right bounds and requires
	 * 0 <= left <= right <= maxInputLength. With maxInputLength 5, left may be 0..5 and right
	 * left..5. Returns true when there are no repeat holes, so callers can always conjoin the
	 * result.
	 */
	public static BoolExpr generateBaseConditionForIntVariables(Node template, int maxInputLength, Context ctx) {
		Set<Integer> intIndexes = template.collectHoleIdOfRepeat();
		BoolExpr phi = null;
		for (Integer index : intIndexes) {
			String variableNameLeft = SynthesizerCommonTools.getVariableNameOfHoleOfRepeatLeft(index);
			IntExpr v_repetitionLeft = ctx.mkIntConst(variableNameLeft);
			String variableNameRight = SynthesizerCommonTools.getVariableNameOfHoleOfRepeatRight(index);
			IntExpr v_repetitionRight = ctx.mkIntConst(variableNameRight);
			if (phi != null) {
				phi = ctx.mkAnd(
						phi,
						ctx.mkAnd(
								ctx.mkLe(ctx.mkInt(0), v_repetitionLeft),
								ctx.mkLe(v_repetitionLeft, v_repetitionRight),
								ctx.mkLe(v_repetitionRight, ctx.mkInt(maxInputLength))
								));
			} else {
				phi = ctx.mkAnd(
						ctx.mkLe(ctx.mkInt(0), v_repetitionLeft),
						ctx.mkLe(v_repetitionLeft, v_repetitionRight),
						ctx.mkLe(v_repetitionRight, ctx.mkInt(maxInputLength))
						);
			}
		}
		if (phi == null) {
			return ctx.mkTrue();
		}
		return phi;
	}
	
	/**
	 * For each quantifier hole, a pseudo-Boolean equality with all coefficients 1 and bound 1
	 * forces exactly one of option, star and plus to be true. Star alone satisfies it; none or two
	 * true fails it. Returns true when there are no such holes.
	 */
	public static BoolExpr generateBaseConditionForQuantifierHoles(Node template, Context ctx) {
		BoolExpr phi = null;
		Set<Integer> indexes = template.collectIndexesOfQuantifierHoles();
		for (Integer index : indexes) {
			List<BoolExpr> variables = new ArrayList<>();
			variables.add(ctx.mkBoolConst(SynthesizerCommonTools.getVariableNameOfQuantifierForOption(index)));
			variables.add(ctx.mkBoolConst(SynthesizerCommonTools.getVariableNameOfQuantifierForStar(index)));
			variables.add(ctx.mkBoolConst(SynthesizerCommonTools.getVariableNameOfQuantifierForPlus(index)));
			int[] coefs = new int[variables.size()];
			for (int j=0; j<coefs.length; j++) { coefs[j] = 1; }
			BoolExpr[] variablesArray = variables.toArray(new BoolExpr[coefs.length]);
			if (phi == null) {
				phi = ctx.mkPBEq(coefs, variablesArray, 1);
			} else {
				phi = ctx.mkAnd(phi, ctx.mkPBEq(coefs, variablesArray, 1));
			}
		}
		if (phi == null) {
			phi = ctx.mkTrue();
		}
		return phi;
	}
	
	/**
	 * The solver is returned unsatisfiable (holding false) as soon as any example cannot be met;
	 * otherwise it holds one simplified conjunct per example.
	 */
	public Solver computeConstraints(int functionType, SynthesisState state, List<Example> examples, Context ctx) {
		System.err.println("[WARNING] this constraint generator is old. You should use ConstraintGeneratorForHandlingHoleWithBackreference instead.");
		Node regex = state.getTemplateForRegex();
		Node replacement = state.getTemplateForReplacement();
		
		// Largest capturing-group index in the template, or 0 when there are none; the rewrite
		// below is given this bound.
		int maxCaptureNum = 0;
		Set<Integer> indexes = regex.collectIndexOfCapturingGroups();
		for (Integer i : indexes) {
			maxCaptureNum = Math.max(i, maxCaptureNum);
		}
		Node simple = regex.removeRedundant();
		simple = simple.replaceBadBackreferencesWithFailure(maxCaptureNum);
		
		// fixed-point
		String pre = simple.toStringForHash();
		// Repeats removeRedundant until its hash string stops changing, since one pass can expose
		// further simplifications. The loop ends only when a pass leaves the string unchanged.
		while (true) {
			simple = simple.removeRedundant();
			String nex = simple.toStringForHash();
			if (pre.equals(nex)) {
				break;
			}
			pre = nex;
		}
		
		regex = simple;

		if (debug) {
			System.out.println(" ---? simplified regex = "+ regex);
		}
		
		Solver solver = ctx.mkSolver();
		
		// Checked for all examples before any encoding, so a single failing example skips the
		// costly encode step.
		for (Example example : examples) {
			if (!example.satisfyRemainingStringsAreSameCondition()) {
				solver.add(ctx.mkFalse());
				return solver;
			}
		}
		
		// Grows across all examples and is never cleared. Each per-example grouping below
		// therefore covers choice variables from every example seen so far, and repeated names are
		// skipped.
		List<BoolExpr> variableList = new ArrayList<>();
		for (Example example : examples) {
			if (debug) {
				System.out.println("[+] example = " + example.getOriginalWord());
			}
			long start = System.currentTimeMillis();
			BoolExpr tmp = computeConstraintsForExample(functionType, regex, replacement, example, variableList, solver, ctx);
			long end = System.currentTimeMillis();
			if (debug) {
				System.out.println("  [TIME] encode time of an example = " + (end - start) + "[ms]");
			}
			// isFalse recognises only a literal false, which is what the helper returns on early
			// failure; reset discards conjuncts added for earlier examples.
			if (tmp.isFalse()) {
				solver.reset();
				solver.add(ctx.mkFalse());
				return solver;
			}
			// exactly one choice per replacement hole
			Set<String> usedVariable = new HashSet<String>();
			Map<String, List<BoolExpr>> prefixVariableMap = new HashMap<String, List<BoolExpr>>();
			for (BoolExpr variable : variableList) {
				// Z3 prints these names, which contain parentheses, as quoted symbols wrapped in
				// vertical bars. The substring strips the bars: "|v(repl)_3^a|" becomes
				// "v(repl)_3^a".
				String name = variable.toString();
				name = name.substring(1, name.length()-1);
				if (usedVariable.contains(name)) {
					continue;
				}
				usedVariable.add(name);
				// Everything before the first caret names the hole, e.g. "v(repl)_3". The first
				// caret is always the one after the id, even when the chosen character is itself
				// '^'.
				String prefix = name.substring(0, name.indexOf("^"));
				if (!prefixVariableMap.containsKey(prefix)) {
					prefixVariableMap.put(prefix, new ArrayList<BoolExpr>());
				}
				prefixVariableMap.get(prefix).add(variable);
			}
			for (String key : prefixVariableMap.keySet()) {
				List<BoolExpr> variables = prefixVariableMap.get(key);
				int[] coefs = new int[variables.size()];
				for (int j=0; j<coefs.length; j++) { coefs[j] = 1; }
				BoolExpr[] variablesArray = variables.toArray(new BoolExpr[coefs.length]);
				// Each hole gets exactly one chosen filler; without this a model could set several
				// characters true for one hole at once.
				tmp = ctx.mkAnd(tmp, ctx.mkPBEq(coefs, variablesArray, 1));
			}
			solver.add(tmp.simplify());
		}
		return solver;
	}
	
	/**
	 * Returns the conjunction of per-position constraints for one example, or false as soon as a
	 * position cannot be satisfied. ptrOfTarget counts the matches handled so far and selects
	 * which partial output the replacement must produce.
	 */
	private BoolExpr computeConstraintsForExample(int functionType, Node regex, Node replacement, Example example, List<BoolExpr> variableList,
			Solver solver, Context ctx) {
		BoolExpr constraints = null;
		String w = example.getInput();
		int n = w.length();
		int ptrOfTarget = 0;
		boolean foundFirst = false;
		
		long timeOfPositiveExamples = 0;
		long timeOfNegativeExamples = 0;
		
		// Runs to n inclusive so an empty match at the end of the input is also considered.
		for (int i=0; i<=n; i++) {
			long start = System.currentTimeMillis();
			BoolExpr constraint = null;
			if (debug) {
				System.out.println("  [*] " + example.getInput() + " : i = " + i);
			}
			long tmpST = System.currentTimeMillis();
			// Each success reports an end position P, a map from capture index to input span, and
			// the condition phi on hole variables under which that run happens.
			EncodeSummary summary = regex.encode(example, i, ctx);
			long tmpET = System.currentTimeMillis();
			List<EncodeInformation> succeeds = summary.getSucceeds();
			if (debug) {
				long end = System.currentTimeMillis();
				System.out.println("    [..] encode time of one position = " + (end - start) + "[ms]");
			}
			if (example.isInputOpenPosition(i)) {
				timeOfPositiveExamples += (tmpET - tmpST);
				foundFirst = true;
				int closePosition = example.getCorrespondingInputClosePosition(i);
				// An expected match that the regex cannot start here at all makes the whole
				// example unsatisfiable.
				if (succeeds.isEmpty()) {
					return ctx.mkFalse();
				}
				for (EncodeInformation info : succeeds) {
					// Only runs ending exactly at the expected close count; other successes from
					// the same start are ignored.
					if (info.getP() == closePosition) {
						Map<Integer, IntPair> environment = info.getEnvironment();
						Map<Integer, String> stringEnvironment = new HashMap<Integer, String>();
						for (Integer key : environment.keySet()) {
							IntPair body = environment.get(key);
							stringEnvironment.put(key, example.getInput().substring(body.fst, body.snd));
						}
						
						IntPair regexMatchedPosition = new IntPair(i, info.getP());
						// Orders the pair so fst <= snd, which the substring calls for $&, $` and
						// $' require.
						if (i > info.getP()) {
							regexMatchedPosition.swap();
						}
						
						BoolExpr constraintForReplacement =
								computeConstraintsForReplacement(replacement, example.getInput(), regexMatchedPosition, stringEnvironment, example, ptrOfTarget, variableList, ctx);
						
						if (constraintForReplacement.isFalse()) {
							continue;
						}
						
						BoolExpr constraintForRegAndRep = ctx.mkAnd(info.getPhi(), constraintForReplacement);
						if (constraint == null) {
							constraint = constraintForRegAndRep;
						} else {
							constraint = ctx.mkOr(constraint, constraintForRegAndRep);
						}
					}
				}
				if (constraint == null) {
					constraint = ctx.mkFalse();
				}
				// Jumps past the matched span: with open 2 and close 5, i becomes 4 and the loop's
				// increment resumes at 5. An empty match (close == i) is not moved, so the loop
				// advances by one.
				if (i != closePosition) {
					i = closePosition-1;
				}
				ptrOfTarget++;
			} else {
				timeOfNegativeExamples += (tmpET - tmpST);
				// At a position not marked as a match start, the regex must not match at all. This
				// is the negation of the disjunction of every success condition, and it is true
				// when nothing can match here.
				if (succeeds.isEmpty()) {
					constraint = ctx.mkTrue();
				} else {
					for (EncodeInformation info : succeeds) {
						assert info.getPhi() != null;
						if (constraint == null) {
							constraint = info.getPhi();
						} else {
							constraint = ctx.mkOr(constraint, info.getPhi());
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
			// function type 0 only looks at the first match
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
	 * Numbers the holes, then matches the flattened template against the targetId-th partial
	 * output, starting both cursors at 0.
	 */
	private static BoolExpr computeConstraintsForReplacement(Node templateForReplacement, String input,
			IntPair regexMatchedPosition, Map<Integer, String> environment, Example example, int targetId, List<BoolExpr> variableList, Context ctx) {
		
		// この時点におけるReplacementTemplateの部分正解を得る.
		String outputTarget = example.getIthPartialOutput(targetId);
		
		templateForReplacement.initHoleIndex();
		List<Node> seq = fromTemplateForReplacementToList(templateForReplacement); // Listにする

		BoolExpr constraint =
				computeConstraintsForReplacement(seq, new IntPointer(0), input, regexMatchedPosition, environment, outputTarget, new IntPointer(0), variableList, ctx);

		return constraint;
	}

	/**
	 * Flattens a Sequence tree in order into its Char, Backreference and Hole leaves; Empty adds
	 * nothing. For example, Sequence(a, Sequence(hole, $1)) becomes [a, hole, $1].
	 */
	public static List<Node> fromTemplateForReplacementToList(Node templateForReplacement) {
		List<Node> seq = new ArrayList<>();
		if (templateForReplacement instanceof Char) {
			seq.add(templateForReplacement);
		} else if (templateForReplacement instanceof Backreference) {
			seq.add(templateForReplacement);
		} else if (templateForReplacement instanceof Sequence) {
			seq = fromTemplateForReplacementToList(((Sequence) templateForReplacement).getLeft()); 
			seq.addAll(fromTemplateForReplacementToList(((Sequence) templateForReplacement).getRight()));
		} else if (templateForReplacement instanceof Hole) {
			seq.add(templateForReplacement);
		} else if (templateForReplacement instanceof Empty) {
			// empty
		} else {
			assert(false);
			System.err.println("[ERROR] something wrong in fromTemplateForReplacementToList of ConstraintGenerator");
		}
		return seq;
	}

	/**
	 * Both IntPointers are mutated and shared down the recursion, so each call consumes one
	 * template element and advances through the output. The result is true only if template and
	 * output run out together, and a leftover template element with no output left fails unless it
	 * yields empty text.
	 */
	private static BoolExpr computeConstraintsForReplacement(List<Node> seq, IntPointer ptrOfReplacement, String input,
			IntPair regexMatchedPositions, Map<Integer, String> environment, String outputTarget, IntPointer ptrOfOutput,
			List<BoolExpr> variableList, Context ctx) {

		if (ptrOfReplacement.getPointer() >= seq.size() && ptrOfOutput.getPointer() >= outputTarget.length()) {
			return ctx.mkTrue();
		}
		if (ptrOfReplacement.getPointer() >= seq.size()) {
			return ctx.mkFalse();
		}
		if (seq.isEmpty()) {
			if (ptrOfOutput.getPointer() >= outputTarget.length()) {
				return ctx.mkTrue();
			} else {
				return ctx.mkFalse();
			}
		}
		Node cur = seq.get(ptrOfReplacement.getPointer());
		ptrOfReplacement.increment();
		
		// currentがcharであるときつめる
		if (cur instanceof Char) {
			if (ptrOfOutput.getPointer() < outputTarget.length() && outputTarget.charAt(ptrOfOutput.getPointer()) == ((Char) cur).getC()) {
				ptrOfOutput.increment();
				return computeConstraintsForReplacement(seq, ptrOfReplacement, input, regexMatchedPositions, environment, outputTarget, ptrOfOutput, variableList, ctx);
			} else {
				return ctx.mkFalse();
			}
		} else if (cur instanceof Backreference) {
			// Special references select text relative to the match: $& the matched span, $`
			// everything before it, $' everything after it.
			boolean isSpecialReference = ((Backreference) cur).isSpecialWordForReplacement(); // $&, $'...
			int index = ((Backreference) cur).getIndex();
			if(!isSpecialReference && index == -1) {
				return ctx.mkFalse();
			}
			// A capture that did not take part in this run is absent from the environment, so
			// referencing it fails.
			if (!isSpecialReference && !environment.containsKey(index)) {
				return ctx.mkFalse();
			}
			String text = "";
			if (!isSpecialReference) {
				text = environment.get(index);
			} else {
				char type = ((Backreference) cur).getSpecialWordForReplacement();
				if (type == '&') {
					text = input.substring(regexMatchedPositions.fst, regexMatchedPositions.snd);
				} else if (type == '`') {
					text = input.substring(0, regexMatchedPositions.fst);
				} else if (type == '\'') {
					text = input.substring(regexMatchedPositions.snd);
				} else {
					System.err.println("[ERROR] Unknown reference... $" + type + " in ConstraintGenerator.java");
				}
			}
			
			// Empty text is accepted even at the end of the output. Otherwise the text must occur
			// at the cursor: with output "ab-ab", cursor 3 and text "ab", the cursor moves to 5.
			if ((ptrOfOutput.getPointer() >= outputTarget.length() && text.isEmpty()) || ptrOfOutput.getPointer() < outputTarget.length() && outputTarget.startsWith(text, ptrOfOutput.getPointer())) {
				ptrOfOutput.incrementBy(text.length());
				return computeConstraintsForReplacement(seq, ptrOfReplacement, input, regexMatchedPositions, environment, outputTarget, ptrOfOutput, variableList, ctx);
			}
			return ctx.mkFalse();
		} else if (cur instanceof Hole) {
			// A hole fills exactly one output character, so its variable records that character as
			// the choice.
			if (ptrOfOutput.getPointer() < outputTarget.length()) {
				int holeId = ((Hole) cur).getIndex();
				char c = outputTarget.charAt(ptrOfOutput.getPointer());
				ptrOfOutput.increment();
				BoolExpr variable = mkBoolConstForReplacementC(holeId, c, ctx);
				BoolExpr constraint =
						computeConstraintsForReplacement(seq, ptrOfReplacement, input, regexMatchedPositions, environment, outputTarget, ptrOfOutput, variableList, ctx);
				// The variable is added after the recursive call, even when the rest is false, so
				// later holes are listed first. The AND makes this choice a requirement for the
				// branch.
				variableList.add(variable);
				return ctx.mkAnd(variable, constraint);
			} else {
				return ctx.mkFalse();
			}
		} else {
			assert(false);
			System.err.println("[ERROR] something wrong in constructTheTemplate");
		}
		return null;
	}
	
	/**
	 * Naming scheme shared with the prefix grouping in computeConstraints: hole 3 with 'a' gives
	 * "v(repl)_3^a".
	 */
	public static BoolExpr mkBoolConstForReplacementC(int holeId, char c, Context ctx) {
		return ctx.mkBoolConst("v(repl)_" + holeId + "^" + c);
	}
	
	public static BoolExpr mkBoolConstForReplacementString(int holeId, String ref, Context ctx) {
		return ctx.mkBoolConst("v(repl)_" + holeId + "^" + ref);
	}
	
	/**
	 * Appends ":start,end" after the reference, so choices differing only in range stay distinct
	 * but share the hole's prefix.
	 */
	public static BoolExpr mkBoolConstForReplacementArrayOperator(int holeId, String ref, int start, int end, Context ctx) {
		return ctx.mkBoolConst("v(repl)_" + holeId + "^" + ref + ":" + start + "," + end);
	}

	public static void main(String[] args) {
		testEncode();
	}
	
	/**
	 * Encodes at position 0 of the example "ax->ax", split on "->", a template of a starred Any,
	 * then a negative lookahead around a capturing group holding a hole, then 'x'. Holes and
	 * captures are numbered first because encode reads those indexes.
	 */
	public static void testEncode() {
		Node template = new Sequence(0, new Star(0, new Any(0)), 
				new Sequence(0, new NegativeLookahead(0, new CapturingGroup(0, new Hole(), 1)), new Char(0, 'x')));
		template.initHoleIndex();
		template.initCaptureIndex();
		Example e = Example.parseExample("ax->ax", "->");
		Context ctx = new Context(new HashMap<String, String>());
		EncodeSummary summary = template.encode(e, 0, ctx);
		System.out.println(summary);
	}
	
	/**
	 * Only resets the shared initial regex and replacement to Empty.
	 */
	public static void testComputeConstraints() {
		SynthesizerCommonTools.initialRegex = new Empty();
		SynthesizerCommonTools.initialReplacement = new Empty();
	}
	
}
