/*
 * Builds a Z3 Boolean formula saying which choices for the holes of a replacement template
 * reproduce a target output string. The template is flattened into a list of Char, Backreference
 * and Hole nodes. A worklist of (template position, output position, constraint) states is then
 * walked, where each hole branches into a literal character, a capture from the current
 * environment, or a capture drawn from the other recorded captures. Every state that uses up the
 * template and the whole output adds its conjunction to a final disjunction. computeConstraint
 * then adds exclusion clauses for overlapping ranges taken from the same capture list.
 */
package synthesis.constraintgenerators;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.ArraySequence;
import regex.ast.Backreference;
import regex.ast.Char;
import regex.ast.Empty;
import regex.ast.Hole;
import regex.ast.Node;
import regex.ast.Sequence;

import util.IntPair;

public class ConstraintGeneratorForReplacement {

    /**
     * Keys into environmentForAllCaps for the text read by the special references $&, $` and $'.
     * They are negative, and they are skipped when deciding whether any other capture may be
     * inserted into a hole.
     */
    public static int matchedStringId = -5;
    public static int precedeStringId = -6;
    public static int followStringAfterId = -7;

    public static String identifierForBitvector = "₿";


    /**
     * Returns the disjunction from _computeConstraint, conjoined with one clause per conflicting
     * pair of range choices. The helper fills variablesForArrayOperators with
     * "holeId,captureKey,start,end" strings for every range choice it used. These are split back
     * into parallel lists here so each pair can be compared. The result is false when no
     * assignment of holes can produce outputTarget.
     */
    public static BoolExpr computeConstraint(Node templateForReplacement, String outputTarget, Map<Integer, String> environment, Map<Integer, CaptureInformation> environmentForAllCaps, List<BoolExpr> variableList, Context ctx) {

        Set<String> variablesForArrayOperators = new HashSet<>();
        BoolExpr phi = _computeConstraint(templateForReplacement, outputTarget, environment, environmentForAllCaps, variableList, ctx, variablesForArrayOperators);


        List<Integer> holeIds = new ArrayList<>();
        List<Integer> nodeIds = new ArrayList<>();
        List<Integer> sps = new ArrayList<>();
        List<Integer> eps = new ArrayList<>();

        for(String text : variablesForArrayOperators) {
            String[] lis = text.split(",");

            assert lis.length == 4;

            while(lis.length != 4) {
                System.out.println("FATAL ERROR !!!!! (in ConstraintGeneratorForReplacement.java)");
            }

            holeIds.add(Integer.parseInt(lis[0]));
            nodeIds.add(Integer.parseInt(lis[1]));
            sps.add(Integer.parseInt(lis[2]));
            eps.add(Integer.parseInt(lis[3]));
        }

        int n = holeIds.size();

        BoolExpr overlapConstraint = null;


        // Pairs are matched only by capture key, whatever their hole ids. So any two range choices
        // on the same key that IntPair reports as intersecting get a clause forbidding both from
        // being true.
        for(int i = 0 ; i < n ; i ++){
            IntPair seg1 = new IntPair(sps.get(i), eps.get(i));

            for(int j = i + 1 ; j < n ; j ++){
                if(nodeIds.get(i).equals(nodeIds.get(j))){
                    IntPair seg2 = new IntPair(sps.get(j), eps.get(j));

                    if(seg1.hasIntersection(seg2)){

                        // overlapping ranges of the same capture must not both be used
                        BoolExpr v1 = ConstraintGenerator.mkBoolConstForReplacementArrayOperator(holeIds.get(i), InsertedCapturesConstraintGenerator.identifierForCaptureNotInTemplate + "c" + nodeIds.get(i), sps.get(i), eps.get(i), ctx);
                        BoolExpr v2 = ConstraintGenerator.mkBoolConstForReplacementArrayOperator(holeIds.get(j), InsertedCapturesConstraintGenerator.identifierForCaptureNotInTemplate + "c" + nodeIds.get(j), sps.get(j), eps.get(j), ctx);

                        // The variables are built from the same arguments the helper used in its
                        // array-operator branch. This lets the clause refer to the choices that
                        // appear inside phi.
                        if(overlapConstraint == null){
                            overlapConstraint = ctx.mkNot(ctx.mkAnd(v1, v2));
                        }
                        else{
                            overlapConstraint = ctx.mkAnd(overlapConstraint, ctx.mkNot(ctx.mkAnd(v1, v2)));
                        }

                    }
                }
            }
        }

        // With no conflicting pair, phi is returned unchanged.
        if(overlapConstraint != null) {
            phi = ctx.mkAnd(phi, overlapConstraint);
        }

        return phi;
    }

