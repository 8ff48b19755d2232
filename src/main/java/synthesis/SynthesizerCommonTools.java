/*
 * Holds the static helpers a regex-and-replacement repair search uses between its solver calls.
 * Component lists and hole expansion turn the current pair of templates into new candidate pairs.
 * The completion methods read a satisfying Z3 model and fill holes from the names of its
 * constants. Those names have the form prefix, hole id after the last '_', then '^' and a payload.
 * The remaining methods compress or widen character classes, check candidates through a
 * socket-based executor, and build a MaxSMT instance that favours whole classes. `Sigma` is shared
 * static state and must be set before any regex completion, since the charset compressor reads it.
 */
package synthesis;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Optimize;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.Any;
import regex.ast.ArrayChoice;
import regex.ast.ArraySequence;
import regex.ast.AssertionDollar;
import regex.ast.AssertionHat;
import regex.ast.Atomic;
import regex.ast.Backreference;
import regex.ast.CapturingGroup;
import regex.ast.CapturingGroupForReplacement;
import regex.ast.Char;
import regex.ast.Choice;
import regex.ast.Empty;
import regex.ast.Failure;
import regex.ast.Hole;
import regex.ast.NegativeLookahead;
import regex.ast.NegativeLookbehind;
import regex.ast.Node;
import regex.ast.NonCapturingGroup;
import regex.ast.NonWordBoundary;
import regex.ast.Option;
import regex.ast.Plus;
import regex.ast.PositiveLookahead;
import regex.ast.PositiveLookbehind;
import regex.ast.QuantifierHole;
import regex.ast.Repeat;
import regex.ast.Sequence;
import regex.ast.Star;
import regex.ast.Unsupported;
import regex.ast.WordBoundary;

import synthesis.constraintgenerators.ConstraintGeneratorForReplacement;
import synthesis.constraintgenerators.InsertedCapturesConstraintGenerator;

import util.IntPair;
import util.RegexExecutor;
import util.ReplaceExecutor;
import util.TupleDouble;

/**
 * Static-only toolbox. State that must hold across calls lives in public static fields that
 * callers set before use.
 */
public class SynthesizerCommonTools {

    /**
     * Both fields stay null until setInitialRegexAndReplacement is called.
     */
    public static Node initialRegex = null;
    public static Node initialReplacement = null;
    /**
     * Alphabet as a set of one-character strings. setOfCharCompressor iterates it, so it must be
     * non-null before any regex hole is completed.
     */
    public static Set<String> Sigma = null;
    public static double coefRegex = 1.0;
    public static double coefReplacement = 1.0;

    /**
     * Stores the results of deepCopy rather than the passed trees, so nodes the caller keeps
     * editing are not the ones held here.
     */
    public static void setInitialRegexAndReplacement(Node regex, Node replacement){
        initialRegex = regex.deepCopy();
        initialReplacement = replacement.deepCopy();
    }

    /**
     * Picks the component set from the global Node.componentType. An unrecognised type prints an
     * error and exits the JVM with status 1, so the trailing return null is never reached by a
     * caller.
     */
    public static List<Node> getComponents(){
        if(Node.componentType == Node.BoundedRepetition_COMPONENT){
            return getBoundedRepetitionBasedComponents();
        }else if(Node.componentType == Node.R3_COMPONENT){
            return getComponentsOfR3();
        } else if(Node.componentType == Node.QuantifierHole_COMPONENT) {
            return getComponentsOfQuantifierHole();
        } else {
            System.err.println("[ERROR] Unknown Component Type : in SynthesizerCommonTools.java");
        }
        System.exit(1);
        return null;
    }

    /**
     * Builds fifteen fresh templates that use bounded repetition (Repeat) in place of star and
     * plus. Each has construct id 0 and new Hole children, so each insertion starts from
     * independent nodes.
     */
    public static List<Node> getBoundedRepetitionBasedComponents(){
        List<Node> components = new ArrayList<>();
        // here, we may consider all constructs
        {
            // concatenation
            Node tmp = new ArraySequence(0, new Hole(), new Hole());
            components.add(tmp);
        }
        {
            // disjunction
            Node tmp = new ArrayChoice(0, new Hole(), new Hole());
            components.add(tmp);
        }
        {
            // Bounded repetition
            Node tmp = new Repeat(0, new Hole(), Repeat.holeForLowerBound, Repeat.holeForUpperBound);
            components.add(tmp);
        }
        {
            // capturing group
            Node tmp = new CapturingGroup(0, new Hole());
            components.add(tmp);
        }
        {
            // back reference
            Node tmp = new Backreference(0);
            components.add(tmp);
        }
        {
            // positive lookahead
            Node tmp = new PositiveLookahead(0, new Hole());
            components.add(tmp);
        }
        {
            // negative lookahead
            Node tmp = new NegativeLookahead(0, new Hole());
            components.add(tmp);
        }
        {
            // positive lookbehind
            Node tmp = new PositiveLookbehind(0, new Hole());
            components.add(tmp);
        }
        {
            // negative lookbehind
            Node tmp = new NegativeLookbehind(0, new Hole());
            components.add(tmp);
        }
        {
            // Assertion ^
            Node tmp = new AssertionHat(0);
            components.add(tmp);
        }
        {
            // Assertion $
            Node tmp = new AssertionDollar(0);
            components.add(tmp);
        }
        {
            // Empty
            Node tmp = new Empty();
            components.add(tmp);
        }
        {
            // Failure
            Node tmp = new Failure();
            components.add(tmp);
        }
        {
            // Word boundary
            Node tmp = new WordBoundary(0);
            components.add(tmp);
        }
        {
            // Non-word boundary
            Node tmp = new NonWordBoundary(0);
            components.add(tmp);
        }
        return components;
    }

    /**
     * Builds seventeen templates in the star/plus family: two Star forms (the second tagged '?'),
     * plus Plus, capturing group, backreference, the four lookarounds, anchors, Empty, Failure and
     * the word boundaries.
     */
    public static List<Node> getComponentsOfR3(){
        List<Node> components = new ArrayList<>();
        // here, we may consider all constructs
        {
            // concatenation
            Node tmp = new ArraySequence(0, new Hole(), new Hole());
            components.add(tmp);
        }
        {
            // disjunction
            Node tmp = new ArrayChoice(0, new Hole(), new Hole());
            components.add(tmp);
        }
        {
            // Kleene Star
            Node tmp = new Star(0, new Hole());
            components.add(tmp);
        }
        {
            // Kleene star (input-independent)
            Node tmp = new Star(0, new Hole(), '?');
            components.add(tmp);
        }
        {
            // capturing group
            Node tmp = new CapturingGroup(0, new Hole());
            components.add(tmp);
        }
        {
            // back reference
            Node tmp = new Backreference(0);
            components.add(tmp);
        }
        {
            // positive lookahead
            Node tmp = new PositiveLookahead(0, new Hole());
            components.add(tmp);
        }
        {
            // negative lookahead
            Node tmp = new NegativeLookahead(0, new Hole());
            components.add(tmp);
        }
        {
            // positive lookbehind
            Node tmp = new PositiveLookbehind(0, new Hole());
            components.add(tmp);
        }
        {
            // negative lookbehind
            Node tmp = new NegativeLookbehind(0, new Hole());
            components.add(tmp);
        }
        {
            // Plus
            Node tmp = new Plus(0, new Hole());
            components.add(tmp);
        }
        {
            // Assertion ^
            Node tmp = new AssertionHat(0);
            components.add(tmp);
        }
        {
            // Assertion $
            Node tmp = new AssertionDollar(0);
            components.add(tmp);
        }
        {
            // Empty
            Node tmp = new Empty();
            components.add(tmp);
        }
        {
            // Failure
            Node tmp = new Failure();
            components.add(tmp);
        }
        {
            // Word boundary
            Node tmp = new WordBoundary(0);
            components.add(tmp);
        }
        {
            // Non-word boundary
            Node tmp = new NonWordBoundary(0);
            components.add(tmp);
        }
        return components;
    }

