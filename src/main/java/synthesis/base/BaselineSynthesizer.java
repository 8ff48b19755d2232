/*
 * Repairs a regex and its replacement string by a best-first search over templates with holes,
 * keeping candidate states in a priority queue ordered by BaselineState. Each step polls a state,
 * may enqueue anchor and capture-group variants, flattens both templates and skips any state whose
 * key is already cached. A state that passes pruning and pre-tests has its templates encoded as Z3
 * constraints, and a satisfiable result is completed, generalized, validated and returned.
 * Otherwise child states are enqueued with their edit costs added to the regex or replacement
 * distance. `initialize` must run before the loop because it opens the two executor sockets,
 * resets the cache and fills the alphabet.
 */
package synthesis.base;

import com.microsoft.z3.Context;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import regex.ast.ArraySequence;
import regex.ast.AssertionDollar;
import regex.ast.AssertionHat;
import regex.ast.Node;
import regex.ast.Sequence;

import synthesis.NoSolutionException;
import synthesis.Problem;
import synthesis.RegexDependentStringFunction;
import synthesis.SynthesizerCommonTools;
import synthesis.constraintgenerators.ConstraintGenerator;

import util.Profiler;
import util.RegexExecutor;
import util.ReplaceExecutor;
import util.TupleDouble;

public class BaselineSynthesizer {
	public static boolean debug = false;
	/**
	 * `!true` is false, so this is true only when `debug` is true at class load; assigning `debug`
	 * later does not change it.
	 */
	public static boolean printStepInfo = !true || debug;
	public static boolean printExpand = false;

	public static boolean profile_on = false;
	
	/**
	 * Holds the `toStringForHash` keys of states already processed, so that a state is solved and
	 * expanded at most once per repair; `initialize` replaces it with an empty set.
	 */
	public static Set<String> cache;
	
	/**
	 * Both sockets are opened in `initialize` and are passed to the pruner, the generalizer and
	 * the validator; they are closed only on the success path of `repair`.
	 */
	public static Socket socketForTest;
	public static Socket socketForReplace;
	
	// for profiler
	public static Profiler profiler;
	
	// change termination condition
	public static int stepLimit = -1;
	
	/**
	 * Values accepted for `modeOfGeneralization` in `repair`, which selects the generalizer
	 * applied to a found answer.
	 */
	public static int generalizationDoNothing = 0;
	public static int generalizationOfREMEDY = 1;
	public static int generalizationOfRFixer = 2;

