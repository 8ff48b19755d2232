/*
 * Encodes, as Z3 boolean constraints, whether a regex template and a replacement template can
 * rewrite every example's input into its output. For each example, every start position is
 * checked. At a marked target, some regex match must end at the target's close position with
 * captures that let the replacement produce that target's output. At every other position, the
 * regex must not match. Holes in the replacement become boolean choice variables, and for each
 * name prefix exactly one of them must be true. main runs a small demonstration with two examples.
 */
package synthesis.composer;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.Backreference;
import regex.ast.CapturingGroup;
import regex.ast.Char;
import regex.ast.Empty;
import regex.ast.Hole;
import regex.ast.Node;
import regex.ast.Sequence;

import synthesis.EncodeInformationWithAllCaps;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Example;
import synthesis.RegexDependentStringFunction;
import synthesis.SynthesizerCommonTools;
import synthesis.constraintgenerators.ConfigurationForReplacementConstraint;
import synthesis.constraintgenerators.ConstraintGenerator;

import util.IntPair;

public class InsertedCapturesConstraintGenerator extends ConstraintGenerator {
	private boolean debug = false;

	/**
	 * These are prefixes put before a capture index in a hole's variable name. They tell apart
	 * holes filled from the match's environment and holes filled from its environment for all
	 * captures.
	 */
	public static String identifierForCaptureInTemplate = "\u260e\ufe0f";
	public static String identifierForCaptureNotInTemplate = "\uD83D\uDCF1";

	public InsertedCapturesConstraintGenerator() {
		super();
	}

	@Override
	public Solver computeConstraints(int functionType, synthesis.SynthesisState state, List<Example> examples,
			Context ctx) {
		Node regex = state.getTemplateForRegex();
		Node replacement = state.getTemplateForReplacement();

		// regex のための前処理
		int maxCaptureNum = 0;
		Set<Integer> indexes = regex.collectIndexOfCapturingGroups();
		for (Integer i : indexes)
			maxCaptureNum = Math.max(i, maxCaptureNum);
		// The regex is simplified, backreferences beyond the highest capture index are replaced
		// with failures, and removeRedundant is then repeated until the hashed text stops
		// changing.
		regex.initNode_id();
		Node simple = regex.removeRedundant();
		simple = simple.replaceBadBackreferencesWithFailure(maxCaptureNum);
		String pre = simple.toStringForHash();
		while (true) {
			simple = simple.removeRedundant();
			String nex = simple.toStringForHash();
			if (pre.equals(nex))
				break;
			pre = nex;
		}

		regex = simple;
		Solver solver = ctx.mkSolver();

		// If any example fails this condition, a solver holding only false is returned, so it is
		// unsatisfiable before any encoding.
		for (Example example : examples) {
			if (!example.satisfyRemainingStringsAreSameCondition()) {
				solver.add(ctx.mkFalse());
				return solver;
			}
		}

		// This list is shared by all examples and keeps growing. The exactly-one grouping below is
		// rebuilt from every variable seen so far, not only from the current example's.
		List<BoolExpr> variableList = new ArrayList<>();
		for (Example example : examples) {
			if (debug) {
				System.out.println("[+] example = " + example.getOriginalWord());
			}
			long start = System.currentTimeMillis();
			BoolExpr tmp = computeConstraintsForExample(functionType, regex, replacement, example, variableList, solver, ctx);
			long end = System.currentTimeMillis();
			if (debug)
				System.out.println("  [TIME] encode time of an example = " + (end - start) + "[ms]");

			if (tmp.isFalse()) {
				solver.reset();
				solver.add(ctx.mkFalse());
				return solver;
			}
			Set<String> usedVariable = new HashSet<String>();
			Map<String, List<BoolExpr>> prefixVariableMap = new HashMap<>();
			for (BoolExpr variable : variableList) {
				String name = variable.toString();
				// Drops the first and last characters of the printed name, which enclose the
				// symbol. The part before "^" is the grouping prefix, so every variable name must
				// contain "^".
				name = name.substring(1, name.length() - 1);
				if (usedVariable.contains(name)) {
					continue;
				}
				usedVariable.add(name);
				String prefix = name.substring(0, name.indexOf("^"));
				if (!prefixVariableMap.containsKey(prefix)) {
					prefixVariableMap.put(prefix, new ArrayList<>());
				}
				prefixVariableMap.get(prefix).add(variable);
			}

			// 同じ prefix を持つ変数のうち、ちょうど 1 つだけが真になる
			for (String key : prefixVariableMap.keySet()) {
				List<BoolExpr> variables = prefixVariableMap.get(key);
				int[] coefs = new int[variables.size()];
				for (int j = 0; j < coefs.length; j++)
					coefs[j] = 1;
				BoolExpr[] variablesArray = variables.toArray(new BoolExpr[coefs.length]);
				// A pseudo-Boolean sum of 1 over all variables with the same prefix means exactly
				// one of them is true. For example, a hole that could be 'a' or capture 1 takes
				// exactly one of the two.
				tmp = ctx.mkAnd(tmp, ctx.mkPBEq(coefs, variablesArray, 1));
			}

			solver.add(tmp.simplify());
		}
		return solver;
	}