    /**
     * Searches every way to consume outputTarget with the flattened template. Each hole option
     * ANDs its choice variable onto the path's constraint. The helper returns the OR of the
     * constraints of all complete paths, appends every created variable to variableList, and
     * records range choices in variablesForArrayOperators.
     */
    private static BoolExpr _computeConstraint(Node templateForReplacement, String outputTarget, Map<Integer, String> environment, Map<Integer, CaptureInformation> environmentForAllCaps, List<BoolExpr> variableList, Context ctx, Set<String> variablesForArrayOperators) {

        boolean allowToInsertCaptures = false;
        // Set only when some key other than the three special ids exists. Otherwise the third kind
        // of hole rewrite is skipped entirely.
        for(Integer i: environmentForAllCaps.keySet()){
            if(i != matchedStringId && i != precedeStringId && i != followStringAfterId){
                // if there is a candidate for inserting captures which we check whether it is in the target string
                allowToInsertCaptures = true;
                break;
            }
        }


        templateForReplacement.initHoleIndex();
        List<Node> seq = fromTemplateForReplacementToList(templateForReplacement);

        Deque<ConfigurationForReplacementConstraint> deq = new ArrayDeque<>();

        // The search starts at the beginning of both the template and the output with no choices
        // made. constraint starts as false, so if no state ever completes, the result is
        // unsatisfiable.
        deq.add(new ConfigurationForReplacementConstraint(0, 0, ctx.mkTrue()));

        BoolExpr constraint = ctx.mkFalse();

        while(!deq.isEmpty()){

            // States are taken from the front and new ones are pushed to the front, so the search
            // is depth first. Every step advances ptrOfReplacement by one node, so the search ends
            // even when a hole consumes no output.
            ConfigurationForReplacementConstraint config = deq.pollFirst();
            int ptrOfReplacement = config.ptrOfReplacement;
            int ptrOfOutput = config.ptrOfOutput;

            // A state is accepted only when the template is used up and the whole output has been
            // produced. A template exhausted with output still left is dropped by the next check.
            if(ptrOfReplacement >= seq.size() && ptrOfOutput >= outputTarget.length()){

                constraint = ctx.mkOr(constraint, config.constraint);
                continue;
            }

            if(ptrOfReplacement >= seq.size()){
                continue;
            }

            // now ptrOfReplacement < seq.size()
            if(seq.isEmpty()){
                if(ptrOfOutput >= outputTarget.length()){
                    constraint = ctx.mkOr(constraint, config.constraint);
                }
                continue;
            }

            Node cur = seq.get(ptrOfReplacement);

            ptrOfReplacement = ptrOfReplacement + 1;

            // A literal must equal the output character at the pointer; otherwise the path is
            // dropped.
            if(cur instanceof Char){
                if(ptrOfOutput < outputTarget.length() && outputTarget.charAt(ptrOfOutput) == ((Char) cur).getC()){
                    ptrOfOutput = ptrOfOutput + 1;
                    deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement, ptrOfOutput, config.constraint));
                }
                continue;
            }