	/**
	 * Returns the completed regex and replacement, both converted to named-capture form, or null
	 * when the queue runs out. Throws before any socket is opened if the problem is invalid, and
	 * throws IOException if the executors cannot be reached.
	 */
	public TupleDouble<Node> repair(Problem problem, 
										   Pruner pruner,
										   ConstraintGenerator constraintGenerator,
										   int modeOfGeneralization) throws NoSolutionException, IOException {
		if (!problem.isValidProblem()) { throw new NoSolutionException("This instance is invalid..."); }

		int step = 0;
		// This local value drives all candidate generation and may be narrowed to regex-only
		// below, together with the problem's own target.
		int repairTarget = problem.getRepairTarget();

		long repairStart = System.currentTimeMillis();

		List<Node> components = SynthesizerCommonTools.getComponents();
		// One Z3 context serves every solver built during this call; it is closed on both the
		// success and the exhausted-queue returns.
		Context ctx = new Context(new HashMap());
		Composer.clearRegexEncodingCache(); // encodings cached by an earlier repair belong to its context
		// Opens the sockets and resets the shared cache and alphabet; this must precede the loop
		// and the recording of the initial regex and replacement used in the statistics.
		initialize(problem);

		// When the replacement already fits the examples, both the local target and the problem's
		// target become regex-only. Candidate generation and the constraint encoding then agree on
		// what may change.
		if(problem.doNotNeedToRepairReplacement()) {
			System.out.println(" [info] replacement is correct. do not need to repair the replacement.");
			problem.setRepairTarget(Problem.repairRegexOnly);
			repairTarget = Problem.repairRegexOnly;
		}

		PriorityQueue<BaselineState> Q = new PriorityQueue<>();
		// The search starts from the unmodified regex and replacement, with both distances at
		// zero.
		Q.add(new BaselineState(new Regex(problem.getRegex()), 
 								new Replacement(problem.getReplacement()), 
								0, 0));

		// initialization of node
		System.out.println("[***] problem");
		System.out.println(problem);
		System.out.println("===");
		System.out.println(" solvable by pure regex? -> " + problem.satisfySufficientAndNecessaryConditionForPureRegex());
		// These flags are static on Node, so they apply to every template from here on.
		// `insertAnchorNaively` and `insertHatAndDollarIfPossible` read them.
		Node.prependHatAssertion = problem.canInsertHatAssertion();
		Node.appendDollarAssertion = problem.canInsertDollarAssertion();
		System.out.println(" can insert ^ ? -> " + Node.prependHatAssertion);
		System.out.println(" can insert $ ? -> " + Node.appendDollarAssertion);
		// end of initialization

		// profiler
		// end of profiler

		while (!Q.isEmpty()) {
			step++;

			// A limit of -1 disables the check. With a limit of 3, steps 1 and 2 run and step 3
			// ends the whole JVM through System.exit, without returning or closing the sockets.
			if(stepLimit != -1 && step >= stepLimit) {
				System.out.println("The number of steps reached the limit. (limit: " + stepLimit + ")");

				System.exit(0);
			}

			BaselineState state = Q.poll();

			// Variants are enqueued before the cache check, so even an already-seen state re-adds
			// them; those duplicates are later dropped by the cache.
			if(Node.useCaptureInsertion == false) {
				insertCapturingGroupsNaively(state, repairTarget, Q);
			}
			if(Node.useHatDollarInsertion == false) {
				insertAnchorNaively(state, Q);
			}
			// Flattening happens before the cache key is built, so the key and all later checks
			// use the flattened templates.
			state.treg.set(state.treg.get().flatArray());
			state.trep.set(state.trep.get().flatArray());

			if (printStepInfo || debug) {
				System.out.println("[*] Step " + step + ":");
				System.out.println(" + regex-dependent s func   = " + 
						(problem.getRegexDependentStringFunctionType() == RegexDependentStringFunction.replaceFunction ? 
						 "replace" : 
						 "replaceAll"));
				System.out.println(" + template for regex       = " + state.treg.get());
				System.out.println(" + template for replacement = " + state.trep.get().toStringForReplacementValidation());
				System.out.println(" + repair type              = " + problem.repairTargetToString());
				System.out.println(" + distance (regex)         = " + state.dreg);
				System.out.println(" + distance (replacement)   = " + state.drep);
				System.out.println(" + distance                 = " + state.computeDistance());
				System.out.println(" + skip constraint generation = " + state.skipConstraintGeneration);

			}

			// choose iff this state is unexplored...
			String stateKey = state.toStringForHash();

			if (cache.contains(stateKey)) { 
				continue;
			}

			cache.add(stateKey);
			// Both pruners must accept the state before it can be solved or expanded. A rejected
			// state still reaches the hole add/reduce step after this block.
			if (pruner.pruneForRegex(state.treg.get(), problem, socketForTest) && 
				pruner.pruneForReplacement(state.trep.get(), problem, socketForTest)) {
				// A state flagged to skip constraint generation is never solved, but it is still
				// expanded below.
				if (!state.skipConstraintGeneration && 
					pruner.preTestForRegex(state.treg.get(), problem, socketForTest) &&
					pruner.preTestForReplacement(state.trep.get(), problem, socketForTest)) {
					// The encoding uses the problem's repair target, which matches the local one
					// after the possible downgrade above.
					synthesis.SynthesisState checkState = new synthesis.SynthesisState(state.treg.get(), state.trep.get(), problem.getRepairTarget());

					long s = System.currentTimeMillis();
					Solver solver = constraintGenerator.computeConstraints(problem.getRegexDependentStringFunctionType(),checkState, problem.getExamples(), ctx);
					long e = System.currentTimeMillis();
					
					if(debug) {
						System.out.println("  encode time = " + (e - s) + "ms");
					}
					s = System.currentTimeMillis();
					// Only SATISFIABLE ends the search; UNSATISFIABLE and UNKNOWN both fall
					// through to expansion.
					boolean resp = solver.check() == Status.SATISFIABLE;
					e = System.currentTimeMillis();

					if (resp) {
						// save templates
						Node tmpRegexTemplate = state.treg.get().deepCopy();
						Node tmpReplacementTemplate = state.trep.get().deepCopy();

						// With anchor insertion enabled, the anchored copy is stored in `regex_2`
						// and completed in place of the plain template.
						if(Node.useHatDollarInsertion) {
							state.treg.regex_2 = Synthesizer.insertHatAndDollarIfPossible(state.treg.get());
							state.treg.regex_2.initNode_id();
						}
						
						Node answerForRegex = SynthesizerCommonTools.completionForRegex(ctx, solver, Node.useHatDollarInsertion ? state.treg.regex_2 : state.treg.get());

						Node answerForReplacement = SynthesizerCommonTools.completionForReplacement(ctx, solver, checkState.getTemplateForReplacement());

						if(profile_on) profiler.dump(); // profiling time

						TupleDouble<Node> answer = new TupleDouble<>(answerForRegex, answerForReplacement);
						// The returned pair is this converted form, and the REMEDY generalizer
						// receives it as well.
						answer.fst = answer.fst.toNamedCaptureAndNamedBackreference();
						answer.snd = answer.snd.toNamedCaptureAndNamedBackreference();

						Node generalizedAnswer = null;
						
						// RFixer mode works from the saved regex template and a copy of the
						// answer; REMEDY mode re-checks the answer against the examples through
						// the replace socket.
						if(modeOfGeneralization != generalizationDoNothing) {
							if(modeOfGeneralization == generalizationOfRFixer) {
								generalizedAnswer = 
									SynthesizerCommonTools.computeRFixerBasedGeneralization(solver,
											tmpRegexTemplate,
											ctx,
											answer.fst.deepCopy());
							}
							else if(modeOfGeneralization == generalizationOfREMEDY) {
								// REMEDY BASED
								generalizedAnswer = SynthesizerCommonTools.generalizeHoleCharSet(
																									 problem.getRegexDependentStringFunctionType(),
																								  	 answer.fst, 
																									 answer.snd, 
																								  	 problem.getExamples(),
																									 socketForReplace);
							}
							else {
								// This fires only with assertions enabled; otherwise an unknown
								// mode leaves `generalizedAnswer` null.
								assert(false);  // unknown mode for generalization
							}
						}

						long repairEnd = System.currentTimeMillis();
						// Measured from the start of `repair`, so it includes socket setup,
						// search, completion and generalization, but not validation.
						long repairTime = repairEnd-repairStart;

						// ========== Output answers  ==========
						System.out.println("Original                : " + SynthesizerCommonTools.initialRegex);
						System.out.println("Answer (regex(R))       : " + answer.fst);
						System.out.println("Answer (replacement(P)) : " + answer.snd.toStringForReplacement());
						System.out.println("Repair Time             : " + repairTime + "ms");
						System.out.println("Initial Size            : " + SynthesizerCommonTools.initialRegex.treeSize());
						System.out.println("Final   Size (R)        : " + answer.fst.treeSize());
						System.out.println("Final   Size (P)        : " + answer.snd.treeSize());

						// The remain size is counted on the template before completion. Change
						// size is original minus remain: for an original of 10 and a remain of 7,
						// the change is 3 and the ratio is 30%. The division is in double, so a
						// zero original size prints NaN or Infinity instead of throwing.
						int remainedRegex       = tmpRegexTemplate.treeRemainSize();
						int remainedReplacent   = tmpReplacementTemplate.treeRemainSize();
						double originalRegexSize       = SynthesizerCommonTools.initialRegex.treeSize();
						double originalReplacementSize = SynthesizerCommonTools.initialReplacement.treeSize();

						System.out.println("Original Size (R)  : " + originalRegexSize); 
						System.out.println("Original Size (P)  : " + originalReplacementSize); 
						System.out.println("Remain Size (R)  : " + remainedRegex); 
						System.out.println("Remain Size (P)  : " + remainedReplacent); 
						System.out.println("Change Size (R)  : " + (originalRegexSize - remainedRegex)); 
						System.out.println("Change Size (P)  : " + (originalReplacementSize - remainedReplacent)); 
						System.out.println("Change Ratio (R) : " + ((originalRegexSize - remainedRegex) / originalRegexSize) * 100 + "%"); 
						System.out.println("Change Ratio (P) : " + ((originalReplacementSize - remainedReplacent)/ originalReplacementSize) * 100 + "%"); 
						// Change Part..
						System.out.println("Change Part : " + tmpRegexTemplate.toStringHighlightedModifiedPart());
						
                        // The `assert` below stops the run on a failed validation only when
                        // assertions are enabled.
                        boolean validation = SynthesizerCommonTools.validateAnswer(problem.getRegexDependentStringFunctionType(),
                                answer.fst, answer.snd, problem.getExamples(), socketForReplace);
						System.out.println("Validation  : " + (validation ? "\uD83D\uDE46" : "\uD83D\uDE45\u200D"));
						assert(validation);

						System.out.println("Gener. Answer(" + 
								(modeOfGeneralization == generalizationOfRFixer ? 
								 "RFixer" :  (modeOfGeneralization == generalizationOfREMEDY ? "REMEDY" : "DoNothing")) + 
								 "): " + generalizedAnswer);
						
                        // With no generalized answer, the plain answer is validated again.
                        validation = SynthesizerCommonTools.validateAnswer(problem.getRegexDependentStringFunctionType(),
                                generalizedAnswer != null ? generalizedAnswer : answer.fst, answer.snd, problem.getExamples(), socketForReplace);
						System.out.println("Validation(G): " + (validation ? "\uD83D\uDE46" : "\uD83D\uDE45\u200D" ));
						
						// On success, both sockets and the Z3 context are closed here; a later
						// call to `repair` reopens the sockets in `initialize`.
						socketForTest.close();
						socketForReplace.close();
						ctx.close();

						return answer;

					}
				}

				// Hole expansion runs only for states that passed pruning, whether the solver was
				// skipped or returned unsatisfiable.
				expandRegex(state, components, repairTarget, Q);
				expandReplacement(state, components, repairTarget, Q);
			}

			// add or reduce holes for regex and replacement
				addOrReduceHolesForRegex(state, repairTarget, Q);
				// Runs for every uncached state, including those rejected by the pruners.
				addOrReduceHolesForReplacement(state, repairTarget, Q);
		}

		// Reached only when every queued state has been cached or has produced no satisfiable
		// children.
		System.err.println("[FATAL ERROR] COULD NOT FIND A SOLUTION... (in BaselineSynthesizer.java)");
		ctx.close();
		return null;

	}