    /**
     * Builds fifteen templates where a single QuantifierHole stands for the choice of quantifier.
     * That choice is left to solver variables such as those named by
     * getVariableNameOfQuantifierFor*.
     */
    public static List<Node> getComponentsOfQuantifierHole(){
        List<Node> components = new ArrayList<>();
        // here, we may consider all constructs
        {
            // concatenation
            Node tmp = new ArraySequence(0, new Hole(), new Hole());
            components.add(tmp);
        }
        {
            // disjunction
            Node tmp = new ArrayChoice(0, new Hole(), new Hole());
            components.add(tmp);
        }
        {
            // Quantifier with Holes
            Node tmp = new QuantifierHole(0, new Hole());
            components.add(tmp);
        }
        {
            // capturing group
            Node tmp = new CapturingGroup(0, new Hole());
            components.add(tmp);
        }
        {
            // back reference
            Node tmp = new Backreference(0);
            components.add(tmp);
        }
        {
            // positive lookahead
            Node tmp = new PositiveLookahead(0, new Hole());
            components.add(tmp);
        }
        {
            // negative lookahead
            Node tmp = new NegativeLookahead(0, new Hole());
            components.add(tmp);
        }
        {
            // positive lookbehind
            Node tmp = new PositiveLookbehind(0, new Hole());
            components.add(tmp);
        }
        {
            // negative lookbehind
            Node tmp = new NegativeLookbehind(0, new Hole());
            components.add(tmp);
        }
        {
            // Assertion ^
            Node tmp = new AssertionHat(0);
            components.add(tmp);
        }
        {
            // Assertion $
            Node tmp = new AssertionDollar(0);
            components.add(tmp);
        }
        {
            // Empty
            Node tmp = new Empty();
            components.add(tmp);
        }
        {
            // Failure
            Node tmp = new Failure();
            components.add(tmp);
        }
        {
            // Word boundary
            Node tmp = new WordBoundary(0);
            components.add(tmp);
        }
        {
            // Non-word boundary
            Node tmp = new NonWordBoundary(0);
            components.add(tmp);
        }
        return components;
    }

    /**
     * Builds nine one-child constructs, each with a single fresh Hole: the two Star forms,
     * capturing group, four lookarounds, Option and Plus.
     */
    public static List<Node> getUnaryComponents(){
        List<Node> components = new ArrayList<>();
        // here, we may consider Unary Constructs, such as *, ?, and capturing groups
        {
            // Kleene star
            Node tmp = new Star(0, new Hole());
            components.add(tmp);
        }
        {
            // Kleene star (input-independent)
            Node tmp = new Star(0, new Hole(), '?');
            components.add(tmp);
        }
        {
            // capturing group
            Node tmp = new CapturingGroup(0, new Hole());
            components.add(tmp);
        }
        {
            // positive lookahead
            Node tmp = new PositiveLookahead(0, new Hole());
            components.add(tmp);
        }
        {
            // negative lookahead
            Node tmp = new NegativeLookahead(0, new Hole());
            components.add(tmp);
        }
        {
            // positive lookbehind
            Node tmp = new PositiveLookbehind(0, new Hole());
            components.add(tmp);
        }
        {
            // negative lookbehind
            Node tmp = new NegativeLookbehind(0, new Hole());
            components.add(tmp);
        }
        {
            // option
            Node tmp = new Option(0, new Hole());
            components.add(tmp);
        }
        {
            // Plus
            Node tmp = new Plus(0, new Hole());
            components.add(tmp);
        }
        return components;
    }

    /**
     * Regex-side candidates come first in the result, then replacement-side ones. Each helper
     * returns an empty list when repairTarget excludes its side. This overload passes no group
     * names, so replacement holes get only numbered backreferences.
     */
    public static List<Candidate> expandHoles(SynthesisState state, List<Node> components, int repairTarget){
        List<Candidate> candidates = new ArrayList<>();
        candidates = expandHolesOfRegexTemplate(state.getTemplateForRegex(), state.getTemplateForReplacement(), components, repairTarget);
        candidates.addAll( expandHolesOfTemplateForReplacement(state.getTemplateForRegex(), state.getTemplateForReplacement(), repairTarget) );
        return candidates;
    }

    /**
     * Holes are addressed 1..n in the order replace() counts them. Every (hole, component) pair
     * yields one candidate, except Backreference, which yields m candidates, one per group 1..m,
     * and none when m is 0. With 2 holes, components {ArraySequence, Backreference,
     * CapturingGroup} and one group, that gives at most 2 × 3 = 6 candidates. Candidates whose
     * tree reports hasInvalidStructure are dropped.
     */
    private static List<Candidate> expandHolesOfRegexTemplate(Node templateForRegex, Node templateForReplacement, List<Node> components, int repairTarger){
        List<Candidate> candidates = new ArrayList<>();
        // Tree queries select nodes by simple class name, so "Hole" is the key passed to
        // countNodes and replace.
        String holeName = new Hole().getClass().getSimpleName();
        int n = templateForRegex.countNodes(holeName);
        // m counts capturing groups already present, which bounds the group numbers a new
        // backreference may use.
        int m = templateForRegex.countNodes(new CapturingGroup(0).getClass().getSimpleName());

        if(repairTarger == Problem.repairRegexOnly || repairTarger == Problem.repairRegexAndReplacement){
            for(int i = 0;i < n;i++) {
                for (Node component : components) {
                    if (component instanceof Backreference) {
                        for (int j = 0; j < m; j++) {
                            Node newTemplateForRegex = templateForRegex.replace(holeName, i+1, new Backreference(0, j+1));
                            // Each candidate gets its own copy of the replacement template, so
                            // later edits to one candidate's replacement do not reach another's.
                            candidates.add(new Candidate(newTemplateForRegex, templateForReplacement.deepCopy()));
                        }
                        continue;
                    }
                    Node newTemplateForRegex = templateForRegex.replace(holeName, i+1, component);
                    if(!newTemplateForRegex.hasInvalidStructure()) {
                        boolean skipConstraintGeneration = false;
                        // Candidates that insert a Choice are flagged to skip constraint
                        // generation.
                        if(component instanceof Choice){
                            skipConstraintGeneration = true;
                        }
                        // Inserting a new capturing group shifts group numbering, so indices are
                        // recomputed before the candidate is stored.
                        if(component instanceof CapturingGroup){
                            newTemplateForRegex.initCaptureIndex();
                        }
                        candidates.add(new Candidate(newTemplateForRegex, templateForReplacement.deepCopy(), skipConstraintGeneration));
                    }
                }
            }
        }
        return candidates;
    }

    private static List<Candidate> expandHolesOfTemplateForReplacement(Node templateForRegex, Node templateForReplacement, int repairTarget){
        return expandHolesOfTemplateForReplacement(templateForRegex, templateForReplacement, repairTarget, new HashSet<>());
    }
    /**
     * For every replacement hole this offers three kinds of fill. The first is a Sequence of two
     * fresh holes, which lengthens the replacement by one slot. The second is one numbered
     * backreference per regex capturing group. The third is one named backreference per entry in
     * targetNames. With one hole, m = 2 and names {"a"}, that gives 1 + 2 + 1 = 4 candidates.
     */
    private static List<Candidate> expandHolesOfTemplateForReplacement(Node templateForRegex, Node templateForReplacement, int repairTarget, Set<String> targetNames){
        List<Candidate> candidates = new ArrayList<>();
        String holeName = new Hole().getClass().getSimpleName();
        int n = templateForRegex.countNodes(holeName);
        // Group count comes from the regex template because replacement backreferences point at
        // the regex's groups.
        int m = templateForRegex.countNodes(new CapturingGroup(0).getClass().getSimpleName());
        if(repairTarget == Problem.repairReplacementOnly || repairTarget == Problem.repairRegexAndReplacement) {
            // Hole positions on this side are counted in the replacement template.
            n = templateForReplacement.countNodes(holeName);
            for (int i = 0; i < n; i++) {
                //Hole
                {
                    Node newTemplateForReplacement = templateForReplacement.replace(holeName, i + 1, new Sequence(0, new Hole(), new Hole()));
                    candidates.add(new Candidate(templateForRegex.deepCopy(), newTemplateForReplacement));
                }

                //Backreference
                for (int j = 0; j < m; j++) {
                    Node newTemplateForReplacement = templateForReplacement.replace(holeName, i + 1, new Backreference(0, j + 1));
                    candidates.add(new Candidate(templateForRegex.deepCopy(), newTemplateForReplacement));
                }

                //Backreference (named group)
                for (String name : targetNames) {
                    Node newTemplateForReplacement = templateForReplacement.replace(holeName, i + 1, new Backreference(0, name));
                    candidates.add(new Candidate(templateForRegex.deepCopy(), newTemplateForReplacement));
                }

            }
        }
        return candidates;
    }