	/**
	 * Returns the conjunction of the per-position constraints for one example. It returns false as
	 * soon as one position becomes impossible. ptrOfTarget counts the targets handled so far and
	 * picks the matching partial output.
	 */
	private BoolExpr computeConstraintsForExample(int functionType, Node regex, Node replacement, Example example,
			List<BoolExpr> variableList, Solver solver, Context ctx) {
		BoolExpr constraints = null;
		String w = example.getInput();
		int n = w.length();
		int ptrOfTarget = 0;
		boolean foundFirst = false;

		for (int i = 0; i <= n; i++) { // i=0, 1, ..., n のそれぞれについて i 文字目から matching させる場合を試す
			long start = System.currentTimeMillis();
			BoolExpr constraint = null;
			if(debug)
				System.out.println("  [*] " + example.getInput() + " : i = " + i);
			EncodeSummaryWithAllCaps summary = regex.encodeWithAllCaptures(example, i, ctx);			
			List<EncodeInformationWithAllCaps> succeeds = summary.getSucceeds();
			if (debug) {
				long end = System.currentTimeMillis();
				System.out.println("    [..] encode time of one position = " + (end - start) + "[ms]");
			}

			// At a target's open position, the regex must match, so having no successful encoding
			// at all makes the whole example false.
			if (example.isInputOpenPosition(i)) {
				foundFirst = true;
				int closePosition = example.getCorrespondingInputClosePosition(i);
				if (succeeds.isEmpty()) {
					return ctx.mkFalse();
				} else {
					for (EncodeInformationWithAllCaps info : succeeds) {
						// Only matches that end exactly at the target's close position count. Each
						// match that counts adds its regex constraint, together with the
						// replacement constraint built from the text of its captures, as one
						// alternative.
						if (info.getP() != closePosition)
							continue;

						Map<Integer, IntPair> environment = info.getEnvironment();
						Map<Integer, String> stringEnvironment = new HashMap<>();
						for (Integer key : environment.keySet()) {
							IntPair body = environment.get(key);
							stringEnvironment.put(key, example.getInput().substring(body.fst, body.snd));
						}

						Map<Integer, IntPair> environmentForAllCaps = info.getEnvironmentForAllCaps();
						Map<Integer, String> stringEnvironmentForAllCaps = new HashMap<>();
						for (Integer key : environmentForAllCaps.keySet()) {
							IntPair body = environmentForAllCaps.get(key);
							stringEnvironmentForAllCaps.put(key, example.getInput().substring(body.fst, body.snd));
						}

						BoolExpr constraintForReplacement = computeConstraintsForReplacement(replacement,
								stringEnvironment, stringEnvironmentForAllCaps, example, ptrOfTarget, variableList,
								ctx);
						if (constraintForReplacement.isFalse())
							continue;

						BoolExpr constraintForRegAndRep = ctx.mkAnd(info.getPhi(), constraintForReplacement);
						if (constraint == null)
							constraint = constraintForRegAndRep;
						else
							constraint = ctx.mkOr(constraint, constraintForRegAndRep);
					}

					if (constraint == null)
						constraint = ctx.mkFalse();

					// Resumes the scan at the close position after the loop's increment, skipping
					// the inside of the target. An empty target (close equals open) simply moves
					// on to the next position.
					if (i != closePosition)
						i = closePosition - 1;
					ptrOfTarget++;
				}
			} else {
				// Outside targets, the regex must not match at all. If encoding found no match,
				// nothing is required; otherwise the disjunction of all match conditions is
				// negated.
				if (succeeds.isEmpty())
					constraint = ctx.mkTrue();
				else {
					for (EncodeInformationWithAllCaps info : succeeds) {
						assert (info.getPhi() != null);
						if (constraint == null)
							constraint = info.getPhi();
						else
							constraint = ctx.mkOr(constraint, info.getPhi());
					}
					constraint = ctx.mkNot(constraint);
				}
			}

			if (debug) {
			}

			assert (constraint != null);
			if (constraint.isFalse())
				return constraint;

			if (constraints == null)
				constraints = constraint;
			else
				constraints = ctx.mkAnd(constraints, constraint);

			// For replaceFunction, only the first target is constrained. Positions after it are
			// left free.
			if (foundFirst) {
				// functionType == 0 の場合は、最初の対象位置を処理した時点で打ち切る
				if (functionType == RegexDependentStringFunction.replaceFunction) {
					if (debug)
						System.out.println("?+? " + functionType);
					break;
				}
			}
		}

		return constraints;
	}