	/**
	 * Each candidate changes only the regex. Its cost is added to the regex distance, and the
	 * replacement is deep-copied so that children do not share the parent's tree.
	 */
	private static void addOrReduceHolesForRegex(BaselineState state, int repairTarget, PriorityQueue<BaselineState> Q) {
		Regex value = state.treg;

		List<Candidate<Regex>> candidates = value.addOrReduceHoles(repairTarget);

		if (printExpand) {
			System.out.println("  [?add(regex)] size = " + candidates.size());
			for (Candidate c : candidates) {
				System.out.println("  [?add(regex)] " + c.value + " : cost = " + (state.computeDistance() + c.getCost()));
			}
		}
		for (Candidate<Regex> c : candidates) {
			Q.add(new BaselineState(new Regex(c.getValue().get().deepCopy()), 
										new Replacement(state.trep.get().deepCopy()), 
										state.dreg + c.getCost(), 
										state.drep, c.getSkipConstraintGeneration()));
		}
	}

	private static void addOrReduceHolesForReplacement(BaselineState state, int repairTarget, PriorityQueue<BaselineState> Q) {
		Replacement value = state.trep;

		// The replacement candidate object is enqueued as it is, while the regex is deep-copied
		// for each child.
		List<Candidate<Replacement>> candidates = value.addOrReduceHoles(repairTarget);

		if (printExpand) {
			System.out.println("  [?add(replacement)] size = " + candidates.size());
			for (Candidate c : candidates) {
				System.out.println("  [?add(replacement)] " + c.value);
			}
		}
		for (Candidate<Replacement> c : candidates) {
			Q.add(new BaselineState(new Regex(state.treg.get().deepCopy()), 
										c.getValue(), 
										state.dreg, 
										state.drep + c.getCost(), 
										c.getSkipConstraintGeneration()));
		}
	}

