/*
 * Builds Z3 constraints that decide how the holes of a regex template and a replacement template
 * may be filled so that each example's input is rewritten into its expected output. The regex is
 * first simplified until it stops changing. Each example is then encoded position by position: a
 * marked match start needs a regex match that ends at the marked close position, plus a
 * replacement that yields the matching partial output, and every other position must not match.
 * Hole variables gathered along the way are grouped per hole and given an exactly-one constraint,
 * and any false example formula leaves the solver holding only false.
 */
package synthesis.constraintgenerators;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Solver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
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

/**
 * Constraint generator for regex templates that may contain backreferences. It combines the regex
 * encoding (EncodeSummary) with the replacement constraints from
 * ConstraintGeneratorForReplacement.
 */
public class ConstraintGeneratorForHandlingHoleWithBackreference extends ConstraintGenerator{
    /**
     * Prints per-example and per-position progress and encode times when true.
     */
    private static boolean debug = false;

    /**
     * Converts the multi-metric state to a plain SynthesisState and runs the same algorithm.
     */
    @Override
    public Solver computeConstraints(int functionType,MultipleMetricsBasedSynthesisState state,List<Example> examples,Context ctx){
        return computeConstraints(functionType,state.toSynthesisState(),examples,ctx);
    }

    @Override
    public Solver computeConstraints(int functionType,SynthesisState state,List<Example> examples,Context ctx){
        Node regex,replacement;
        regex = state.getTemplateForRegex();
        replacement = state.getTemplateForReplacement();


        // The highest capture group index in the regex, or 0 when it has no capturing groups.
        int maxCaptureNum = 0;
        Set<Integer> indexes = regex.collectIndexOfCapturingGroups();
        for(Integer i : indexes)
            maxCaptureNum = Math.max(i,maxCaptureNum);
        // The highest index is passed on so that backreferences can be checked against the groups
        // that exist.
        Node simple = regex.removeRedundant();
        simple = simple.replaceBadBackreferencesWithFailure(maxCaptureNum);
        // Use simple from here
        String pre = simple.toStringForHash();
        // Repeats removeRedundant until the hash string stops changing, because one pass can
        // expose further redundancy. The loop ends at the first pass that leaves the string
        // unchanged, and that fixed point becomes the regex used for encoding.
        while(true){
            simple = simple.removeRedundant();
            String nex = simple.toStringForHash();
            if(pre.equals(nex)){
                regex = simple;
                break;
            }else{
                pre = nex;
            }
        }
        if(debug)
            System.out.println(" ---? simplified regex = " + regex);

        Solver solver = ctx.mkSolver();
        // If any example fails this precondition, no fill can work, so the solver holds only false
        // and no encoding is done.
        for(Example example : examples){
            if(!example.satisfyRemainingStringsAreSameCondition()){
                solver.add(ctx.mkFalse());
                return solver;
            }
        }

        // variables for holes
        List<BoolExpr> variableList = new ArrayList<>();

        // variableList is shared across examples, so the exactly-one groups built below for a
        // later example also cover variables introduced by earlier ones.
        for(Example example : examples){
            if(debug)
                System.out.println("[+] example = " + example.getOriginalWord());

            long start = System.currentTimeMillis();
            BoolExpr tmp = computeConstraintsForExample(functionType,regex,replacement,example,variableList,solver,ctx);
            long end = System.currentTimeMillis();
            if(debug)
                System.out.println("  [TIME] encode time of an example = " + (end - start) + "[ms]");
            // reset drops the constraints already added for earlier examples, so the returned
            // solver contains nothing but false.
            if(tmp.isFalse()){
                solver.reset();
                solver.add(ctx.mkFalse());
                return solver;
            }

            /* ==== Add an exactly-one constraint to each variable group ==== */
            Set<String> usedVariable = new HashSet<>();
            Map<String,List<BoolExpr>> prefixVariableMap = new HashMap<>();
            // The same variable can be appended many times while the replacement is explored, so
            // names are deduplicated before grouping.
            for(BoolExpr variable : variableList){
                String name = variable.toString();
                // Strips the first and last characters of the printed constant, the quoting Z3
                // puts around a symbol whose name contains parentheses.
                name = name.substring(1,name.length() - 1);
                if(usedVariable.contains(name))
                    continue;
                usedVariable.add(name);
                // Everything before the first '^' is "v(repl)_<holeId>". For example,
                // "v(repl)_1^a" and "v(repl)_1^b" share the key "v(repl)_1", so every candidate
                // filling of one hole lands in one group.
                String prefix = name.substring(0,name.indexOf("^"));
                if(!prefixVariableMap.containsKey(prefix))
                    prefixVariableMap.put(prefix,new ArrayList<>());
                prefixVariableMap.get(prefix).add(variable);
            }
            for(String key : prefixVariableMap.keySet()){
                List<BoolExpr> variables = prefixVariableMap.get(key);
                // With all coefficients 1, mkPBEq requires exactly one variable of the group to be
                // true, so each hole gets exactly one filling.
                int[] coefs = new int[variables.size()];
                for(int i=0; i < coefs.length; i++)
                    coefs[i] = 1;
                BoolExpr[] variablesArray = variables.toArray(new BoolExpr[coefs.length]);
                tmp = ctx.mkAnd(tmp,ctx.mkPBEq(coefs,variablesArray,1));
            }
            solver.add(tmp.simplify());
        }
        return solver;
    }