    /**
     * Also offers named backreferences, to every CapturingGroupForReplacement name found in the
     * current regex template.
     */
    public static List<Candidate> expandHoles(MultipleMetricsBasedSynthesisState state, List<Node> components, int repairTarget){
        List<Candidate> candidates = expandHolesOfRegexTemplate(state.getTemplateForRegex(), state.getTemplateForReplacement(), components, repairTarget);

        Set<String> names = state.getTemplateForRegex().collectNamesOfCapturingGroupForReplacement();
        candidates.addAll( expandHolesOfTemplateForReplacement(state.getTemplateForRegex(), state.getTemplateForReplacement(), repairTarget, names) );
        return candidates;
    }

    /**
     * Produces one variant per tree position, wrapping that position's subtree in a new uniquely
     * named CapturingGroupForReplacement. A position is skipped when its node or its parent is
     * already such a wrapper, so no wrapper is ever nested directly inside another. For a tree of
     * size 3 with no wrappers, three variants result.
     */
    public static List<Node> enumerateExpressionsWithInsertedCaptureForReplacement(Node templateForRegex){
        List<Node> regs = new ArrayList<>();
        int n = templateForRegex.treeSize();
        String cgrName = new CapturingGroupForReplacement(0).getClass().getSimpleName();
        for(int i = 1; i <= n; i++){
            Node subtree = templateForRegex.getSubtree(i);
            if(subtree.getClass().getSimpleName().equals(cgrName)){
                continue;
            }
            {
                //Parent cannot be CapturingGroupForReplacement
                Node parent = templateForRegex.getParent(i);
                if(parent != null && parent.getClass().getSimpleName().equals(cgrName)){
                    continue;
                }
            }
            Node newSubTree = new CapturingGroupForReplacement(0, subtree.deepCopy());
            // Each wrapper gets its own name from getUniqueName, which is what named
            // backreferences in the replacement refer to.
            String name = CapturingGroupForReplacement.getUniqueName();
            ((CapturingGroupForReplacement) newSubTree).setName(name);
            // replaceSubtree yields the tree in which this wrapper is placed. Each variant is
            // added to the list separately.
            Node reg = templateForRegex.replaceSubtree(i, newSubTree);
            regs.add(reg);
        }
        return regs;
    }

    /**
     * One name-to-index map drives the rewrite on both sides, so a name maps to the same group
     * number in the regex and in the replacement. The result pairs the new regex template with the
     * new replacement template.
     */
    public static TupleDouble<Node> convertCapturingGroupForReplacementToCapturingGroup(Node templateForRegex, Node templateForReplacement){
        Map<String, Integer> res = templateForRegex.collectNameOfNamedCaptureWithIndex();
        Node newTemplateForRegex = templateForRegex.convertNamedBackreferenceToBackreference(res);
        Node newTemplateForReplacement = templateForReplacement.convertNamedBackreferenceToBackreference(res);
        return new TupleDouble<>(newTemplateForRegex, newTemplateForReplacement);
    }

    /**
     * Opposite of hole expansion: every subtree that reducibleToHole accepts becomes one candidate
     * in which that subtree is replaced by a fresh Hole. Tree sizes are read before the loops, and
     * each replacement builds a separate candidate tree.
     */
    public static List<Candidate> addOrReduceHoles(SynthesisState state, int repairTarget){
        List<Candidate> candidates = new ArrayList<>();
        int n = state.getTemplateForRegex().treeSize();
        if(repairTarget == Problem.repairRegexOnly || repairTarget == Problem.repairRegexAndReplacement){
            for(int i = 1,m = n; i <= m; i++){
                Node subTree = state.getTemplateForRegex().getSubtree(i);
                if(reducibleToHole(subTree)){
                    Node newTemplateForRegex = state.getTemplateForRegex().replaceSubtree(i, new Hole());
                    candidates.add(new Candidate(newTemplateForRegex, state.getTemplateForReplacement()));
                }
            }
        }
        if(repairTarget == Problem.repairReplacementOnly || repairTarget == Problem.repairRegexAndReplacement){
            n = state.getTemplateForReplacement().treeSize();
            for(int i = 1,m = n; i <= m; i++){
                Node subTree = state.getTemplateForReplacement().getSubtree(i);
                if(reducibleToHole(subTree)){
                    Node newTemplateForReplacement = state.getTemplateForReplacement().replaceSubtree(i, new Hole());
                    candidates.add(new Candidate(state.getTemplateForRegex().deepCopy(), newTemplateForReplacement));
                }
            }
        }
        return candidates;
    }

    /**
     * A subtree collapses only one layer at a time. Leaves (Any, anchors, Backreference, Char,
     * Empty, Failure, Unsupported) always qualify. One-child constructs qualify only when their
     * child is already a Hole. So Star(Hole) qualifies while Star(Char) does not until the Char
     * has become a hole. ArrayChoice, ArraySequence and any other type fall through to false.
     */
    public static boolean reducibleToHole(Node subTree){
        if(subTree instanceof Any){
            return true;
        }else if(subTree instanceof AssertionDollar){
            return true;
        }else if(subTree instanceof AssertionHat){
            return true;
        }else if(subTree instanceof Backreference){
            return true;
        }else if(subTree instanceof Char){
            return true;
        }else if(subTree instanceof Empty){
            return true;
        }else if(subTree instanceof Failure){
            return true;
        }else if(subTree instanceof Unsupported){
            return true;
        }else if(subTree instanceof Atomic){
            return ((Atomic)subTree).getE() instanceof Hole;
        }else if(subTree instanceof CapturingGroup){
            return ((CapturingGroup)subTree).getE() instanceof Hole;
        }else if(subTree instanceof NegativeLookahead){
            return ((NegativeLookahead)subTree).getE() instanceof Hole;
        }else if(subTree instanceof NegativeLookbehind){
            return ((NegativeLookbehind)subTree).getE() instanceof Hole;
        }else if(subTree instanceof NonCapturingGroup){
            return ((NonCapturingGroup)subTree).getE() instanceof Hole;
        }else if(subTree instanceof Option){
            return ((Option)subTree).getE() instanceof Hole;
        }else if(subTree instanceof Plus){
            return ((Plus)subTree).getE() instanceof Hole;
        }else if(subTree instanceof PositiveLookahead){
            return ((PositiveLookahead)subTree).getE() instanceof Hole;
        }else if(subTree instanceof PositiveLookbehind){
            return ((PositiveLookbehind)subTree).getE() instanceof Hole;
        }else if(subTree instanceof Repeat){
            return ((Repeat)subTree).getE() instanceof Hole;
        }else if(subTree instanceof Star){
            return ((Star)subTree).getE() instanceof Hole;
        }else if(subTree instanceof CapturingGroupForReplacement){
            // A replacement-capture wrapper is judged by its contents, so wrapping does not block
            // a reduction.
            return reducibleToHole(((CapturingGroupForReplacement)subTree).getE());
        }else if(subTree instanceof Choice){
            // Choice qualifies only when both branches are already holes.
            return ((Choice)subTree).getLeft() instanceof Hole && ((Choice)subTree).getRight() instanceof Hole;
        }else if(subTree instanceof Sequence){
            return reducibleToHoleForSequence(subTree);
        }
        else if(subTree instanceof ArrayChoice){
            //TO-DO!!!
        }else if(subTree instanceof ArraySequence){
            //TO-DO!!!
        }
        return false;
    }
    /**
     * Accepts a right-leaning chain whose every left child is a Hole and which ends in a Hole. For
     * example, Sequence(Hole, Sequence(Hole, Hole)) is true, while Sequence(Hole, Char) is false.
     */
    private static boolean reducibleToHoleForSequence(Node cur){
        if(!(cur instanceof Sequence)){
            return cur instanceof Hole;
        }
        if(!(((Sequence)cur).getLeft() instanceof Hole)){
            return false;
        }
        return reducibleToHoleForSequence(((Sequence)cur).getRight());
    }