	/**
	 * Fills the regex template's holes using the shared component list; each child inherits the
	 * replacement distance and carries its own skip flag.
	 */
	private static void expandRegex(BaselineState state, List<Node> components, int repairTarget, PriorityQueue<BaselineState> Q) {
		Regex value = state.treg;

		List<Candidate<Regex>> candidates = value.expandHoles(components, repairTarget);

		if (printExpand) {
			System.out.println("  [?expand(regex)] size = " + candidates.size());
			for (Candidate c : candidates) {
				System.out.println("  [?expand(regex)] " + c.value + " : cost = " + (state.computeDistance() + c.getCost()));
			}
		}
		for (Candidate<Regex> c : candidates) {
			Q.add(new BaselineState(new Regex(c.getValue().get().deepCopy()), 
										new Replacement(state.trep.get().deepCopy()), 
										state.dreg + c.getCost(), 
										state.drep, c.getSkipConstraintGeneration()));
		}
	}

	/**
	 * Same as `expandRegex`, but for the replacement: the candidate's cost goes to the replacement
	 * distance and the regex is copied unchanged.
	 */
	private static void expandReplacement(BaselineState state, List<Node> components, int repairTarget, PriorityQueue<BaselineState> Q) {
		Replacement value = state.trep;

		List<Candidate<Replacement>> candidates = value.expandHoles(components, repairTarget);

		if (printExpand) {
			System.out.println("  [?expand(replacement)] size = " + candidates.size());
			for (Candidate c : candidates) {
				System.out.println("  [?expand(replacement)] " + c.value + " : cost = " + (state.computeDistance() + c.getCost()));
			}
		}
		for (Candidate<Replacement> c : candidates) {
			Q.add(new BaselineState(new Regex(state.treg.get().deepCopy()), 
					c.getValue(), 
					state.dreg, 
					state.drep + c.getCost(), c.getSkipConstraintGeneration()));
		}
	}