    /**
     * Encodes one example. For each position i from 0 to n, where n is included so an empty match
     * at the end is seen, it either requires a match with a fitting replacement at a marked open
     * position or forbids any match. It then conjoins these formulas and returns false as soon as
     * one is false.
     */
    private BoolExpr computeConstraintsForExample(int functionType,
                                                  Node regex,Node replacement,Example example,
                                                  List<BoolExpr> variableList,Solver solver,Context ctx){
        BoolExpr constraints = null;

        String w = example.getInput();
        int n = w.length();
        // Index of the next expected partial output. It advances once per handled open position.
        int ptrOfTarget = 0;

        boolean foundFirst = false;
        long timeOfPositiveExamples = 0;
        long timeOfNegativeExamples = 0;

        for(int i = 0; i <= n; i++){
            long start = System.currentTimeMillis();
            BoolExpr constraint = null;
            if(debug)
                System.out.println("  [*] " + example.getInput() + " : i = " + i);
            long tmpST = System.currentTimeMillis();
            // Each success carries an end position, a path condition and the capture spans found
            // while matching from position i.
            EncodeSummary summary = regex.encode(example,i,ctx);
            long tmpET = System.currentTimeMillis();
            List<EncodeInformation> succeeds = summary.getSucceeds();

            if(debug){
                long end = System.currentTimeMillis();
                System.out.println("    [..] encode time of one position = " + (end - start) + "[ms]");
            }

            if(example.isInputOpenPosition(i)){
                timeOfPositiveExamples += tmpET - tmpST;
                foundFirst = true;
                int closePosition = example.getCorrespondingInputClosePosition(i);

                // A marked match with no possible regex match makes the whole example
                // unsatisfiable.
                if(succeeds.isEmpty())
                    return ctx.mkFalse();

                for (EncodeInformation info : succeeds) {
                    // Only matches that end exactly at the marked close position can yield the
                    // expected split of the input.
                    if(info.getP() != closePosition)
                        continue;
                    // Turns each capture span (fst, snd) into its substring of the input, keyed by
                    // group index.
                    Map<Integer, IntPair> environmentFromRegisters = info.getEnvironment();
                    Map<Integer, String> environment = new HashMap<>();
                    for(Integer key : environmentFromRegisters.keySet()){
                        IntPair body = environmentFromRegisters.get(key);
                        environment.put(key, example.getInput().substring(body.fst,body.snd));
                    }
                    IntPair regexMatchedPosition = new IntPair(i, info.getP());
                    // Orders the span so that the substrings below are valid. For example, i = 5
                    // and p = 2 give (2, 5).
                    if(i > info.getP())
                        regexMatchedPosition.swap();

                    // The three entries hold pseudo-captures for the whole match, the text before
                    // it and the text after it, keyed by the generator's special ids.
                    Map<Integer,CaptureInformation> environmentForAllCaptures = new HashMap<>();
                    environmentForAllCaptures.put(ConstraintGeneratorForReplacement.matchedStringId,
                            new CaptureInformation(CaptureInformation.typeOtherwise,
                                    example.getInput().substring(regexMatchedPosition.fst,regexMatchedPosition.snd)));
                    environmentForAllCaptures.put(ConstraintGeneratorForReplacement.precedeStringId,
                            new CaptureInformation(CaptureInformation.typeOtherwise,
                                    example.getInput().substring(0,regexMatchedPosition.fst)));
                    environmentForAllCaptures.put(ConstraintGeneratorForReplacement.followStringAfterId,
                            new CaptureInformation(CaptureInformation.typeOtherwise,
                                    example.getInput().substring(regexMatchedPosition.snd)));

                    BoolExpr constraintForReplacement =
                            ConstraintGeneratorForReplacement.computeConstraint(replacement,
                                    example.getIthPartialOutput(ptrOfTarget),environment,
                                    environmentForAllCaptures,variableList,ctx);
                    if(constraintForReplacement.isFalse())
                        continue;

                    // A candidate is this regex path condition together with a replacement that
                    // produces the expected output. Candidates are joined by disjunction.
                    BoolExpr constraintForRegAndRep = ctx.mkAnd(info.getPhi(),constraintForReplacement);
                    if(constraint == null)
                        constraint = constraintForRegAndRep;
                    else
                        constraint = ctx.mkOr(constraint,constraintForRegAndRep);
                }

                // No candidate survived, so the check after the branch returns false for this
                // example.
                if(constraint == null)
                    constraint = ctx.mkFalse();

                // Combined with the loop's i++, scanning resumes at the close position. For
                // example, i = 2 and closePosition = 5 give i = 4 and then 5. An empty match (i ==
                // closePosition) is not rewound, so the loop still moves forward.
                if(i != closePosition)
                    i = closePosition - 1;

                ptrOfTarget++;
            }else{
                timeOfNegativeExamples += tmpET - tmpST;
                // At an unmarked position every regex match must be excluded. With no possible
                // match there is nothing to forbid, so the result is true; otherwise it is the
                // negation of the disjunction of all path conditions.
                if(succeeds.isEmpty()) {
                    constraint = ctx.mkTrue();
                }else{
                    for (EncodeInformation info : succeeds){
                        assert info.getPhi() != null;
                        if(constraint == null)
                            constraint = info.getPhi();
                        else
                            constraint = ctx.mkOr(constraint,info.getPhi());
                    }
                    constraint = ctx.mkNot(constraint);
                }
            }

            if(debug){
            }

            assert constraint != null;
            if(constraint.isFalse())
                return constraint;

            if(constraints == null)
                constraints = constraint;
            else{
                constraints = ctx.mkAnd(constraints,constraint);
            }

            // For replaceFunction the loop stops right after the first open position, so later
            // positions are neither required nor forbidden.
            if(foundFirst && functionType == RegexDependentStringFunction.replaceFunction){
                if(debug)
                    System.out.println("?+? "+functionType);
                // only the first match is considered for this function type
                break;
            }
        }
        // Never null: the loop runs at least once for i = 0, and each pass assigns a constraint.
        return constraints;
    }