            if(cur instanceof Backreference){
                boolean isSpecialReference = ((Backreference) cur).isSpecialWordForReplacement();
                int index = ((Backreference) cur).getIndex();

                // A plain reference with index -1 drops this path.
                if(!isSpecialReference && index == -1) continue;

                if(!isSpecialReference && !environment.containsKey(index)) {
                    // this condition means that the capture index is not used for synthesis specification,
                    // thus ignore this capture index
                    deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement, ptrOfOutput, config.constraint));
                    continue;
                }

                // Special references read the single string stored under matchedStringId,
                // precedeStringId or followStringAfterId. An unknown one is reported and treated
                // as the empty string.
                String text = "";
                if(!isSpecialReference) {
                    text = environment.get(index);
                }
                else{
                    char type = ((Backreference) cur).getSpecialWordForReplacement();

                    if(type == '&'){
                        text = environmentForAllCaps.get(matchedStringId).getIthCapturedString(0);
                    }
                    else if(type == '`'){
                        text = environmentForAllCaps.get(precedeStringId).getIthCapturedString(0);
                    }
                    else if(type == '\''){
                        text = environmentForAllCaps.get(followStringAfterId).getIthCapturedString(0);
                    }
                    else{
                        System.err.println("[ERROR] Unknown reference... $" + type + " in ConstraintGenerator.java");
                    }
                }


                // Text matches when it is empty at the end of the output, or when it appears at
                // the pointer. For example, output "abc" with pointer 1 and text "bc" moves the
                // pointer to 3.
                if((ptrOfOutput >= outputTarget.length() && text.isEmpty()) || (ptrOfOutput < outputTarget.length() && outputTarget.startsWith(text, ptrOfOutput))){
                    ptrOfOutput = ptrOfOutput + text.length();
                    deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement, ptrOfOutput, config.constraint));
                }
                else{
                    // This means this (partial) solution is not correct...
                    continue;
                }

                continue;
            }

            // If cur is a hole
            if(cur instanceof Hole){

                int holeId = ((Hole) cur).getIndex();

                // Rewrite it to a character in the ith position of output target
                if(ptrOfOutput < outputTarget.length()){
                    char c = outputTarget.charAt(ptrOfOutput);
                    BoolExpr variable = ConstraintGenerator.mkBoolConstForReplacementC(holeId, c, ctx);
                    variableList.add(variable);
                    deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement, ptrOfOutput + 1, ctx.mkAnd(variable, config.constraint)));
                }


                // Rewrite it to a captured string in the environment
                for(Integer index: environment.keySet()){
                    String text = environment.get(index);
                    if((ptrOfOutput >= outputTarget.length() && text.isEmpty()) || (ptrOfOutput < outputTarget.length() && outputTarget.startsWith(text, ptrOfOutput))){
                        BoolExpr variable = ConstraintGenerator.mkBoolConstForReplacementString(holeId, InsertedCapturesConstraintGenerator.identifierForCaptureInTemplate + index, ctx);
                        variableList.add(variable);
                        deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement, ptrOfOutput + text.length(), ctx.mkAnd(variable, config.constraint)));
                    }
                }

                // Rewrite it to a captured string which is not in the template:
                // - a sequence of strings: a contiguous range of them, concatenated
                // - a choice of strings: any one of them
                // - otherwise: a specific literal captured string
                if(allowToInsertCaptures) {

                    for(Integer index: environmentForAllCaps.keySet()){

                        CaptureInformation info = environmentForAllCaps.get(index);
                        if(info.getType() == CaptureInformation.typeSequence || info.getType() == CaptureInformation.typeChoice) {

                            List<String> capturedStrings = info.getCapturedStrings();
                            int n = capturedStrings.size();
                            // For each start i, the inner loop tries ranges i..j. In a sequence,
                            // addLength sums the earlier strings, so range i..j consumes their
                            // concatenation, and the first mismatch ends that start. In a choice,
                            // addLength stays 0, every j is tried at the same pointer, and the jth
                            // string is consumed. Example: sequence ["a","b","c"], output "xab",
                            // pointer 1. Ranges 0..0 and 0..1 push pointers 2 and 3, while 0..2
                            // fails and breaks. Starts 1 and 2 fail at once.
                            for(int i = 0; i < n; i ++) {
                                int addLength = 0;
                                for(int j = i; j < n; j ++) {
                                    String text = capturedStrings.get(j);

                                    // A null string matches and consumes nothing, as long as the
                                    // pointer plus addLength is still within the output.
                                    if(text == null && ptrOfOutput + addLength <= outputTarget.length() || ptrOfOutput + addLength <= outputTarget.length() && outputTarget.startsWith(text, ptrOfOutput + addLength)) {
                                        BoolExpr variable = ConstraintGenerator.mkBoolConstForReplacementArrayOperator(holeId, InsertedCapturesConstraintGenerator.identifierForCaptureNotInTemplate + "c" + index, i, j, ctx);
                                        variableList.add(variable);
                                        BoolExpr phi = ctx.mkAnd(variable, config.constraint);
                                        int nextPtrOfOutput = ptrOfOutput + addLength + (text != null ? text.length() : 0);

                                        deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement, nextPtrOfOutput, phi));

                                        // Recorded so that computeConstraint can later forbid
                                        // overlapping ranges of the same key.
                                        variablesForArrayOperators.add(holeId + "," + index + "," + i + "," + j);
                                    }
                                    else {
                                        if(info.getType() != CaptureInformation.typeChoice){
                                            break;
                                        }
                                    }

                                    if(info.getType() == CaptureInformation.typeSequence && text != null) {
                                        addLength += text.length();
                                    }
                                }
                            }
                        }
                        else {
                            assert info.getType() == CaptureInformation.typeOtherwise;

                            // The single string is kept when it is null, when it is empty at the
                            // end of the output, or when it is found at the pointer. A null string
                            // consumes no output.
                            String text = info.getIthCapturedString(0);
                            if(text != null && (ptrOfOutput < outputTarget.length() || !text.isEmpty()) &&
                               (ptrOfOutput >= outputTarget.length() || !outputTarget.startsWith(text, ptrOfOutput))) continue;

                            BoolExpr variable = ConstraintGenerator.mkBoolConstForReplacementString(holeId, InsertedCapturesConstraintGenerator.identifierForCaptureNotInTemplate + "c" + index, ctx);
                            variableList.add(variable);
                            int nextPtrOfOutput = text != null ? ptrOfOutput + text.length() : ptrOfOutput;
                            deq.push(new ConfigurationForReplacementConstraint(ptrOfReplacement, nextPtrOfOutput, ctx.mkAnd(variable, config.constraint)));
                        }
                    }
                }
            }
        }

        return constraint;

    }


    /**
     * Flattens the template into left-to-right leaf order. A Sequence contributes its left part
     * then its right part, an ArraySequence is first turned into a Sequence, and Empty contributes
     * nothing. Any other node type is reported and yields an empty list.
     */
    public static List<Node> fromTemplateForReplacementToList(Node templateForReplacement){
        List<Node> seq = new ArrayList<>();

        if(templateForReplacement instanceof Char){
            seq.add(templateForReplacement);
        }
        else if(templateForReplacement instanceof Backreference){
            seq.add(templateForReplacement);
        }
        else if(templateForReplacement instanceof Sequence){
            seq = fromTemplateForReplacementToList(((Sequence) templateForReplacement).getLeft());
            seq.addAll(fromTemplateForReplacementToList(((Sequence) templateForReplacement).getRight()));
        }
        else if(templateForReplacement instanceof ArraySequence){
            Node seqNode = ((ArraySequence) templateForReplacement).toSequence();
            return fromTemplateForReplacementToList(seqNode);
        }
        else if(templateForReplacement instanceof Hole){
            seq.add(templateForReplacement);
        }
        else if(templateForReplacement instanceof Empty) {
            ;
        }
        else {
            assert false;
            System.err.println("[ERROR] something wrong in fromTemplateForReplacementToList of ConstraintGenerator");
        }

        return seq;
    }
}