	/**
	 * Used only when capture insertion is not part of normal expansion; each candidate's cost is
	 * added to the regex distance.
	 */
	private static void insertCapturingGroupsNaively(BaselineState state, int repairTarget, PriorityQueue<BaselineState> Q) {
		Regex value = state.treg;

        List<Candidate<Regex>> candidates = value.enumerateCaptureInsertionNaively(repairTarget);
        for (Candidate<Regex> c : candidates) {
        	Q.add(new BaselineState(new Regex(c.getValue().get().deepCopy()), 
        			new Replacement(state.trep.get().deepCopy()), 
        			state.dreg + c.getCost(), 
        			state.drep,
        			c.getSkipConstraintGeneration()));
        }
	}

	/**
	 * Adds children that differ only by a leading `^` or a trailing `$`, each at no extra cost and
	 * inheriting the parent's skip flag. Each child gets at most one new anchor.
	 */
	private static void insertAnchorNaively(BaselineState state, PriorityQueue<BaselineState> Q) {
		Node reg = state.treg.get();

		if(reg instanceof ArraySequence) {
			int n = ((ArraySequence)reg).getSizeOfNodes();
			// A nonempty sequence gets a `^` only if its first element is not already one, and a
			// `$` only if its last element is not already one.
			if(n >= 1) {
				if((!(((ArraySequence)reg).get(0) instanceof AssertionHat)) && 
						Node.prependHatAssertion) {
					Node newReg = reg.deepCopy();
					((ArraySequence)newReg).prepend(new AssertionHat(0, true));
					Q.add(new BaselineState(new Regex(newReg), new Replacement(state.trep.get().deepCopy()), 
							state.dreg, 
							state.drep,
							state.skipConstraintGeneration));
				}
				if((!(((ArraySequence)reg).get(n-1) instanceof AssertionDollar)) && 
						Node.appendDollarAssertion) {
					Node newReg = reg.deepCopy();
					((ArraySequence)newReg).add(new AssertionDollar(0, true));
					Q.add(new BaselineState(new Regex(newReg), new Replacement(state.trep.get().deepCopy()), 
							state.dreg, 
							state.drep,
							state.skipConstraintGeneration));
				}
			}
			else { // zero nodes
				// An empty sequence has no element to inspect, so each allowed anchor yields its
				// own child, such as a lone `^` or a lone `$`.
				if(Node.prependHatAssertion) {
					Node newReg = reg.deepCopy();
					((ArraySequence)newReg).prepend(new AssertionHat(0, true));
					Q.add(new BaselineState(new Regex(newReg), new Replacement(state.trep.get().deepCopy()), 
							state.dreg, 
							state.drep,
							state.skipConstraintGeneration));
						
				}
				if(Node.appendDollarAssertion) {
					Node newReg = reg.deepCopy();
					((ArraySequence)newReg).add(new AssertionDollar(0, true));
					Q.add(new BaselineState(new Regex(newReg), new Replacement(state.trep.get().deepCopy()), 
								state.dreg, 
								state.drep,
								state.skipConstraintGeneration));
				}
			}
		}
		else {
			// Any other root is wrapped in a new two-element sequence. The child holds the
			// parent's node object itself, not a copy.
			if((!(reg instanceof AssertionHat)) && Node.prependHatAssertion) {
				List<Node> body = new ArrayList<>();
				body.add(new AssertionHat(0, true));
				body.add(reg);
				Node arr = new ArraySequence(0, body);
				Q.add(new BaselineState(new Regex(arr), new Replacement(state.trep.get().deepCopy()), 
											state.dreg, 
											state.drep,
											state.skipConstraintGeneration));
			}
			if((!(reg instanceof AssertionDollar)) && Node.appendDollarAssertion) {
				List<Node> body = new ArrayList<>();
				body.add(reg);
				body.add(new AssertionDollar(0, true));
				Node arr = new ArraySequence(0, body);
				Q.add(new BaselineState(new Regex(arr), new Replacement(state.trep.get().deepCopy()), 
						state.dreg, 
						state.drep,
						state.skipConstraintGeneration));
			}
		}
	}