    /**
     * Worklist search over (replacement index, output index, accumulated constraint)
     * configurations. Each configuration that consumes the whole flattened replacement and the
     * whole output adds its constraint as a disjunct to the result. The result starts as false, so
     * it stays false when no way of producing the output exists.
     */
    private static BoolExpr computeConstraintsForReplacement(Node templateForReplacement,String input,
                                                             IntPair regexMatchedPosition,Map<Integer,String> environment,
                                                             Example example,int targetId,
                                                             List<BoolExpr> variableList,Context ctx){
        String outputTarget = example.getIthPartialOutput(targetId);
        // Hole indexes are assigned before flattening, because variable names are built from them.
        templateForReplacement.initHoleIndex();
        List<Node> seq = fromTemplateForReplacementToList(templateForReplacement);
        Deque<ConfigurationForReplacementConstraint> deq = new ArrayDeque<>();
        deq.add(new ConfigurationForReplacementConstraint(0,0,ctx.mkTrue()));
        BoolExpr constraint = ctx.mkFalse();
        while(!deq.isEmpty()){
            // New configurations are pushed to the front, so the search goes depth-first.
            ConfigurationForReplacementConstraint config = deq.pollFirst();
            int ptrOfReplacement = config.ptrOfReplacement;
            int ptrOfOutput = config.ptrOfOutput;
            // A configuration that has used every node but not the whole output is dropped by the
            // next check.
            if(ptrOfReplacement >= seq.size() && ptrOfOutput >= outputTarget.length()){
                constraint = ctx.mkOr(constraint,config.constraint);
                continue;
            }
            if(ptrOfReplacement >= seq.size())
                continue;
            if(seq.isEmpty()){
                if(ptrOfOutput >= outputTarget.length()){
                    constraint = ctx.mkOr(constraint,config.constraint);
                }
                continue;
            }
            // get the first node
            Node cur = seq.get(ptrOfReplacement);
            ptrOfReplacement++;

            // A literal character survives only if it equals the next output character.
            if(cur instanceof Char){
                if(ptrOfOutput < outputTarget.length() && outputTarget.charAt(ptrOfOutput) == ((Char) cur).getC()){
                    ptrOfOutput++;
                    deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement,ptrOfOutput,config.constraint));
                }
            }else if(cur instanceof Backreference) {
                // Special references ($&, $`, $') are taken from the match span. A numbered
                // reference needs its group in the environment; otherwise the configuration is
                // dropped.
                boolean isSpecialReference = ((Backreference) cur).isSpecialWordForReplacement();
                int index = ((Backreference) cur).getIndex();
                if(!isSpecialReference && index == -1 || (!isSpecialReference && !environment.containsKey(index)))
                    continue;
                String text = "";
                if (!isSpecialReference)
                    text = environment.get(index);
                else {
                    char type = ((Backreference) cur).getSpecialWordForReplacement();
                    if (type == '&') {
                        text = input.substring(regexMatchedPosition.fst, regexMatchedPosition.snd);
                    } else if (type == '`') {
                        text = input.substring(0, regexMatchedPosition.fst);
                    } else if (type == '\'') {
                        text = input.substring(regexMatchedPosition.snd);
                    } else {
                        System.err.println("[ERROR] Unknown reference... $" + type + " in ConstraintGenerator.java");
                    }
                }
                // The text fits if it is a prefix of the remaining output. At the end of the
                // output only empty text fits, because startsWith is checked only while output
                // remains.
                if (ptrOfOutput >= outputTarget.length() && text.isEmpty() ||
                        (ptrOfOutput < outputTarget.length() && outputTarget.startsWith(text, ptrOfOutput))) {
                    ptrOfOutput = ptrOfOutput + text.length();
                    deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement, ptrOfOutput, config.constraint));
                } else {
                    continue;
                }
            }else if(cur instanceof Hole){
                // A hole branches two ways: it can emit the next output character as a literal,
                // guarded by a variable naming that character, or it can stand for any capture
                // whose text is a prefix of the remaining output.
                int holeId = ((Hole) cur).getIndex();
                // if there is enough characters to read
                if(ptrOfOutput < outputTarget.length()){
                    // e.g. v(repl)_1^c
                    char c = outputTarget.charAt(ptrOfOutput);
                    BoolExpr variable = mkBoolConstForReplacementC(holeId,c,ctx);
                    variableList.add(variable);
                    deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement,ptrOfOutput + 1,
                            ctx.mkAnd(variable,config.constraint)));
                }
                // For example, with output "ab" at index 0, a capture "ab" moves the output index
                // to 2 and one "a" moves it to 1. Both branches are explored.
                for(Integer index : environment.keySet()){
                    String text = environment.get(index);
                    if (ptrOfOutput >= outputTarget.length() && text.isEmpty() ||
                            (ptrOfOutput < outputTarget.length() && outputTarget.startsWith(text, ptrOfOutput))) {
                        // hole filled with a reference to a capture
                        BoolExpr variable = mkBoolConstForReplacementString(holeId,
                                InsertedCapturesConstraintGenerator.identifierForCaptureInTemplate + index,ctx);
                        variableList.add(variable);
                        deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement,ptrOfOutput + text.length(),
                                ctx.mkAnd(variable,config.constraint)));
                    }
                }

            }
        }
        return constraint;

    }

    /**
     * Flattens nested Sequences from left to right into a list of Char, Backreference and Hole
     * nodes. For example, Sequence(Char a, Sequence(Hole, Empty)) becomes [a, Hole]: Empty adds
     * nothing, and other node kinds print an error and add nothing.
     */
    public static List<Node> fromTemplateForReplacementToList(Node templateForReplacement){
        List<Node> seq = new ArrayList<>();
        if(templateForReplacement instanceof Char){
            seq.add(templateForReplacement);
        }else if(templateForReplacement instanceof Backreference) {
            seq.add(templateForReplacement);
        }else if(templateForReplacement instanceof Sequence){
            seq = fromTemplateForReplacementToList((((Sequence) templateForReplacement).getLeft()));
            seq.addAll(fromTemplateForReplacementToList((((Sequence) templateForReplacement).getRight())));
        }else if(templateForReplacement instanceof Hole){
            seq.add(templateForReplacement);
        }else if(templateForReplacement instanceof Empty){
            // nothing
        }else{
            assert false;
            System.err.println("[ERROR] something wrong in fromTemplateForReplacementToList of ConstraintGenerator");
        }
        return seq;
    }

    /**
     * Recursive single-path form of the replacement search. Both pointers are shared mutable
     * objects advanced in place, and each hole consumes exactly one output character as a literal.
     * It returns true only when the replacement and the output are used up together.
     */
    private static BoolExpr computeConstraintsForReplacement(List<Node> seq,
                                                             IntPointer ptrOfReplacement,String input,
                                                             IntPair regexMatchedPositions,
                                                             Map<Integer,String> environment,
                                                             String outputTarget,IntPointer ptrOfOutput,
                                                             List<BoolExpr> variableList,Context ctx){
        // Both the replacement and the output are fully consumed
        if(ptrOfReplacement.getPointer() >= seq.size() && ptrOfOutput.getPointer() >= outputTarget.length())
            return ctx.mkTrue();

        // The replacement is consumed but the output is not
        if(ptrOfReplacement.getPointer() >= seq.size())
            return ctx.mkFalse();

        if(seq.isEmpty())
            if(ptrOfOutput.getPointer() >= outputTarget.length())
                return ctx.mkTrue();
            else
                return ctx.mkFalse();
        // get the first node
        Node cur = seq.get(ptrOfReplacement.getPointer());
        // The pointer is moved before recursing, so callers see it already advanced past the nodes
        // consumed along this path.
        ptrOfReplacement.increment();

        if(cur instanceof Char){
            if(ptrOfOutput.getPointer() < outputTarget.length() &&
                    outputTarget.charAt(ptrOfOutput.getPointer()) == ((Char) cur).getC()){
                ptrOfOutput.increment();
                return computeConstraintsForReplacement(seq,ptrOfReplacement,input,regexMatchedPositions,
                        environment,outputTarget,ptrOfOutput,variableList,ctx);
            }else{
                return ctx.mkFalse();
            }
        }else if(cur instanceof Backreference){
            boolean isSpecialReference = ((Backreference) cur).isSpecialWordForReplacement();
            int index = ((Backreference) cur).getIndex();
            // A numbered reference without a group index, or with a group missing from the
            // environment, cannot produce text.
            if(!isSpecialReference && index == -1)
                return ctx.mkFalse();
            if(!isSpecialReference && !environment.containsKey(index))
                return ctx.mkFalse();
            String text = "";
            if(!isSpecialReference) {
                text = environment.get(index);
            }else{
                char type =  ((Backreference) cur).getSpecialWordForReplacement();
                if(type == '&'){
                    text = input.substring(regexMatchedPositions.fst,regexMatchedPositions.snd);
                }else if(type == '`'){
                    text = input.substring(0,regexMatchedPositions.fst);
                }else if(type == '\''){
                    text = input.substring(regexMatchedPositions.snd);
                }else{
                    System.err.println("[ERROR] Unknown reference... $" + type + " in ConstraintGenerator.java");
                }
            }
            if(ptrOfOutput.getPointer() >= outputTarget.length() && text.isEmpty() ||
                    (ptrOfOutput.getPointer() < outputTarget.length() && outputTarget.startsWith(text,ptrOfOutput.getPointer()))){
                ptrOfOutput.incrementBy(text.length());
                return computeConstraintsForReplacement(seq,ptrOfReplacement,input,regexMatchedPositions,environment,
                        outputTarget,ptrOfOutput,variableList,ctx);
            }else{
                return ctx.mkFalse();
            }
        }else if(cur instanceof Hole){
            // if there is enough characters to read
            if(ptrOfOutput.getPointer() < outputTarget.length()){
                int holeId = ((Hole) cur).getIndex();
                char c = outputTarget.charAt(ptrOfOutput.getPointer());
                ptrOfOutput.increment();
                // e.g. v(repl)_1^c
                BoolExpr variable = mkBoolConstForReplacementC(holeId,c,ctx);
                // The variable is recorded after the recursive call returns, and the result is the
                // conjunction of this hole's choice with the rest of the path.
                BoolExpr constraint = computeConstraintsForReplacement(seq,ptrOfReplacement,input,regexMatchedPositions,
                        environment,outputTarget,ptrOfOutput,variableList,ctx);
                variableList.add(variable);
                return ctx.mkAnd(variable,constraint);
            }else{
                return ctx.mkFalse();
            }
        }else{
            assert false;
            System.err.println("[ERROR] something wrong in constructTheTemplate");
            return null;
        }
    }

    /**
     * The name is "v(repl)_<holeId>^<c>". computeConstraints groups variables on the text before
     * the first '^', so the hole id must not contain '^'.
     */
    public static BoolExpr mkBoolConstForReplacementC(int holeId,char c,Context ctx){
        return ctx.mkBoolConst("v(repl)_" + holeId + "^" + c);
    }

    /**
     * The same naming scheme as the character variant, with a reference identifier after '^', so
     * capture choices share the hole's group.
     */
    public static BoolExpr mkBoolConstForReplacementString(int holeId,String ref,Context ctx){
        return ctx.mkBoolConst("v(repl)_" + holeId + "^" + ref);
    }

    /**
     * Manual entry point that runs the encoding test.
     */
    public static void main(String[] args){
        testEncode();
    }

    /**
     * Builds a template of any-character star, then a negative lookahead over capture group 1
     * containing a hole, then 'x'. It encodes the example "ax->ax" (split at "->") from position 0
     * and prints the summary.
     */
    public static void testEncode(){
        Node template = new Sequence(0,new Star(0,new Any(0)),
                new Sequence(0,new NegativeLookahead(0,new CapturingGroup(0,new Hole(),1)),
                        new Char(0,'x')));
        // Assigns hole and capture indexes before encode is called on the template.
        template.initHoleIndex();
        template.initCaptureIndex();

        Example e = Example.parseExample("ax->ax","->");

        Context ctx = new Context(new HashMap<>());
        EncodeSummary summary = template.encode(e,0,ctx);
        System.out.println(summary);
    }

    /**
     * Sets both initial templates to Empty and does nothing else.
     */
    public static void testComputeConstraints(){
        SynthesizerCommonTools.initialRegex = new Empty();
        SynthesizerCommonTools.initialReplacement = new Empty();

    }

}
