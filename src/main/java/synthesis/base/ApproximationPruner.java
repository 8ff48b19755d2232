/*
 * Decides whether a candidate regex template or replacement template can be dropped, by checking
 * approximations of it against the problem's examples; false means prune and true means keep. For
 * regexes, the entry methods optionally insert anchors and record timing, then the four-argument
 * pruneForRegex neutralises backreferences and runs a local RE2J check. When the template uses
 * real-world extensions, it then runs over- and under-approximation tests through a socket-based
 * executor. Over-approximation requires every marked input span to be matchable in place, and
 * under-approximation requires that no unmarked position can start a match. Replacements are kept
 * only if an over-approximated replacement can produce every marked output segment.
 */
package synthesis.base;

import com.google.re2j.Pattern;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.Node;

import synthesis.Example;
import synthesis.Problem;
import synthesis.RegexDependentStringFunction;

import util.IntPair;
import util.RegexExecutor;

/**
 * Every check returns false to prune the candidate and true to keep it, and callers rely on that
 * convention throughout.
 */
public class ApproximationPruner extends Pruner {
	/**
	 * Only gates diagnostic printing and never changes a pruning result.
	 */
	static private boolean debug = false;
	
	@Override
	public boolean pruneForRegex(Node templateForRegex, Problem problem, Socket socket) throws IOException {
        // Every later check sees the anchored template, not the one the caller passed in.
        if (Node.useHatDollarInsertion)
            templateForRegex = Synthesizer.insertHatAndDollarIfPossible(templateForRegex);

        long profile_st = 0;
        long profile_et = 0;
        if (Synthesizer.profile_on) {
            profile_st = System.currentTimeMillis();
        }
        // Passing anyStar rather than any means both the over- and under-approximation passes can
        // run.
        boolean resp = pruneForRegex(templateForRegex, problem, Node.anyStar, false, socket);
        if (Synthesizer.profile_on) {
            profile_et = System.currentTimeMillis();
            Synthesizer.profiler.addTimeOfPruningRegex(profile_et - profile_st);
        }
        return resp;
	}
	
	@Override
	public boolean preTestForRegex(Node templateForRegex, Problem problem, Socket socket) throws IOException {
        if (Node.useHatDollarInsertion)
            templateForRegex = Synthesizer.insertHatAndDollarIfPossible(templateForRegex);

        long profile_st = 0;
        long profile_et = 0;
        if (Synthesizer.profile_on) {
            profile_st = System.currentTimeMillis();
        }

        // Without lookarounds, a problem-level condition is checked first, and failing it prunes
        // before any regex is tested. Profiling time is still recorded on this early return.
        if (!templateForRegex.hasLookarounds()) {
            if (!problem.satisfySufficientAndNecessaryConditionForPureRegex()) {
                if (debug) System.out.println(" [PRUNED!!!] regex = " + templateForRegex);
                if (Synthesizer.profile_on) {
                    profile_et = System.currentTimeMillis();
                    Synthesizer.profiler.addTimeOfPruningRegex(profile_et - profile_st);
                }
                return false;
            }
        }
        // With Node.any, the under-approximation passes are skipped, so this pre-test only checks
        // over-approximations.
        boolean resp = pruneForRegex(templateForRegex, problem, Node.any, false, socket);
        if (Synthesizer.profile_on) {
            profile_et = System.currentTimeMillis();
            Synthesizer.profiler.addTimeOfPruningRegex(profile_et - profile_st);
        }
        return resp;
	}
	