	private static void initialize(Problem problem) throws IOException {
		// Connects to the regex and replace executor services; a failed connection propagates as
		// IOException out of `repair`.
		socketForTest = new Socket(RegexExecutor.host, RegexExecutor.port);
		socketForReplace = new Socket(ReplaceExecutor.host, ReplaceExecutor.port);

		profiler = new Profiler();
		
		SynthesizerCommonTools.Sigma = new HashSet<>();
		cache = new HashSet<>();

		// The alphabet is the 94 printable ASCII characters from '!' (33) to '~' (126), each
		// stored as a one-character string; space is excluded.
		for (int i = 33; i <= 126; i++) {
			char c = (char)i;
			SynthesizerCommonTools.Sigma.add("" + c);
		}

        // These initial values are read back when reporting the original, initial and change
        // sizes.
        SynthesizerCommonTools.setInitialRegexAndReplacement(problem.getRegex(), problem.getReplacement());

		cache = new HashSet<>();
	}

	/**
	 * Returns a deep copy of `t` with `^` and `$` added where the Node flags allow them and `t`
	 * does not already have them. For an unanchored ArraySequence [a, b] with both flags on, the
	 * result is [^, [a, b], $], with the copy nested as one element rather than spliced in.
	 */
	public static Node insertHatAndDollarIfPossible(Node t) {
		List<Node> nodes = new ArrayList<>();

		if (Node.prependHatAssertion) {
			boolean alreadyHat = false;

			// The existing `^` is found as a Sequence's left child, an ArraySequence's first
			// element, or the node itself.
			if (t instanceof Sequence) { 
				if(((Sequence)t).getLeft() instanceof AssertionHat) {
					alreadyHat = true;
				}
			} 
			else if (t instanceof ArraySequence){
				if(((ArraySequence)t).get(0) instanceof AssertionHat) {
					alreadyHat = true;
				}
			}
			else {
				if (t instanceof AssertionHat) {
					alreadyHat = true;
				}
			}

			if (!alreadyHat) {
				nodes.add(new AssertionHat(0));
			}
		}

		nodes.add(t.deepCopy());
		
		if (Node.appendDollarAssertion) {
			boolean alreadyDollar = false;

			// For either kind of sequence, the last element decides; a null last element counts as
			// no `$`.
			if (t instanceof Sequence || t instanceof ArraySequence) {
				Node tmp = t.getLastElementOfSequence();
				if (tmp != null && tmp instanceof AssertionDollar) {
					alreadyDollar = true;
				}
			} else {
				if (t instanceof AssertionDollar) {
					alreadyDollar = true;
				}
			}
			if (!alreadyDollar) {
				nodes.add(new AssertionDollar(0));
			}
		}

		// When neither anchor was added, the deep copy is returned without a wrapper.
		if(nodes.size() == 1)
			return nodes.get(0);

		return new ArraySequence(0, nodes);
	}

}