    /**
     * Named references in the replacement are checked against the names of the regex's named
     * captures, which are the keys of the collected map.
     */
    public static boolean hasUnassignedReferenceInReplacement(Node templateForRegex, Node templateForReplacement){
        Map<String, Integer> map = templateForRegex.collectNameOfNamedCaptureWithIndex();
        return templateForReplacement.hasUnassignedReferenceInReplacement(map.keySet());
    }


    /**
     * Regex completion reads three variable families: "v_" for character membership, "v(br)_" for
     * repeat bounds and "v(pr)_" for repeat priority.
     */
    public static Node completionForRegex(Context ctx, Solver solver, Node t){
        return completion(ctx, solver, t, "v_", "v(br)_", "v(pr)_");
    }

    /**
     * Replacement completion reads only "v(repl)_" variables and decodes each true payload as a
     * literal or a backreference.
     */
    public static Node completionForReplacement(Context ctx, Solver solver, Node t){
        return completion(ctx, solver, t, true, "v(repl)_");
    }

    private static Node completion(Context ctx, Solver solver, Node t, String ... variablePrifixes){
        return completion(ctx, solver, t, false, variablePrifixes);
    }

    /**
     * The solver's last check must have been SATISFIABLE; the assert re-runs check() only when
     * assertions are enabled. Order matters. Inserted capture groups go into the regex first, then
     * holes are renumbered, then every matching model constant is sorted into char sets, bounds or
     * priorities by hole id. After that holes are filled, remaining holes become Failure, and
     * bounds are applied last.
     */
    private static Node completion(Context ctx, Solver solver, Node t, boolean forReplacement, String ... variablePrifixes){
        assert solver.check() == Status.SATISFIABLE;
        if(!forReplacement) {
            //回帰式用
            //inserted capture group のデータ．
            //  ((index, [range(L,R)]))（captureindex, inserted range の、開始・終了)
            //  --> (index, null)だとtemplate内のcapturingGroupのindex
            Map<Integer, List<IntPair>> insertIndexIDs = computeInsertedCapturingGroupIDsForArrayOperator(ctx, solver);
            // １．まずinserted-capture-grouoを木に挿入．with IDを付ける．
            // ２．次に，回帰式の穴を塞ぐ．
            if(!insertIndexIDs.isEmpty()) {
                // Node ids must be fresh before insertion, because the keys of insertIndexIDs are
                // node ids or capture indices to be matched against the tree.
                t.initNode_id();
                t = t.insertCapturingGroupsForArrayOperator(insertIndexIDs);
            }
        }

        // Hole indices are renumbered after any insertion, before the model's hole ids are used to
        // address holes.
        t.initHoleIndex();


        Map<Integer, String> assign = new HashMap<>(); //holeID --> charset
        Map<Integer, IntPair> assignForBounds = new HashMap<>(); //holeID --> bounds
        Map<Integer, Boolean> assignForPriorityOfBounds = new HashMap<>(); //holeID --> priority
        Model model = solver.getModel();
        for(FuncDecl fd : model.getConstDecls() ){
            String v = fd.getName().toString();
            boolean found = false;
            for(String variablePrefix : variablePrifixes) {
                if (v.startsWith(variablePrefix)) {
                    found = true;
                    break;
                }
            }

            if(found){
                // Only names containing "(br)" are integer bounds. Every other selected name is
                // evaluated as a boolean.
                String variableType = (v.contains("(br)") ? "int" : "boolean");
                Expr res = variableType.equals("int") ? model.eval(ctx.mkIntConst(v), false) : model.eval(ctx.mkBoolConst(v), false);
                // Each true membership variable appends its payload to its hole's string. For
                // example, "v_3^a" and then "v_3^b" being true gives hole 3 the string "ab".
                if(variableType.equals("boolean") && res.isTrue() && !v.contains("(pr)")) {
                    int i = Integer.parseInt(extractHoleID(v));
                    String compl = "";
                    if (assign.containsKey(i)) {
                        compl = assign.get(i);
                    }
                    String ch = extractAssignChar(v);
                    compl = compl + ch;
                    assign.put(i, compl);

                } else if(variableType.equals("int")){
                    // A hole's bound pair starts as (-1, -1) and is filled as its two integer
                    // variables are met, in whatever order the model lists them.
                    int id = Integer.parseInt(extractHoleID(v));
                    if(!assignForBounds.containsKey(id)){
                        assignForBounds.put(id, new IntPair(-1, -1));
                    }
                    // The name built by getVariableNameOfHoleOfRepeatLeft supplies fst; the one
                    // built by getVariableNameOfHoleOfRepeatRight supplies snd.
                    if(v.contains("▷")){
                        assignForBounds.get(id).fst = Integer.parseInt(res.toString());
                    } else if(v.contains("◁")) {
                        assignForBounds.get(id).snd = Integer.parseInt(res.toString());
                    } else {
                        assert false;
                    }
                } else if(variableType.equals("boolean") && v.contains("(pr)")){
                    // Priority variables are stored whether true or false, so each bounded
                    // repetition gets an explicit flag.
                    int id = Integer.parseInt(extractHoleID(v));
                    assignForPriorityOfBounds.put(id, res.isTrue());
                }
            }
        }

        int diff = 0;
        // Hole ids come from HashMap key order. The id passed to replaceHoleWithCharClass is the
        // model's hole id i.
        for(int i : assign.keySet()){
            int id = i+1-diff;
            assert id >= 0;
            if(forReplacement){
                String s = assign.get(i);
                // A payload starting with identifierForCaptureInTemplate is followed by a group
                // number and becomes a numbered backreference to that group.
                if(assign.get(i) != null && s.startsWith(InsertedCapturesConstraintGenerator.identifierForCaptureInTemplate)){
                    String rem = s.substring(s.indexOf(InsertedCapturesConstraintGenerator.identifierForCaptureInTemplate) + InsertedCapturesConstraintGenerator.identifierForCaptureInTemplate.length());
                    int index = Integer.parseInt(rem);
                    t = t.replaceHoleWithCharClass(i, new Backreference(0, index));
                } else if(assign.get(i) != null && s.startsWith(InsertedCapturesConstraintGenerator.identifierForCaptureNotInTemplate)){
                    if(s.contains(":")){
                        //named group
                        Pattern pattern = Pattern.compile("^c([^:]+)[:]([^,]+)[,](.+)$"); // ^c145:2,4
                        Matcher matcher = pattern.matcher(s.substring(s.indexOf("c")));
                        if (matcher.find())
                        {
                            String node_id = matcher.group(1);
                            String st = matcher.group(2);
                            String ed = matcher.group(3);
                            String name = "c"+node_id+"_"+st+"_"+ed;
                            t = t.replaceHoleWithCharClass(i, new Backreference(0, name));
                        }else{
                            System.err.println("[ERROR] ...? SynthesizerCommonTools.java");
                            assert false;
                        }

                    } else {
                        String name = s.substring(s.indexOf(InsertedCapturesConstraintGenerator.identifierForCaptureNotInTemplate) + InsertedCapturesConstraintGenerator.identifierForCaptureNotInTemplate.length());
                        // The character right after the identifier is skipped, and the rest is
                        // parsed as an integer id.
                        int ivalue = Integer.parseInt(name.substring(1));

                        // Three reserved ids become the '&', '`' and '\'' backreference forms. In
                        // standard replacement syntax these stand for the whole match, the text
                        // before it and the text after it. Any other id becomes a backreference by
                        // name.
                        if(ivalue == ConstraintGeneratorForReplacement.matchedStringId){
                            t = t.replaceHoleWithCharClass(i, new Backreference(0, '&'));
                        } else if(ivalue == ConstraintGeneratorForReplacement.precedeStringId){
                            t = t.replaceHoleWithCharClass(i, new Backreference(0, '`'));
                        } else if(ivalue == ConstraintGeneratorForReplacement.followStringAfterId) {
                            t = t.replaceHoleWithCharClass(i, new Backreference(0, '\''));
                        } else{
                            t = t.replaceHoleWithCharClass(i, new Backreference(0, name));
                        }
                    }
                } else{
                    // single character
                    assert assign.get(i) != null && assign.get(i).length() == 1;
                    // A literal replacement hole must carry exactly one character. Otherwise an
                    // error line is printed before charAt(0) is tried.
                    if(assign.get(i) == null || assign.get(i).length() != 1) System.err.println("[ERROR] wrong completion in SynthesizerCommonTools");

                    char c = assign.get(i).charAt(0);
                    t = t.replaceHoleWithCharClass(i, new Char(0, c));
                }
            } else {
                // For a regex hole, all chosen characters become one bracket class, negated when
                // that is shorter.
                String compl = setOfCharCompressor(assign.get(i));
                t = t.replaceHoleWithCharClass(i, new Char(0, compl, true));
            }
            diff++;
        }
        // Holes with no true membership variable never entered assign. They become Failure, which
        // matches nothing.
        t = t.replaceAll(new Hole().getClass().getSimpleName(),  new Failure());

        // Every bounded-repetition hole needs both a bound pair and a priority. The two key sets
        // are expected to match before they are applied together.
        assert assignForBounds.keySet().equals(assignForPriorityOfBounds.keySet());
        for(int holeId : assignForBounds.keySet()){
            IntPair range = assignForBounds.get(holeId);
            boolean priority = assignForPriorityOfBounds.get(holeId);
            t.setBoundsAndPriorityOfBoundedRepetitions(holeId, range, priority);
        }

        return t;
    }