	public boolean pruneForRegex(Node templateForRegex, Problem problem, int approximationType,
			boolean forReDoSFree, Socket socket) throws IOException {
		Set<Integer> idxes = templateForRegex.collectIndexOfBackreference();
		// maxIndex stays 0 when the template has no backreferences.
		int maxIndex = 0;
		for (Integer idx : idxes)
			maxIndex = Math.max(maxIndex, idx);
		// Reassigned, so every later step works on the returned node.
		templateForRegex = templateForRegex.replaceBadBackreferencesWithFailure(maxIndex);
		List<Example> examples = problem.getExamples();
		int functionType = problem.getRegexDependentStringFunctionType();
		long start = 0, end = 0;
		
		start = System.currentTimeMillis();
		// This stage runs only on RE2J in this process, so a candidate it prunes never reaches the
		// socket.
		if (!pruneByReDoSFreeApproximation(templateForRegex, problem, approximationType, socket)) {
			if (debug) {
				System.out.println("  pruned by ReDoS free ");
				end = System.currentTimeMillis();
				System.out.println("  ReDoS-free pruning time = " + (end - start) + "[ms]");
			}
			return false;
		}
		
		if (debug) {
			end = System.currentTimeMillis();
			System.out.println("  ReDoS-free pruning time = " + (end - start) + "[ms]");
			System.out.println(" -- ReDoS free check ... OK! --");
		}

        // Without real-world extensions the RE2J result is final, and the external engine behind
        // the socket is not consulted.
        if (! templateForRegex.hasRealWorldExtension()) {
            if (debug) System.out.println("   skip over- and under-approximation by Node.js's regex engine");
            return true;
        }

		try {		
			//over approximation
			start = System.currentTimeMillis();
			if (!satisfyOverApproximation(templateForRegex, examples, approximationType,
					forReDoSFree, socket)) {
				if (debug) {
					System.out.println("  pruned by over approximation ");
					end = System.currentTimeMillis();
					System.out.println("  over-approx pruning time = " + (end - start) + "[ms]");
				}
				return false; //prune
			}

			if (debug) {
				end = System.currentTimeMillis();
				System.out.println("  over-approx pruning time = " + (end - start) + "[ms]");
			}

		} catch (IOException e) {
            e.printStackTrace();
            System.err.println("  FAILED? something wrong in ApproximationPruner.java.");
			return false;
		}

		if (debug) {
			System.out.println(" -- over approximation .. OK! --");
		}
		
		//under approximation
		if (approximationType == Node.any) {
			return true;
		}
		
		try {			
			start = System.currentTimeMillis();
			if (!satisfyUnderApproximation(functionType, templateForRegex, examples, approximationType,
					forReDoSFree, socket)) {
				if (debug) {
					System.out.println("  pruned by under approximation");
					end = System.currentTimeMillis();
					System.out.println("  under-approx time = " + (end - start) + "[ms]");
				}
				return false; //prune
			}
			
			if (debug){
				end = System.currentTimeMillis();
				System.out.println("  under-approx time = " + (end - start) + "[ms]");
			}
		} catch(IOException e) {
			e.printStackTrace();
			return true; //not prune
		}
		
		if (debug) {
			System.out.println(" -- under approximation .. OK! --");
		}
		
		return true; //not prune
	}
	
	/**
	 * First backslash-escapes brackets and backslashes, then wraps each other metacharacter in a
	 * character class. For example, "a.b[c" becomes "a.b\[c" and then "a[.]b\[c". The order
	 * matters: the brackets added by the second step must not be escaped by the first.
	 */
	public static String myEscape(String text) {
		String tmp = text.replaceAll("(\\[|\\]|\\\\)", "\\\\$1");
		return tmp.replaceAll("([/]|[.]|[*]|[+]|[?]|[(]|[)]|[{]|[}]|[|]|[\\^]|[$])", "[$1]");
	}


	/**
	 * Turns a doubled backslash before b, as text, into a single one, so the output reads "\b"
	 * again.
	 */
	public static String myEscapeForRegex(String regex) {
		return regex.replaceAll("\\\\\\\\b", "\\\\b");
	}
	
	/**
	 * Rewrites the literal text "[^]" as "[\^]", then applies the same "\b" repair as
	 * myEscapeForRegex.
	 */
	public static String myEscapeForReDoSFree(String text) {
		String tmp = text.replaceAll("\\[\\^\\]", "\\[\\\\\\^\\]");
		return tmp.replaceAll("\\\\\\\\b", "\\\\b");
	}
	