	/**
	 * Explores, depth-first, every way the flattened template can spell exactly this target's
	 * partial output. Each finished path adds the conjunction of its hole choices to the
	 * disjunction it returns; no path gives false. For example, holes [H0, H1], output "ax" and
	 * capture 1 = "x" give (H0='a' ∧ H1='x') ∨ (H0='a' ∧ H1=capture 1).
	 */
	private static BoolExpr computeConstraintsForReplacement(Node templateForReplacement,
			Map<Integer, String> environment, Map<Integer, String> environmentForAllCaps, Example example, int targetId,
			List<BoolExpr> variableList, Context ctx) {
		String outputTarget = example.getIthPartialOutput(targetId);
		templateForReplacement.initHoleIndex();
		List<Node> seq = fromTemplateForReplacementToList(templateForReplacement);

		Deque<ConfigurationForReplacementConstraint> deq = new ArrayDeque<>();
		deq.add(new ConfigurationForReplacementConstraint(0, 0, ctx.mkTrue()));
		BoolExpr constraint = ctx.mkFalse();

		while (!deq.isEmpty()) {
			ConfigurationForReplacementConstraint config = deq.pollFirst();
			int ptrOfReplacement = config.ptrOfReplacement;
			int ptrOfOutput = config.ptrOfOutput;

			// A path succeeds only when the template and the output are both fully used. Running
			// out of template with output left over ends the path.
			if (ptrOfReplacement >= seq.size() && ptrOfOutput >= outputTarget.length()) {
				constraint = ctx.mkOr(constraint, config.constraint);
				continue;
			}

			if (ptrOfReplacement >= seq.size())
				continue;

			if (seq.isEmpty()) {
				if (ptrOfOutput >= outputTarget.length())
					constraint = ctx.mkOr(constraint, config.constraint);
				continue;
			}

			Node cur = seq.get(ptrOfReplacement);
			ptrOfReplacement++;

			if (cur instanceof Char) {
				if (ptrOfOutput < outputTarget.length() && outputTarget.charAt(ptrOfOutput) == ((Char) cur).getC()) {
					ptrOfOutput++;
					deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement, ptrOfOutput, config.constraint));
				}
			} else if (cur instanceof Backreference) {
				int index = ((Backreference) cur).getIndex();
				// A backreference to index -1, or to a capture missing from the environment, ends
				// this path.
				if (index == -1 || !environment.containsKey(index))
					continue;
				String text = environment.get(index);
				// An empty capture may also match at the end of the output, where startsWith is
				// not tried.
				if ((ptrOfOutput >= outputTarget.length() && text.isEmpty())
						|| (ptrOfOutput < outputTarget.length() && outputTarget.startsWith(text, ptrOfOutput))) {
					ptrOfOutput += text.length();
					deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement, ptrOfOutput, config.constraint));
				}
			} else if (cur instanceof Hole) {
				// A hole consumes at least the next output character, either as that literal
				// character or as any capture whose text starts there. An empty capture fills the
				// hole without advancing.
				if (ptrOfOutput < outputTarget.length()) {
					int holeId = ((Hole) cur).getIndex();
					char c = outputTarget.charAt(ptrOfOutput);
					BoolExpr variable = mkBoolConstForReplacementC(holeId, c, ctx);
					variableList.add(variable);
					deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement, ptrOfOutput + 1,
							ctx.mkAnd(variable, config.constraint)));

					for (Integer index : environment.keySet()) {
						String text = environment.get(index);
						if ((ptrOfOutput >= outputTarget.length() && text.isEmpty())
								|| (ptrOfOutput < outputTarget.length() && outputTarget.startsWith(text, ptrOfOutput))) {
							BoolExpr variable1 = mkBoolConstForReplacementString(holeId,
									identifierForCaptureInTemplate + index, ctx);
							variableList.add(variable1);
							deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement,
									ptrOfOutput + text.length(), ctx.mkAnd(variable1, config.constraint)));
						}
					}

					for (Integer index : environmentForAllCaps.keySet()) {
						String text = environmentForAllCaps.get(index);
						if ((ptrOfOutput >= outputTarget.length() && text.isEmpty())
								|| (ptrOfOutput < outputTarget.length() && outputTarget.startsWith(text, ptrOfOutput))) {
							BoolExpr variable1 = mkBoolConstForReplacementString(holeId,
									identifierForCaptureNotInTemplate + "c" + index, ctx);
							variableList.add(variable1);
							deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement,
									ptrOfOutput + text.length(), ctx.mkAnd(variable1, config.constraint)));
						}
					}

				}
			}
		}

		return constraint;
	}

	/**
	 * Demo using the class of the same name in the constraintgenerators package: it solves a
	 * three-hole regex with a capture and a two-hole replacement against two examples. It then
	 * completes both templates and checks the model's constants against an expected map.
	 */
	public static void main(String[] args) {
		SynthesizerCommonTools.initialRegex = new Empty();
		SynthesizerCommonTools.initialReplacement = new Empty();
		int functionType = 1;
		Node treg = new Sequence(0, new Sequence(0, new CapturingGroup(0, new Hole()), new Hole()), new Hole());
		treg.initNode_id();
		Node trep = new Sequence(0, new Hole(), new Hole());
		List<Example> examples = new ArrayList<Example>();
		examples.add(Example.parseExample("[xaa]-><ax>", "->"));
		examples.add(Example.parseExample("[yba]-><by>", "->"));
		System.out.println("[*] regex   = " + treg);
		System.out.println("[*] replace = " + trep);
		System.out.println("[*] examples (" + examples.size() + ") :");
		for (Example example : examples)
			System.out.println("      " + example);

		Context ctx = new Context(new HashMap<String, String>());
		ConstraintGenerator cg = new synthesis.constraintgenerators.InsertedCapturesConstraintGenerator();
		Solver solver = cg.computeConstraints(functionType, new synthesis.SynthesisState(treg, trep, 0), examples, ctx);
		System.out.println("[*] solver: ");
		System.out.println(solver);
		boolean result = solver.check() == Status.SATISFIABLE;
		System.out.println("[=] result = " + (result ? "SAT" : "UNSAT"));
		assert (result == true);
		if (result == true) {
			// character set of printable ASCII characters (without space)
			SynthesizerCommonTools.Sigma = new HashSet<>();
			// Uses printable ASCII from 0x21 to 0x7E, space excluded, as the alphabet for
			// completing the templates.
			for (int i = 0x21; i <= 0x7E; i++) {
				char c = (char) i;
				SynthesizerCommonTools.Sigma.add("" + c);
			}
			Node answerRegex = SynthesizerCommonTools.completionForRegex(ctx, solver, treg);
			System.out.println("Answer (reg): " + answerRegex);
			Node answerReplacement = SynthesizerCommonTools.completionForReplacement(ctx, solver, trep);
			System.out.println("Answer (rep): " + answerReplacement.toStringForReplacement());

			System.out.println(solver.getModel());
			FuncDecl vs[] = solver.getModel().getConstDecls();
			Map<String, Boolean> answer = new HashMap<String, Boolean>();
			// Only this constant is expected. Any other model constant is reported as a test
			// error.
			answer.put("v(repl)_0^x", true);
			for (FuncDecl v : vs) {
				String name = v.getName().toString();
				assert (answer.containsKey(name));
				if (answer.containsKey(name)) {
					if (answer.get(name) != solver.getModel().getConstInterp(v).isTrue())
						System.err.println("[test failed...]");
					else
						System.out.println("[test OK]");
				} else {
					System.err.println("[test error...][" + v.getName() + "]");
				}
				System.out.println(v.getName() + " = " + solver.getModel().getConstInterp(v));
			}
		}
	}
}