    /**
     * @return Map<Index, <Range>>  Map of (capture Index, InsertedGroupRange (st, ed)
     */
    public static Map<Integer, List<IntPair>> computeInsertedCapturingGroupIDsForArrayOperator(Context ctx, Solver solver){
        Model model = solver.getModel();
        Map<Integer, List<IntPair>> info = new HashMap<>();
        // <capture_id, List<ch_id, IntPair>>
        for(FuncDecl fd : model.getConstDecls() ){
            String v = fd.getName().toString();
            Expr res = model.eval(ctx.mkBoolConst(v), false);
            if(res.isTrue() && v.startsWith("v(repl)_")){
                int i = Integer.parseInt(extractHoleID(v));
                String compl = extractAssignChar(v);
                // compl :The completion for i-th hole
                if(compl.startsWith(InsertedCapturesConstraintGenerator.identifierForCaptureNotInTemplate)){
                    if(compl.contains(":")){
                        int p = InsertedCapturesConstraintGenerator.identifierForCaptureNotInTemplate.length()+1;
                        String tmp = "";
                        while(p < compl.length() && compl.charAt(p) != ':'){
                            tmp += compl.charAt(p);
                            p++;
                        }

                        int node_id = Integer.parseInt(tmp);
                        tmp = "";
                        p++;
                        while(p < compl.length() && compl.charAt(p) != ','){
                            tmp += compl.charAt(p);
                            p++;
                        }
                        int L = Integer.parseInt(tmp);
                        tmp = "";
                        p++;
                        int R = Integer.parseInt(compl.substring(p));
                        if(!info.containsKey(node_id)) info.put(node_id, new ArrayList<>());
                        info.get(node_id).add(new IntPair(L, R));
                    } else {
                        int index = Integer.parseInt(compl.substring(InsertedCapturesConstraintGenerator.identifierForCaptureNotInTemplate.length() + 1));
                        // A null list marks a capture index with no range. put() replaces any
                        // earlier entry under the same key.
                        info.put(index, null);
                    }
                }
            }
        }
        return info;
    }

    /**
     * Returns the capture indices named by true "v(repl)_" payloads that start with
     * identifierForCaptureNotInTemplate. The integer is read after skipping one character past the
     * identifier.
     */
    private static Set<Integer> computeInsertedCapturingGroupIDs(Context ctx, Solver solver) {
        Map<Integer, String> assign = new HashMap<>();
        Model model = solver.getModel();
        Set<Integer> indexes = new HashSet<>();
        for(FuncDecl fd : model.getConstDecls() ){
            String v = fd.getName().toString();
            Expr res = model.eval(ctx.mkBoolConst(v), false);
            if(res.isTrue() && v.startsWith("v(repl)_")){
                int i = Integer.parseInt(extractHoleID(v));
                String compl = "";
                if(assign.containsKey(i)){
                    compl = assign.get(i);
                }
                String ch = extractAssignChar(v);
                compl = compl + ch;
                if(compl.startsWith(InsertedCapturesConstraintGenerator.identifierForCaptureNotInTemplate)){
                    int index = Integer.parseInt(compl.substring(InsertedCapturesConstraintGenerator.identifierForCaptureNotInTemplate.length() + 1));
                    indexes.add(index);
                }
            }
        }
        return indexes;
    }

    /**
     * Returns everything after the first '^', so a payload may itself contain '^' or '_'. A name
     * with no '^' leaves sp at -1, and substring(-1) throws StringIndexOutOfBoundsException.
     */
    private static String extractAssignChar(String s){
        int sp = -1;
        for(int i = 0;i < s.length();i++){
            if(s.charAt(i) == '^'){
                sp = i+1;
                break;
            }
        }
        return s.substring(sp);
    }

    /**
     * The id lies between the last '_' before the first '^' and that '^'. For example,
     * "v(br)_12^▷" yields "12", and "v(repl)_5^x" yields "5".
     */
    private static String extractHoleID(String s){
        int sp = -1, ep = -1;
        for(int i = 0;i < s.length();i++){
            if(s.charAt(i) == '_'){
                sp = i+1;
            }
            if(s.charAt(i) == '^'){
                ep = i;
                break;
            }
        }
        assert sp != -1;
        assert ep != -1;
        return s.substring(sp, ep);
    }