	/**
	 * For each example, scans positions 0 through input.length() inclusive, so a span opening at
	 * the very end is also tested. Each opening position yields a pattern of escaped prefix,
	 * approximated template and escaped suffix. That pattern, anchored at both ends, must match
	 * the whole input. The first failing span returns false.
	 */
	public boolean satisfyOverApproximation(Node templateForRegex, List<Example> examples,
			int approximationType, boolean forReDoSFree, Socket socket) throws IOException {
		
		boolean ret;
		String regex, input;
		
		for (Example example: examples) {
			input = example.getInput();
			for (int i = 0; i<= input.length(); i++) {
				if (example.isInputOpenPosition(i)) {
					int endPos = example.getCorrespondingInputClosePosition(i);
					
					// Prefix and suffix are the input's literal text outside the span, so only the
					// template part of the pattern can vary.
					String prefix = myEscape(input.substring(0, i));
					String suffix = myEscape(input.substring(endPos));
					
					// over approximation
					regex = overApproximation(templateForRegex, prefix, suffix, approximationType,
							forReDoSFree);
					
					// The RE2J escape is applied before anchoring and before the "\b" repair.
					if (forReDoSFree)
						regex = myEscapeForReDoSFree(regex);
					//add '^' or '$'
					regex = "^" + myEscapeForRegex(regex) + "$";
					
					// Exact-text rewrites of nested star and empty alternations over "." into
					// shorter forms; only these spellings change. Order matters: the text replaced
					// in the last rewrite also occurs inside the text replaced in the one before
					// it, so the longer form must go first.
					regex = regex.replace("(?:(?:(?:(?:(?:.)*)|(?:)))*)", "(?:(?:.*)|(?:))");
					regex = regex.replace("(?:(?:(?:(?:(?:.)*)|(?:)))+)", "(?:(?:.*)|(?:))");
					regex = regex.replace("(?:(?:(?:(?:(?:.)*)|(?:)))*?)", "(?:(?:.*)|(?:))");
					regex = regex.replace("(?:(?:(?:(?:(?:.)*)|(?:)))+?)", "(?:(?:.*)|(?:))");
					regex = regex.replace("(?:(?:((?:(?:(?:.)*)|(?:))))*)", "(.*|){0,1}");
					regex = regex.replace("(?:(?:((?:(?:(?:.)*)|(?:))))+)", "(.*|){1,2}");
					regex = regex.replace("(?:(?:((?:(?:(?:.)*)|(?:))))*?)", "(.*|){0,1}?");
					regex = regex.replace("(?:(?:((?:(?:(?:.)*)|(?:))))+?)", "(.*|){1,2}?");
					regex = regex.replace("(?:(?:(((?:(?:.)*))))*)", "(.*)|(?:)");
					regex = regex.replace("(?:(?:((?:(?:.)*)))+)", "(.*){1,2}");
					regex = regex.replace("(?:(?:((?:(?:.)*)))+?)", "(.*){1,2}?");
					regex = regex.replace("((?:(?:(?:(?:.)*))*))", "(?:.*)");
					regex = regex.replace("(?:(?:(?:(?:.)*))*)", "(?:.*)");
					
					// The RE2J path decides locally, while the other path sends the pattern and
					// the input over the socket.
					if (forReDoSFree) {
						Pattern p = Pattern.compile(regex);
						ret = p.matcher(input).matches(); 
					} else {
						ret = RegexExecutor.socketBasedTest(regex, input, socket);
					}
					
					if (!ret){
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
		/**
		 * When forReDoSFree is set, the node is used as given in RE2J syntax and approximationType
		 * is not read. Otherwise the template is approximated with any or anyStar, then
		 * simplified. Any other type returns null after printing an error.
		 */
		private String overApproximation(Node templateForRegex, String prefix,
				String suffix, int approximationType, boolean forReDoSFree) {
			String regexPrefix;
			if (forReDoSFree) {
				regexPrefix = templateForRegex.toStringForRE2j();
			} else {
				Node tmp;
				if (approximationType == Node.any) {
					tmp = templateForRegex.overApproximateWithAny();
				} else if (approximationType == Node.anyStar) {
					tmp = templateForRegex.overApproximateWithAnyStar();
				} else {
					System.err.println("[ERROR] unknown type in ApproximationPruner.java");
					return null;
				}
				regexPrefix = tmp.removeRedundant().toString();
			}
			return prefix + regexPrefix + suffix;
		}
		
		
		/**
		 * The approximated template is built once and reused for every position. For each example,
		 * every position outside marked spans is tested: the escaped text before it followed by
		 * the template must match the whole input. Any such match means the template would also
		 * match where no match is wanted, so the method returns false.
		 */
		public boolean satisfyUnderApproximation(int functionType, Node templateForRegex, List<Example> examples,
				int approximationType, boolean forReDoSFree, Socket socket) throws IOException {	
			boolean ret;
			String input;
			
			String regexPrefix = underApproximation(templateForRegex, approximationType, forReDoSFree);
			//global match or global replace
			for (Example example: examples){
				input = example.getInput();
				for (int i = 0; i<= input.length(); i++) {
					if (example.isInputOpenPosition(i)) {
						int endPos = example.getCorrespondingInputClosePosition(i);
						// Sets i to endPos minus one so that the loop's increment resumes at
						// endPos, skipping positions inside the span. An empty span, where i
						// equals endPos, needs no jump.
						if (i != endPos) { //[] is empty inline
							i = endPos - 1;
						}
						
						// For replace problems, the inner loop stops at the first marked span, so
						// only positions before it are tested in that example.
						if (functionType == RegexDependentStringFunction.replaceFunction) {
							break;
						}
					} else {
						//test for global match
						String regex = "^" + myEscape(input.substring(0, i)) + myEscapeForRegex(regexPrefix) + "$";
						if (forReDoSFree) {
							regex = myEscapeForReDoSFree(regex);
							Pattern p = Pattern.compile(regex);
							ret = p.matcher(input).matches();
						} else {
							ret = RegexExecutor.socketBasedTest(regex, input, "", socket);
						}
						
						if (ret) // not underApprox
							return false;
					}
				}
			}
			
			return true;
		}
		
		/**
		 * Both results end with a suffix that lets the match run to the end of the input. The RE2J
		 * form appends ".*", and the other form appends a lookahead capture named possessive
		 * followed by a reference to it.
		 */
		private String underApproximation(Node templateForRegex,
				int approximationType, boolean forReDoSFree) {
			String regexPrefix;
			if (forReDoSFree) {
				regexPrefix = templateForRegex.toStringForRE2j();
			} else {
				Node tmp;
				if (approximationType == Node.any) {
					tmp = templateForRegex.underApproximateWithAny();
				} else if (approximationType == Node.anyStar) {
					tmp = templateForRegex.underApproximateWithAnyStar();
				} else {
					System.err.println("[ERROR] unknown type in ApproximationPruner.java");
					return null;
				}
				regexPrefix = tmp.removeRedundant().toString();
			}
			if (forReDoSFree) {
				return regexPrefix + ".*";
			} else {
				return regexPrefix + "(?=(?<possessive>.*))\\\\k<possessive>";
			}
		}
		
		/**
		 * Both checks run on a lightweight node built from the template and use RE2J only. As in
		 * pruneForRegex, an I/O failure in the over pass prunes, but one in the under pass keeps
		 * the candidate.
		 */
		public boolean pruneByReDoSFreeApproximation(Node templateForRegex, Problem problem, int approximationType, Socket socket) {
			List<Example> examples = problem.getExamples();
			int functionType = problem.getRegexDependentStringFunctionType();
			//over approximation
			
			try {
				if (!satisfyOverApproximationWithReDoSFree(templateForRegex, examples, approximationType, socket)) {
					if (debug)
						System.out.println("     pruned by over");
					return false; //prune
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false; //prune
			}
		
			if (approximationType == Node.any) {
				return true;
			}
			
			//under approximation
			try {
				if (satisfyUnderApproximationWithReDoSFree(functionType,
						templateForRegex, examples, approximationType, socket))
				{
					return true;
				} else {
					if (debug)
						System.out.println("     pruned by under");
					return false; //prune
				}
			} catch (IOException e) {
				e.printStackTrace();
				return true; //not prune
			}
		}
		
		public boolean satisfyOverApproximationWithReDoSFree(Node templateRegex,
				List<Example> examples, int approximationType,
				Socket socket) throws IOException {
			// The true flag selects the over-approximating form of the lightweight node.
			Node regex1 = toRegexForLightWeightApproximation(templateRegex,
					true, approximationType);
			
			if (debug) {
				System.out.println("regex+ = " + regex1.toStringForRE2j());
			}
			// Passes -1 as the type; this is harmless because the forReDoSFree path in
			// overApproximation never reads it.
			return satisfyOverApproximation(regex1, examples, -1, true, socket);
		}
		
		public boolean satisfyUnderApproximationWithReDoSFree(int functionType,
				Node templateRegex, List<Example> examples,
				int approximationType, Socket socket) throws IOException {
			// The false flag selects the under-approximating form.
			Node regex = toRegexForLightWeightApproximation(templateRegex,
					false, approximationType);
			
			return satisfyUnderApproximation(functionType, regex,
					examples, approximationType, true, socket);
		}


        @Override
        boolean pruneForReplacement(Node templateForReplacement, Problem problem, Socket socket) throws IOException {
            // start profiling for pruning replacement
            long profile_st = 0;
            long profile_et = 0;
            if (Synthesizer.profile_on) {
                profile_st = System.currentTimeMillis();
            }
            // Uses approximation type 0. The elapsed time is added to the same profiler total as
            // regex pruning.
            boolean resp = satisfyReplacement(templateForReplacement, problem.getExamples(), 0, socket);

            // end profiling for pruning replacement
            if (Synthesizer.profile_on) {
                profile_et = System.currentTimeMillis();
                Synthesizer.profiler.addTimeOfPruningRegex(profile_et - profile_st);
            }
            return resp;
        }

        /**
         * No cheap pre-test exists for replacements, so every candidate passes here.
         */
        @Override
        boolean preTestForReplacement(Node templateForRegex, Problem problem, Socket socket) throws IOException {
            return true;
        }

        /**
         * Pairs the i-th output position with the i-th input position of the same example, so the
         * input list must be at least as long as the output list. For example, with input "ab-cd"
         * and input span (2,3), the body is "-", the prefix "ab" and the suffix "cd". The output
         * segment at the paired position must then fully match the over-approximated replacement.
         */
        public boolean satisfyReplacement(Node templateForReplacement, List<Example> examples,
                                          int approximationType, Socket socket) throws IOException {
            if (debug) {
                System.out.println("  [+] template = " + templateForReplacement);
            }
            for (Example example : examples) {
                String inputString = example.getInput();
                String outputString = example.getOutput();
                List<IntPair> outputPositions = example.getOutputPositions();
                for (int i = 0; i < outputPositions.size(); i++) {
                    IntPair position = outputPositions.get(i);
                    IntPair input_pos = example.getInputPositions().get(i);
                    String prefix = myEscape(inputString.substring(0, input_pos.fst));
                    String suffix = myEscape(inputString.substring(input_pos.snd));
                    String body = myEscape(inputString.substring(input_pos.fst, input_pos.snd));
                    if (debug) {
                        System.out.println("  <- : " + prefix);
                        System.out.println("  == : " + body);
                        System.out.println("  -> : " + suffix);
                    }
                    String output = outputString.substring(position.fst, position.snd);
                    if (debug)
                        System.out.println("  [*] debug output = '" + output + "'");

                    // "$&", "$`" and "$'" stand for the matched body, the prefix and the suffix
                    Map<Character, String> specialKeywords = new HashMap<>();
                    // Values are escaped input text, so each special keyword expands to a literal
                    // in the generated pattern.
                    specialKeywords.put('&', body);
                    specialKeywords.put('`', prefix);
                    specialKeywords.put('\'', suffix);

                    // A fresh empty map is passed for every segment, so nothing carries over
                    // between segments or examples.
                    Node replacement = templateForReplacement.overApproximationForReplacement(approximationType, new HashMap<>(), specialKeywords);

                    if (debug) {
                        System.out.println("  [*] debug in ApproximationPruner.java : replace = " + replacement.toString());
                    }
                    // Anchoring means the approximation must cover the whole output segment, not
                    // just part of it.
                    String replacementRegex = "^" + replacement.toString() + "$";
                    if (debug) {
                        System.out.println("  [*] debug in ApproximationPruner.java : replace regex = " + replacementRegex);
                    }
                    if (!RegexExecutor.socketBasedTest(replacementRegex, output, socket)) {
                        // no upper bound is found...
                        if (debug)
                            System.out.println("  pruned by overApproximation of replacement");
                        // A single segment that cannot be produced prunes the whole replacement
                        // template.
                        return false;
                    }
                }
            }
            return true;
        }
	}