    /**
     * Compares the chosen characters with their complement in Sigma and writes whichever is
     * shorter, preferring the positive class on a tie. With Sigma {a,b,c,d} and text "abc", the
     * complement is "d" and 3 > 1, so the result is "[^d]".
     */
    public static String setOfCharCompressor(String text){
        // use the negated class [^ ] when it is shorter
        String rem = "";
        for(String c : Sigma){
            if(!text.contains(c)){
                rem = rem + c;
            }
        }
        if(text.length() > rem.length()){
            return "[^" + setOfCharCompressorRange(rem) + "]";
        } else {
            return "[" + setOfCharCompressorRange(text) + "]";
        }
    }
    /**
     * Sorts the characters and writes runs of consecutive codes. Runs of one or two characters are
     * written out, and runs of three or more become "first-last". The characters - [ ] \ ^ $ are
     * escaped either way. For example, "dxabc" sorts to a b c d x and becomes "a-dx", while "ab"
     * stays "ab".
     */
    public static String setOfCharCompressorRange(String text){
        List<Character>  arr   = new ArrayList<Character>();
        for(int i = 0; i < text.length(); i++)
        {
            arr.add(text.charAt(i));
        }
        Collections.sort(arr);
        String ret = "";
        for(int i = 0;i < arr.size();i++){
            char a = arr.get(i);
            char cur = a;
            int ep = i+1;
            // The cast keeps the successor comparison in char arithmetic. A duplicate character is
            // not the successor, so it ends the current run.
            while(ep < arr.size() && (char)(cur+1) == arr.get(ep)){
                cur = arr.get(ep);
                ep++;
            }
            if(ep - i <= 2){
                for(int j = i; j < ep; j++){
                    String ch = ""+arr.get(j);
                    if(ch.equals("-") || ch.equals("[") || ch.equals("]") || ch.equals("\\") || ch.equals("^") || ch.equals("$")){
                        ch = "\\"+ch;
                    }
                    ret += ch;
                }
            } else {
                ret += ("-[]\\^$".indexOf(a) >= 0 ? "\\" : "") + a + "-" + ("-[]\\^$".indexOf(arr.get(ep-1)) >= 0 ? "\\" : "") + arr.get(ep-1);
            }
            // Moves i to the run's last index, so the loop's increment resumes at the first
            // character after the run.
            i = ep-1;
        }
        return ret;
    }
    /**
     * Sorting both key lists lets a pairwise walk decide that the key sets are equal. Equal sizes
     * with sorted keys {1,3} against {1,4} fail at the second key. Values are then compared with
     * IntPair.equals.
     */
    public static boolean environmentIsEqual(Map<Integer, IntPair> env1, Map<Integer, IntPair> env2){
        if(env1.size() != env2.size()){
            return false;
        }
        List<Integer> key1 = new ArrayList<>(env1.keySet());
        List<Integer> key2 = new ArrayList<>(env2.keySet());

        Collections.sort(key1);
        Collections.sort(key2);

        int n = key1.size();
        for(int i = 0;i < n;i++){
            if(!key1.get(i).equals(key2.get(i))){
                return false;
            }
            int key = key1.get(i);
            if(!env1.get(key).equals(env2.get(key))){
                return false;
            }
        }
        return true;
    }


    public static boolean satisfyOverApproximation(Node t, List<Example> Pc, Socket socket) throws IOException {
        return true;
    }
    /**
     * Builds a pattern with underApproximateWithAnyStar, strips redundancy and anchors both ends
     * unless the first or last character is already '^' or '$'. For example, "ab" becomes "^ab$",
     * and an empty result becomes "^$". Returns false on the first word in N that the executor on
     * socket reports as matching, and true when none matches, including when N is empty.
     */
    public static boolean satisfyUnderApproximation(Node t, List<String> N, Socket socket) throws IOException {
        Node under = t.underApproximateWithAnyStar();
        String regex = under.removeRedundant().toString();
        if(regex.isEmpty() || regex.charAt(0) != '^'){
            regex = "^" + regex;
        }
        if(regex.isEmpty() || regex.charAt(regex.length()-1) != '$'){
            regex = regex + "$";
        }
        for(String w : N){
            if (RegexExecutor.socketBasedTest(regex, w, socket)) {
                return false;
            }
        }
        return true;
    }


    public static boolean satisfySigmaOverApproximation(Node t, List<Example> Pc, Socket socket) throws IOException {
        return true;
    }

    /**
     * Same check as the star variant, except the under-approximation comes from
     * underApproximateWithAny.
     */
    public static boolean satisfySigmaUnderApproximation(Node t, List<String> N, Socket socket) throws IOException {
        Node r = t.underApproximateWithAny();
        String regex = r.removeRedundant().toString();
        if(regex.isEmpty() || regex.charAt(0) != '^'){
            regex = "^" + regex;
        }
        if(regex.isEmpty() || regex.charAt(regex.length()-1) != '$'){
            regex = regex + "$";
        }
        for(String w : N){
            if (RegexExecutor.socketBasedTest(regex, w, socket)) {
                return false;
            }
        }
        return true;
    }

    /**
     * When set, validateAnswer prints each regex and replacement it checks, along with every
     * compared output pair.
     */
    public static boolean debug_validateAnswer = false;
    /**
     * These keys form the payload part of solver variable names for whole-class choices, for
     * example "v_0^[0-9]" and "w_0^[0-9]".
     */
    private static final String commonCharSetKeyWordNumber = "[0-9]";
    private static final String commonCharSetKeyWordAlphaLow = "[a-z]";
    private static final String commonCharSetKeyWordAlphaUpp = "[A-Z]";
    private static final String commonCharSetKeyWordAlphaW = "/w";

    /**
     * Renders both trees as text, with the replacement in replacement syntax, before running the
     * string check.
     */
    public static boolean validateAnswer(int functionType, Node regexNode, Node replacementNode, List<Example> examples, Socket socket){
        String regex = regexNode.toString();
        String replacement = replacementNode.toStringForReplacement();
        return validateAnswer(functionType, regex, replacement, examples, socket);
    }
    /**
     * Each example's original word is split on the delimiter, taken literally, and part 1 is the
     * expected output. A word without the delimiter makes originals[1] throw. The replacement runs
     * once per input when the type is replaceFunction and globally ("g") otherwise, with output
     * wrapped in the open and close symbols. An IOException or the first mismatch returns false;
     * no examples at all returns true.
     */
    public static boolean validateAnswer(int functionType, String regex, String replacement, List<Example> examples, Socket socket){
        if(debug_validateAnswer){
            System.out.println("[*] validate regex = "+regex);
            System.out.println("[*] validate repla = "+replacement);
        }
        for(Example e : examples){
            String[] originals = e.getOriginalWord().split(java.util.regex.Pattern.quote(Problem.delimiterSymbol));
            String answer = originals[1];
            String resp;
            try{
                String flag = (functionType == RegexDependentStringFunction.replaceFunction ? "" : "g");
                resp = ReplaceExecutor.replaceForValidation(regex, replacement, e.getInput(), flag, Problem.outputOpenSymbol, Problem.outputCloseSymbol, socket);
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
            if(debug_validateAnswer){
                System.out.println("[check] '" + resp + "' =? '" + answer + "'" );
            }
            if(!(answer.equals(resp))){
                if(debug_validateAnswer){
                    System.out.println("OK?");
                }
                return false;
            }
        }
        return true;
    }



    /**
     * Each example's derived string must match the compiled RE2J pattern as a whole (matches, not
     * find). The first one that does not ends the check with false.
     */
    public static boolean isFeasibleForExtraction(Node t, List<Example> Pc, int replaceType){
        String regex = toRegexForLightWeightApproximationv2(t, replaceType);
        Pattern p = Pattern.compile(regex);
        for(Example e : Pc){
            String w = toInputStringForLightWeightApproximation(e);
            if(!p.matches(w)){
                return false;
            }
        }
        return true;
    }
    public static String toRegexForLightWeightApproximationv2(Node t, int replaceType){
        return null;
    }
    public static String toRegexForLightWeightApproximation(Node t, int replaceType){
        return null;
    }
    public static String toInputStringForLightWeightApproximation(Example e){
        return null;
    }

    /**
     * A full match ends at w.length() when scanning forward and at 0 otherwise. For w = "abc"
     * scanning forward, a success ending at 3 is kept, while one ending at 2 is moved to summary's
     * failures as bot with its phi kept. The summary's failure list grows as a side effect.
     */
    public static List<EncodeInformation> extractSucceededFullMatch(EncodeSummary summary, String w, int dir){
        int full_matching_final_position = (dir == Node.forward ? w.length() : 0);
        List<EncodeInformation> newSucc = new ArrayList<>();
        for(EncodeInformation info : summary.getSucceeds()){
            if(info.getP() == full_matching_final_position){
                newSucc.add(info);
            } else {
                summary.getFailures().add(new EncodeInformation(EncodeInformation.bot, null, info.getPhi()));
            }
        }
        return newSucc;
    }

    /**
     * Greedily widens each character class that came from a hole. It tries adding every printable
     * ASCII character not already in the class, and keeps an addition only if all examples still
     * validate. Accepted characters accumulate in text and generalizedR, so later trials build on
     * earlier gains. Each class may cost up to 95 full validation runs.
     */
    public static Node generalizeHoleCharSet(int functionType, Node regex, Node replacementForValidation, List<Example> examples, Socket socket){
        //generalization phase.
        Node generalizedR = regex.deepCopy();
        int n = regex.treeSize();
        int validation = 0;
        // Position i, taken from the unwidened tree, remains valid in generalizedR because
        // swapping one Char for another keeps the tree shape.
        for(int i = 1;i <= n;i++){
            Node charSet = regex.getSubtree(i);
            if(charSet instanceof Char && ((Char)charSet).isObtainedFromHole()){
                String text = ((Char) charSet).getCharset();
                assert text != null;
                validation++;
                for(char c = ' '; c < 127; c++){
                    Node tmp = generalizedR.deepCopy();
                    // Membership is checked against the class as first completed, not the widened
                    // text.
                    if(((Char)charSet).in(c)){
                        continue;
                    }
                    Node newCharSet = charSet.deepCopy();
                    // Only bracketed text is widened, by inserting before the closing ']'. The
                    // characters ", \, ] and - are never tried, so no escaping is needed. For
                    // example, "[ab]" with 'c' becomes "[abc]".
                    if(text.startsWith("[") && text.endsWith("]") && c != '\"' && c != '\\' && c != ']' && c != '-'){
                        String tmpText = text.substring(0, text.length()-1) + c + text.substring(text.length()-1);

                        ((Char)newCharSet).set(tmpText);
                        tmp = tmp.replaceSubtree(i, newCharSet);

                        // The full example set must still pass through the executor for the
                        // widened class to replace the current best tree.
                        if(validateAnswer(functionType, tmp, replacementForValidation, examples, socket)){
                            generalizedR = tmp;
                            text = tmpText;
                        }
                    }
                }
            }
        }
        // Every hole-derived class is expected to have been visited exactly once.
        assert validation == regex.countHoleCharSet();
        return generalizedR;
    }

    /**
     * Rewrites each hole-derived class text in a copy of r using simplify. Tree positions are
     * unchanged because each Char is written back at its own index.
     */
    public static Node simplifySetOfCharacter(Node r){
        Node s = r.deepCopy();
        int n = s.treeSize();
        for(int i = 1;i <= n;i++){
            Node charSet = s.getSubtree(i);
            if(charSet instanceof Char && ((Char)charSet).isObtainedFromHole()){
                String text = simplify(((Char)charSet).getCharset());
                ((Char)charSet).set(text);
                s = s.replaceSubtree(i, charSet);
            }
        }
        return s;
    }
    /**
     * Treats the characters between the brackets as a set, measured against the 95 printable ASCII
     * characters. If the complement is strictly smaller, it returns a negated class listing the
     * complement, with \ " ] - escaped. For example, 60 distinct members leave 35 outside, 35 <
     * 60, so a 35-character "[^...]" is produced. Otherwise the text is returned unchanged.
     */
    public static String simplify(String text){
        int printableNum = 95;
        assert text.startsWith("[");
        assert text.endsWith("]");
        Set<Character> S = new HashSet<>();
        for(int i = 1;i < text.length()-1;i++){
            S.add(text.charAt(i));
        }
        if(printableNum - S.size() < S.size()){
            String body = "";
            for(char c = ' '; c < 127; c++){
                if(!S.contains(c)){
                    if(c == '\\' || c == '\"' || c == ']' || c == '-'){
                        body = body + "\\";
                    }
                    body = body + c;
                }
            }
            return "[^"+body+"]";
        } else{
            return text;
        }
    }

    /**
     * Adds the common-class cost model on top of the solver's assertions and solves it as MaxSMT.
     * The resulting per-hole classes are read with completionOfRFixer. Each modified Char in that
     * result is then handed, in tree order and numbered from 1, to
     * answer.emplaceCharObtainedFromHole, and the same answer object is returned. An unsatisfiable
     * instance yields null after an error message.
     */
    public static Node computeRFixerBasedGeneralization(Solver solver, Node templateForRegex, Context ctx, Node answer){
        int n = templateForRegex.countNodes(new Hole().getClass().getSimpleName());
        //make MaxSMT instance.
        Optimize opt = ctx.mkOptimize();
        initConstraintsForCommonCharSet(n, ctx, opt);
        opt.Add(solver.getAssertions());

        if(opt.Check() == Status.SATISFIABLE) {
            Model model = opt.getModel();
            Node ans = completionOfRFixer(templateForRegex, model, ctx);
            System.out.println("ans = " + ans);

            int m = ans.treeSize();
            int cnt = 1;
            for(int i = 1;i <= m;i++){
                Node sub = ans.getSubtree(i);
                if(sub instanceof Char && sub.isModified()){
                    answer.emplaceCharObtainedFromHole(cnt, (Char)sub);
                    cnt++;
                }
            }
            return answer;
        } else {
            assert false;
            System.err.println("[FETAL ERROR] Completion failed... in SynthesizerCommonTools.java");
            return null;
        }
    }
    /**
     * For hole index idx, collects every printable character c whose "v_idx^c" is true, escaping -
     * [ ] \ ^ $. The hole becomes Failure when none is true and a bracket class otherwise. The
     * replacement always targets the first remaining hole, because the previous iteration already
     * filled the one before it. So the idx-th model hole lands in the idx-th tree hole.
     */
    private static Node completionOfRFixer(Node template, Model model, Context ctx){
        int numOfHoles = template.countNodes(new Hole().getClass().getSimpleName());
        for(int idx = 0;idx < numOfHoles;idx++) {
            //printable ascii
            String text = "";
            for (char c = ' '; c <= '~'; c++) {
                boolean res = model.eval(ctx.mkBoolConst("v_" + idx + "^" + c), false).isTrue();
                if (res) {
                    if(c ==  '-' || c ==  '[' || c ==  ']' || c ==  '\\' || c ==  '^' || c ==  '$'){
                        text = text + "\\" + c;
                    } else {
                        text = text + c;
                    }
                }
            }
            Node node = null;
            if(text.isEmpty()){
                node = new Failure();
            } else {
                node = new Char(0, "[" + text + "]");
            }
            template = template.replace(new Hole().getClass().getSimpleName(), 1, node);
        }
        return template;
    }
    /**
     * Sets costs so that completing a whole class is cheaper than listing many of its members.
     * Each member costs 2, and a fully chosen class adds -(2k-3), netting 3. For digits, two
     * required members cost 4 as single characters but 3 as [0-9], so the class wins. A single
     * digit costs 2 and stays alone.
     */
    private static void initConstraintsForCommonCharSet(int numOfHoles, Context ctx, Optimize opt){
        List<String> charSet = new ArrayList<>();
        for(char c = '0';c <= '9';c++){
            charSet.add(""+c);
        }
        initConstraintsForSpecificCommonCharSet(numOfHoles, ctx, opt, charSet, commonCharSetKeyWordNumber);

        charSet = new ArrayList<>();
        for(char c = 'a';c <= 'z';c++){
            charSet.add(""+c);
        }
        initConstraintsForSpecificCommonCharSet(numOfHoles, ctx, opt, charSet, commonCharSetKeyWordAlphaLow);

        charSet = new ArrayList<>();
        for(char c = 'A';c <= 'Z';c++){
            charSet.add(""+c);
        }
        initConstraintsForSpecificCommonCharSet(numOfHoles, ctx, opt, charSet, commonCharSetKeyWordAlphaUpp);

        //w variable for only common char classes.
        for(int idx = 0;idx < numOfHoles;idx++){
            //create
            IntExpr theIntVariable = ctx.mkIntConst("w_" + idx + "^" + commonCharSetKeyWordAlphaW);
            BoolExpr theBoolVariable = ctx.mkBoolConst("v_" + idx + "^" + commonCharSetKeyWordAlphaW);

            BoolExpr theNumBoolVariable = ctx.mkBoolConst("v_" + idx + "^" + commonCharSetKeyWordNumber);
            BoolExpr theAlphaLowBoolVariable = ctx.mkBoolConst("v_" + idx + "^" + commonCharSetKeyWordAlphaLow);
            BoolExpr theAlphaUppBoolVariable = ctx.mkBoolConst("v_" + idx + "^" + commonCharSetKeyWordAlphaUpp);
            {
                // Choosing the word class requires '_' and all 62 letters and digits to be chosen
                // for this hole.
                BoolExpr constraint = ctx.mkBoolConst("v_" + idx + "^_");
                for(char c = 'a';c <= 'z';c++){
                    constraint = ctx.mkAnd(constraint, ctx.mkBoolConst("v_" + idx + "^" + c));
                }
                for(char c = 'A';c <= 'Z';c++){
                    constraint = ctx.mkAnd(constraint, ctx.mkBoolConst("v_" + idx + "^" + c));
                }
                for(char c = '0';c <= '9';c++){
                    constraint = ctx.mkAnd(constraint, ctx.mkBoolConst("v_" + idx + "^" + c));
                }
                constraint = ctx.mkImplies(theBoolVariable, constraint);
                opt.Add(ctx.mkImplies(theBoolVariable, constraint));
            }

            //the weight of /w is 0 when /w is not chosen
            opt.Add(ctx.mkImplies(ctx.mkNot(ctx.mkBoolConst("v_" + idx + "^" + commonCharSetKeyWordAlphaW)), ctx.mkEq(ctx.mkIntConst("w_" + idx + "^" + commonCharSetKeyWordAlphaW), ctx.mkInt(0))));

            //bounding w variable.
            IntExpr maxi = ctx.mkInt(0);
            IntExpr mini = ctx.mkInt(-3);
            IntExpr mini2 = ctx.mkInt(-3);
            {
                int coefs[] = new int[3];
                coefs[2] = coefs[1] = coefs[0] = 1;
                BoolExpr[] bvars = new BoolExpr[3];
                bvars[0] = theNumBoolVariable;
                bvars[1] = theAlphaLowBoolVariable;
                bvars[2] = theAlphaUppBoolVariable;
                // The pseudo-boolean equalities count how many of the three class variables are
                // true. The word-class weight is 0 for zero or one of them and -3 for two or
                // three. With all three classes chosen, 3 + 3 + 3 − 3 gives a total of 6.
                opt.Add(ctx.mkImplies(theBoolVariable,
                        ctx.mkITE(ctx.mkPBEq(coefs, bvars, 0),
                                ctx.mkEq(theIntVariable, maxi),
                                ctx.mkITE(ctx.mkPBEq(coefs, bvars, 1),
                                        ctx.mkEq(theIntVariable, maxi),
                                        ctx.mkITE(ctx.mkPBEq(coefs, bvars, 2),
                                                ctx.mkEq(theIntVariable, mini),
                                                ctx.mkEq(theIntVariable, mini2)))
                        )));
            }
            //objective:
            {
                // Each hole has 66 weight slots: one for the word class, three for the class
                // variables and 62 for the individual letters and digits (10 + 26 + 26).
                IntExpr[] weights = new IntExpr[1 + 3 + 62];
                int ptr = 0;
                weights[ptr++] = ctx.mkIntConst("w_" + idx + "^" + commonCharSetKeyWordAlphaW);

                weights[ptr++] = ctx.mkIntConst("w_" + idx + "^" + commonCharSetKeyWordNumber);
                weights[ptr++] = ctx.mkIntConst("w_" + idx + "^" + commonCharSetKeyWordAlphaLow);
                weights[ptr++] = ctx.mkIntConst("w_" + idx + "^" + commonCharSetKeyWordAlphaUpp);

                for (char c = '0'; c <= '9'; c++) {
                    weights[ptr++] = ctx.mkIntConst("w_" + idx + "^" + c);
                }
                for (char c = 'a'; c <= 'z'; c++) {
                    weights[ptr++] = ctx.mkIntConst("w_" + idx + "^" + c);
                }

                for (char c = 'A'; c <= 'Z'; c++) {
                    weights[ptr++] = ctx.mkIntConst("w_" + idx + "^" + c);
                }
                assert ptr == weights.length;

                // One minimisation objective is added per hole, in hole order. Z3's Optimize
                // weighs several objectives lexicographically by default.
                opt.MkMinimize(ctx.mkAdd(weights));
            }
        }
    }
    /**
     * For each hole, choosing the class variable forces every member to be chosen. Member weights
     * are non-negative and equal 2 when chosen, so minimisation leaves unchosen members at 0. The
     * class weight is 0 when the class is unchosen and -(2k−3) when chosen, which is -17 for ten
     * digits and -49 for 26 letters.
     */
    private static void initConstraintsForSpecificCommonCharSet(int numOfHoles, Context ctx, Optimize opt, List<String> charSet, String keyName){
        BoolExpr constraint = null;
        for(int idx = 0;idx < numOfHoles;idx++) {
            //Bool(ch)/Int(weight)
            BoolExpr charSetVariable = ctx.mkBoolConst("v_" + idx + "^" + keyName);
            {
                BoolExpr charSetConstraint = null;
                IntExpr[] intVariables = new IntExpr[charSet.size()];
                int tmp_i = 0;
                for (String c : charSet) {
                    BoolExpr v = ctx.mkBoolConst("v_" + idx + "^" + c);
                    if(charSetConstraint == null){
                        charSetConstraint = v;
                    } else {
                        charSetConstraint = ctx.mkAnd(charSetConstraint, v);
                    }

                    IntExpr w = ctx.mkIntConst("w_" + idx + "^" + c);
                    opt.Add(ctx.mkLe(ctx.mkInt(0), w));
                    intVariables[tmp_i++] = w;

                    BoolExpr eqnWeight2 = ctx.mkImplies(v, ctx.mkEq(w, ctx.mkInt(2)));
                    if(constraint == null){
                        constraint = eqnWeight2;
                    } else{
                        constraint = ctx.mkAnd(constraint, eqnWeight2);
                    }
                }
                charSetConstraint = ctx.mkImplies(charSetVariable, charSetConstraint);
                if(constraint == null){
                    constraint = charSetConstraint;
                } else {
                    constraint = ctx.mkAnd(constraint, charSetConstraint);
                }

                IntExpr charSetWeight = ctx.mkIntConst("w_" + idx + "^" + keyName);
                //whenever charSetVariable is false, charSetWeight should be 0.
                opt.Add(ctx.mkImplies(ctx.mkNot(charSetVariable), ctx.mkEq(charSetWeight, ctx.mkInt(0))));

                BoolExpr eqnWeight = ctx.mkEq(charSetWeight, ctx.mkInt(-1*(charSet.size()*2-3)));
                constraint = ctx.mkAnd(constraint, ctx.mkImplies(charSetVariable, eqnWeight));

                //limit implication.
                opt.Assert(constraint);

            }
        }
    }
    /**
     * The name starts with "v(br)_", so completion reads it as an integer, and its id sits between
     * '_' and '^'. Its value becomes the fst of the hole's bound pair.
     */
    public static String getVariableNameOfHoleOfRepeatLeft(int index){
        return "v(br)_" + index + "^▷";
    }

    /**
     * Same format as the left variant; its value becomes the snd of the hole's bound pair.
     */
    public static String getVariableNameOfHoleOfRepeatRight(int index){
        return "v(br)_" + index + "^◁";
    }
    /**
     * The "(pr)" marker makes completion store this boolean as a priority, not as a character.
     */
    public static String getVariableNameOfRepeatPriority(int index){
        return "v(pr)_" + index + "^pm";
    }

    /**
     * The "v(qu)_" prefix is in neither of completion's prefix lists, so completion skips these
     * quantifier-choice variables.
     */
    public static String getVariableNameOfQuantifierForOption(int index){
        return "v(qu)_" + index + "^?";
    }

    public static String getVariableNameOfQuantifierForStar(int index){
        return "v(qu)_" + index + "^*";
    }

    public static String getVariableNameOfQuantifierForPlus(int index){
        return "v(qu)_" + index + "^+";
    }
}
