/*
 * Wraps a regex AST and produces its one-step neighbours for a search that ranks candidates by
 * cost. Each public method walks every node of this.regex by its 1-based id, from 1 up to
 * treeSize(), resolving each id with getSubtree. For each applicable edit it builds a new tree and
 * wraps it as a new Regex inside a Candidate that carries an integer edit cost. The edits fill
 * holes with components, turn leaves or subtrees into holes, delete or insert nodes, wrap operands
 * in capturing groups, and toggle quantifier priority. Every method returns an empty list unless
 * repairTarget includes the regex, and most of them skip nodes whose isModified() is true.
 */
package synthesis.base;

import java.util.ArrayList;
import java.util.List;

import regex.ast.Any;
import regex.ast.ArrayChoice;
import regex.ast.ArraySequence;
import regex.ast.AssertionDollar;
import regex.ast.AssertionHat;
import regex.ast.Backreference;
import regex.ast.CapturingGroup;
import regex.ast.Char;
import regex.ast.Choice;
import regex.ast.Empty;
import regex.ast.Failure;
import regex.ast.Hole;
import regex.ast.Node;
import regex.ast.NonWordBoundary;
import regex.ast.Option;
import regex.ast.Plus;
import regex.ast.QuantifierHole;
import regex.ast.Repeat;
import regex.ast.Star;
import regex.ast.Unsupported;
import regex.ast.WordBoundary;

import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Problem;
import synthesis.SynthesizerCommonTools;

import util.Utils;

// Each function that is not named 'enumerate' is a deterministic expansion computing all possibilities.
public class Regex {
    /**
     * The regular expression AST
     */
    public Node regex;

    /**
     * The regex template with ^ and $ inserted where possible
     */
    public Node regex_2;

    /**
     * Cached constraint encoding summaries for this regex.
     */
    private List<List<EncodeSummaryWithAllCaps>> constraintCache= null;

    public Regex(Node regex) {
        this.regex = regex;
    }

    public Node get(){
        return this.regex;
    }

    /**
     * Only the AST reference is replaced; constraintCache keeps whatever list was stored before.
     */
    public void set(Node regex){
        this.regex = regex;
    }

    public void setConstraintCache(List<List<EncodeSummaryWithAllCaps>> result){
        this.constraintCache = result;
    }

    /**
     * Delegates to the static expander on this.regex. The result is a list of new Regex objects,
     * and this instance's regex field is not reassigned.
     */
    public List<Candidate<Regex>> expandHoles(List<Node> components, int repairTarget) {
        List<Candidate<Regex>> regexCandidates = expandHolesOfRegexTemplate(this.regex, components, repairTarget);
        return regexCandidates;
    }

    /**
     * Deterministically expand regex template with only holes
     *
     * @param templateForRegex             Regex tree template according to current template AST
     * @param components      basic element used to expand the hole
     * @param repairTarget The target of replacement
     * @return All possible valid Regex template trees
     */
    private static List<Candidate<Regex>> expandHolesOfRegexTemplate(Node templateForRegex, List<Node> components, int repairTarget) {
        List<Candidate<Regex>> candidates = new ArrayList<>();
        // The simple class name of CapturingGroup is the key countNodes uses to count nodes by
        // type.
        String capName = (new CapturingGroup(0)).getClass().getSimpleName();

        // VERY IMPORTANT: m is calculated BEFORE expansion;
        // i.e., capturing group nodes after expansion will not modify m!
        int m = templateForRegex.countNodes(capName);
        // templateForRegex is never reassigned below, and every candidate is derived from it. Node
        // ids 1..treeSize therefore keep pointing at the same nodes across all iterations of the
        // loop.
        int treeSize = templateForRegex.treeSize();

        // Holes in the regex are filled only when the regex is a repair target. For a
        // replacement-only repair, the method returns an empty list.
        if (repairTarget == Problem.repairRegexOnly || repairTarget == Problem.repairRegexAndReplacement) {
            for (int NodeId = 1; NodeId <= treeSize; NodeId++) {
                Node subTree = templateForRegex.getSubtree(NodeId);
                // Only Hole nodes are expanded, and each candidate fills exactly one hole. A
                // template with two holes and k usable components can therefore yield up to 2k
                // candidates.
                if (subTree instanceof Hole) {
                    for (Node component : components) {
                        // A Backreference component is not inserted as given. It becomes one
                        // candidate per capturing group counted before expansion, each at cost 0.
                        // For example, m = 2 gives a backreference to group 1 and one to group 2
                        // in place of the hole; m = 0 gives nothing.
                        if (component instanceof Backreference) {
                            for (int i = 0; i < m; i++) {
                                // Group numbers are 1-based, so loop index i maps to group i + 1.
                                Node newTemplateForRegex = templateForRegex.replaceSubtree(NodeId, new Backreference(0, i + 1));
                                candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 0));
                            }
                        } else {

                            // After inserting a newly generated nodes (i.e., Holes), we have the following constraints:
                            Node parent = templateForRegex.getParent(NodeId);
                            // 1. if inside the lookaround, some operations are already applied to the lookaround,
                            //    then the inner-expression should be more restricted to avoid too many possible expansions.
                            if (Utils.isLookaround(component) && parent != null && (Utils.isLookaround(parent)) && parent.isModified()) {
                                // Under a modified positive lookaround, every lookaround component
                                // is skipped. Under a modified negative lookaround, a
                                // positive-lookaround component is skipped. Any lookaround
                                // component is also skipped when the node returned by
                                // getIthParent(NodeId, 2) is a negative lookaround.
                                if (Utils.isPositiveLookaround(parent) || (Utils.isNegativeLookaround(parent) &&
                                        (Utils.isPositiveLookaround(component) || Utils.isNegativeLookaround(templateForRegex.getIthParent(NodeId, 2))))) {
                                    continue;
                                }
                            }
                            // 2. Skip `^/$/empty/fail/\b/\B/*` directly under a modified positive lookaround,
                            // and `empty/fail/\b/\B/*` directly under a modified negative lookaround
                            if (parent != null && parent.isModified() && Utils.isPositiveLookaround(parent) &&
                                    (component instanceof AssertionHat ||
                                            component instanceof AssertionDollar ||
                                            component instanceof Empty ||
                                            component instanceof Failure ||
                                            component instanceof WordBoundary ||
                                            component instanceof NonWordBoundary ||
                                            component instanceof Star)) {
                                // Anchors, Empty, Failure, word-boundary assertions and Star are
                                // all dropped directly under a modified positive lookaround.
                                continue;
                            } else if (parent != null && parent.isModified() && Utils.isNegativeLookaround(parent)) {
                                // Under a modified negative lookaround the anchors ^ and $ are
                                // still allowed; the other five kinds are dropped.
                                if (component instanceof Empty ||
                                        component instanceof Failure ||
                                        component instanceof WordBoundary ||
                                        component instanceof NonWordBoundary ||
                                        component instanceof Star) {
                                    continue;
                                }
                            }
                            // 3. avoid inserting existential and repetition operator if already under an existential/a repetition operator
                            if (Node.useAvoidBadPracticeOptimization && (component instanceof Star || component instanceof Plus || component instanceof Repeat || component instanceof QuantifierHole)) {
                                if (templateForRegex.isNestedBy(NodeId, (new Star(0)).getClass().getSimpleName()) ||
                                        templateForRegex.isNestedBy(NodeId, (new Plus(0)).getClass().getSimpleName()) ||
                                        templateForRegex.isNestedBy(NodeId, (new Repeat(0)).getClass().getSimpleName()) ||
                                        templateForRegex.isNestedBy(NodeId, (new QuantifierHole(0)).getClass().getSimpleName())) {
                                    continue;
                                }
                            }
                            // The component is placed only after the filters pass. Any tree for
                            // which hasInvalidStructure() is true is discarded without producing a
                            // candidate.
                            Node newTemplateForRegex = templateForRegex.replaceSubtree(NodeId, component);
                            if (!newTemplateForRegex.hasInvalidStructure()) {
                                // Choice components skip constraint generation
                                boolean skipConstraintGeneration = false;
                                // Candidates from choice components carry a flag so that later
                                // stages skip constraint generation for them. Every other
                                // component leaves the flag false.
                                if (component instanceof Choice || component instanceof ArrayChoice) {
                                    skipConstraintGeneration = true;
                                }
                                if (component instanceof CapturingGroup) {
                                    // Adding a group changes the set of groups in the tree, so
                                    // initCaptureIndex is run on the whole new template.
                                    newTemplateForRegex.initCaptureIndex();
                                }
                                // Cost grows with the component's size. A one-node component gives
                                // 0, a two-node component gives 1, and a three-node component
                                // gives 2. The assert records that larger components are not
                                // expected, but it only checks when assertions are enabled.
                                int cost = component.treeSize() - 1;

                                assert (0 <= cost && cost <= 2);

                                // The three-argument Candidate constructor carries the skip flag
                                // computed above.
                                candidates.add(new Candidate<>(new Regex(newTemplateForRegex), cost, skipConstraintGeneration));
                            }
                        }
                    }
                }
            }
        }
        return candidates;
    }

    // Replace each unmodified leaf with a hole, a backreference or empty, each with cost 2
    public List<Candidate<Regex>> addHoles(final int repairTarget) {
        List<Candidate<Regex>> candidates = new ArrayList<>();
        int n = this.regex.treeSize();
        if (repairTarget == Problem.repairRegexOnly || repairTarget == Problem.repairRegexAndReplacement) {
            for (int i = 1; i <= n; i++) {
                // Each unmodified leaf of the listed kinds yields 2 + m candidates, all at cost 2:
                // one Hole, one backreference per capturing group and one Empty. For example, a
                // tree with one unmodified Char and one group gives three candidates.
                Node subTree = this.regex.getSubtree(i);
                if (!subTree.isModified() &&
                        (subTree instanceof Any ||
                                subTree instanceof AssertionDollar ||
                                subTree instanceof AssertionHat ||
                                subTree instanceof Backreference ||
                                subTree instanceof Char ||
                                subTree instanceof Empty ||
                                subTree instanceof Failure ||
                                subTree instanceof Unsupported ||
                                subTree instanceof WordBoundary ||
                                subTree instanceof NonWordBoundary)) {
                    Node newTemplateForRegex = this.regex.replaceSubtree(i, new Hole());
                    candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 2));
                    String capName = (new CapturingGroup(0)).getClass().getSimpleName();
                    // m is recounted on the unchanged this.regex for each leaf, so backreference
                    // numbers 1..m refer to the groups present before the edit. The leaf being
                    // replaced may itself be a Backreference.
                    int m = this.regex.countNodes(capName);

                    for (int j = 0; j < m; j++) {
                        Node newTemplateForBackref = this.regex.replaceSubtree(i, new Backreference(0, j + 1));
                        candidates.add(new Candidate<>(new Regex(newTemplateForBackref), 2));
                    }
                    Node newTemplateForEmpty = this.regex.replaceSubtree(i, new Empty());
                    candidates.add(new Candidate<>(new Regex(newTemplateForEmpty), 2));
                }
            }
        }
        return candidates;
    }

    // Delete all applicable nodes:
    // (1) unary operator -> removed with cost 1
    // (2) nullary node inside a choice/sequence -> removed with cost 2
    public List<Candidate<Regex>> enumerateDelete(final int repairTarget) {
        List<Candidate<Regex>> candidates = new ArrayList<>();
        int n = this.regex.treeSize();
        if (repairTarget == Problem.repairRegexOnly || repairTarget == Problem.repairRegexAndReplacement) {
            for (int i = 1; i <= n; i++) {
                Node subTree = this.regex.getSubtree(i);
                // Modified nodes are never offered for deletion.
                if (!subTree.isModified()) {
                    if (Utils.isUnary(subTree)) {
                        // Removing a unary operator costs 1, half the cost of removing a leaf.
                        Node newTemplateForRegex = this.regex.removeNode(i);
                        candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 1));
                    }
                    else if (Utils.isNullary(subTree)) {
                        // Delete nullary nodes only when their parent is a choice/sequence
                        Node parent = this.regex.getParent(i);
                        // A nullary node is removed only when it has a parent and that parent is a
                        // choice or sequence (isVaryingArity). A leaf that is the root, or that
                        // sits under a fixed-arity parent, is kept.
                        if (parent !=null && Utils.isVaryingArity(parent)) {
                            Node newTemplateForRegex = this.regex.removeNode(i);
                            candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 2));
                        }
                    }
                }
            }
        }
        return candidates;
    }

    // insert (capturing) groups naively
    // naively insertion: wrap the selected node, or a contiguous range of its operands, in capturing parenthesis
    public List<Candidate<Regex>> enumerateCaptureInsertionNaively(final int repairTarget) {
        List<Candidate<Regex>> candidates = new ArrayList<>();
        int n = this.regex.treeSize();
        if (repairTarget == Problem.repairRegexOnly || repairTarget == Problem.repairRegexAndReplacement) {
            for (int i = 1; i <= n; i++) {
                Node subTree = this.regex.getSubtree(i);
                // Nodes that are capturing groups, or whose parent is one, are skipped. This
                // prevents a group from being wrapped directly in another group.
                if (!subTree.isModified() && !((subTree instanceof CapturingGroup) ||
                        (this.regex.getParent(i) instanceof CapturingGroup))) {
                    if (Utils.isVaryingArity(subTree)) {
                        int m = 0;
                        // A varying-arity node is read as an ArrayChoice when it is one, and as an
                        // ArraySequence otherwise.
                        if (subTree instanceof ArrayChoice) {
                            m = ((ArrayChoice) subTree).getSizeOfNodes();
                        } else {
                            m = ((ArraySequence) subTree).getSizeOfNodes();
                        }
                        // Ranges are inclusive [L, R] with R > L, so each range groups at least
                        // two consecutive operands. Single operands are grouped when the loop
                        // visits them as subtrees of their own. Example: four operands a b c d
                        // give six ranges; L = 1, R = 2 yields a(bc)d, and L = 0, R = 3 wraps all
                        // four into one operand.
                        for (int L = 0; L < m; L++) {
                            for (int R = L + 1; R < m; R++) {
                                List<Node> arrFro = new ArrayList<>();
                                List<Node> arrMid = new ArrayList<>();
                                List<Node> arrBac = new ArrayList<>();
                                // Every operand passes through deepCopy before it is placed in the
                                // front, middle or back list.
                                for (int k = 0; k < m; k++) {
                                    // deep copy all nodes
                                    if (k < L) {
                                        if (subTree instanceof ArrayChoice) {
                                            arrFro.add(((ArrayChoice) subTree).getNodes().get(k).deepCopy());
                                        } else {
                                            arrFro.add(((ArraySequence) subTree).getNodes().get(k).deepCopy());
                                        }
                                    } else if (L <= k && k <= R) {
                                        if (subTree instanceof ArrayChoice) {
                                            arrMid.add(((ArrayChoice) subTree).getNodes().get(k).deepCopy());
                                        } else {
                                            arrMid.add(((ArraySequence) subTree).getNodes().get(k).deepCopy());
                                        }
                                    } else {
                                        if (subTree instanceof ArrayChoice) {
                                            arrBac.add(((ArrayChoice) subTree).getNodes().get(k).deepCopy());
                                        } else {
                                            arrBac.add(((ArraySequence) subTree).getNodes().get(k).deepCopy());
                                        }
                                    }

                                }
                                // get the inner array choice/sequence
                                Node newSubTreeBase = null;
                                if (subTree instanceof ArrayChoice) {
                                    // The middle range keeps the parent's kind, so a range taken
                                    // from a choice becomes a nested choice. For example, a|b|c|d
                                    // with L = 1, R = 2 gives a|(b|c)|d.
                                    newSubTreeBase = new ArrayChoice(0, arrMid);
                                } else {
                                    newSubTreeBase = new ArraySequence(0, arrMid);
                                }
                                // wrap in parenthesis
                                newSubTreeBase = new CapturingGroup(0, newSubTreeBase);
                                // insert the newly wrapped array choice/array sequence in the place of the original array choice/array sequence
                                List<Node> newArr = new ArrayList<>();
                                // add front
                                for (Node fro : arrFro) {
                                    newArr.add(fro.deepCopy());
                                }
                                // add mid
                                newArr.add(newSubTreeBase);
                                for (Node bac : arrBac) {
                                    newArr.add(bac.deepCopy());
                                }
                                Node newTemplateForRegex;
                                if (subTree instanceof ArrayChoice) {
                                    // The rebuilt choice or sequence takes the place of node i.
                                    // Its operands are the front operands, then the single group,
                                    // then the back operands.
                                    newTemplateForRegex = this.regex.replaceSubtree(i, new ArrayChoice(0, newArr));
                                } else {
                                    newTemplateForRegex = this.regex.replaceSubtree(i, new ArraySequence(0, newArr));
                                }
                                // Adding a group changes the set of groups, so initCaptureIndex is
                                // run on the whole new tree. These candidates cost 0.
                                newTemplateForRegex.initCaptureIndex();
                                candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 0));
                            }
                        }
                    } else {
                        // A node that is not a choice or sequence is wrapped whole.
                        // insertUnaryOperator places the new group at node i, and the result is
                        // kept only if hasInvalidStructure() is false.
                        Node cap = new CapturingGroup(0, subTree.deepCopy());
                        Node newTemplateForRegex = this.regex.insertUnaryOperator(i, cap);
                        if (!newTemplateForRegex.hasInvalidStructure()) {
                            newTemplateForRegex.initCaptureIndex();
                            candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 0));
                        }
                    }
                }
            }
        }
        return candidates;
    }

    // Generate possible pre-hole candidates by inserting nodes to the template
    // Insert all applicable nodes:
    // (1) put a unary operator on top of the subtree e.g. ^ -> ^? with cost 1
    // (2) wrap a range of operands of a choice/sequence in a unary operator with cost 1
    // (3) insert a hole to any place inside the subtree with cost 2,
    //     e.g. acyb -> ac(**)yb with cost 2
    // (4) insert a hole as an operand of a new choice/sequence around the subtree, e.g. x -> (**)|x or x|(**) with cost 2.
    public List<Candidate<Regex>> enumerateInsert(final int repairTarget) {
        // The unary operator components come from SynthesizerCommonTools. Each use passes through
        // deepCopy, so one component object is not placed into several candidate trees.
        List<Node> unaryComponents = SynthesizerCommonTools.getUnaryComponents();
        List<Candidate<Regex>> candidates = new ArrayList<>();
        int n = this.regex.treeSize();
        if (repairTarget == Problem.repairRegexOnly || repairTarget == Problem.repairRegexAndReplacement) {
            for (int i = 1; i <= n; i++) {
                Node subTree = this.regex.getSubtree(i);
                // The insertion kinds below apply only to unmodified nodes. Each kind adds its
                // candidates independently, so a single choice or sequence can produce many
                // candidates.
                if (!subTree.isModified()) {
                    // Base(Filter)(1): insert unary as parent
                    // template[subTree] -> template[ U(subTree) ] with cost 1
                    for (Node component : unaryComponents) {
                        Node newTemplateForRegex = this.regex.insertUnaryOperator(i, component.deepCopy());
                        // Results that fail hasInvalidStructure() are dropped. A capturing-group
                        // wrapper also needs initCaptureIndex on the new tree.
                        if (!newTemplateForRegex.hasInvalidStructure()) {
                            if (component instanceof CapturingGroup) {
                                newTemplateForRegex.initCaptureIndex();
                            }
                            candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 1));
                        }
                    }
                    // Base(Filter)(2): wrap a range of children in a unary operator
                    // template[subTree[child1,…,childN]] -> template[ subTree[…,U(childL,…,childR),…] ] with cost 1
                    if (Utils.isVaryingArity(subTree)) {
                        int arraySize = 0;
                        if (subTree instanceof ArrayChoice) {
                            arraySize = ((ArrayChoice) subTree).getSizeOfNodes();
                        } else {
                            arraySize = ((ArraySequence) subTree).getSizeOfNodes();
                        }
                        // rightStart is the inclusive end of the range, so every range covers at
                        // least two operands. With three operands the ranges are [0,1], [0,2] and
                        // [1,2]. Each range yields one candidate per unary component plus one
                        // candidate with a trailing hole.
                        for (int leftEnd = 0; leftEnd < arraySize; leftEnd++) {
                            for (int rightStart = leftEnd + 1; rightStart < arraySize; rightStart++) {
                                List<Node> arrayOfNodesInFront = new ArrayList<>();
                                List<Node> arrayOfNodesInMid = new ArrayList<>();
                                List<Node> arrayOfNodesInBack = new ArrayList<>();
                                for (int k = 0; k < arraySize; k++) {
                                    // deep copy all nodes
                                    if (k < leftEnd) {
                                        arrayOfNodesInFront.add(Utils.getKthElementFromVaryingArityOperator(subTree,k).deepCopy());
                                    } else if (leftEnd <= k && k <= rightStart) {
                                        arrayOfNodesInMid.add(Utils.getKthElementFromVaryingArityOperator(subTree,k).deepCopy());
                                    } else {
                                        arrayOfNodesInBack.add(Utils.getKthElementFromVaryingArityOperator(subTree,k).deepCopy());
                                    }
                                }
                                // The front, middle and back lists are built once per range and
                                // reused for every component. They are copied again inside the
                                // loop, so the candidates do not share these nodes.
                                for (Node component : unaryComponents) {
                                    // get the part of inner array choice/sequence
                                    Node newSubTreeBase = null;
                                    if (subTree instanceof ArrayChoice) {
                                        newSubTreeBase = new ArrayChoice(0, arrayOfNodesInMid);
                                    } else {
                                        newSubTreeBase = new ArraySequence(0, arrayOfNodesInMid);
                                    }
                                    // wrap in a unary operator
                                    Node wrappedSubTree = component.deepCopy();
                                    Utils.setE(wrappedSubTree, newSubTreeBase.deepCopy());
                                    // insert the newly wrapped array choice/sequence in the place of the original array choice/sequence
                                    List<Node> newArr = new ArrayList<>();
                                    // add left
                                    for (Node fro : arrayOfNodesInFront) {
                                        newArr.add(fro.deepCopy());
                                    }
                                    // add mid
                                    newArr.add(wrappedSubTree);
                                    // add right
                                    for (Node bac : arrayOfNodesInBack) {
                                        newArr.add(bac.deepCopy());
                                    }
                                    Node newSubTree = null;
                                    if (subTree instanceof ArrayChoice) {
                                        newSubTree = new ArrayChoice(0, newArr);
                                    } else {
                                        newSubTree = new ArraySequence(0, newArr);
                                    }

                                    // The rebuilt node keeps the parent's kind and replaces node
                                    // i. For example, wrapping range [0,1] of sequence a b c in a
                                    // unary component U gives U(ab) c.
                                    Node newTemplateForRegex = this.regex.replaceSubtree(i, newSubTree);
                                    candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 1));
                                }
                                // insert a hole as the last operand of this node
                                // with cost 2
                                Node newSubTreeBase = subTree instanceof ArrayChoice ? new ArrayChoice(0, arrayOfNodesInMid) : new ArraySequence(0, arrayOfNodesInMid);
                                Node newSubTreeTail = new ArraySequence(0, newSubTreeBase.deepCopy(), new Hole());
                                List<Node> newArrTail = new ArrayList<>();
                                // add left
                                for (Node fro : arrayOfNodesInFront) {
                                    newArrTail.add(fro.deepCopy());
                                }
                                // add mid
                                newArrTail.add(newSubTreeTail);
                                // add right
                                for (Node bac : arrayOfNodesInBack) {
                                    newArrTail.add(bac.deepCopy());
                                }
                                Node newTemplateForRegex = this.regex.replaceSubtree(i, subTree instanceof ArrayChoice ? new ArrayChoice(0, newArrTail) : new ArraySequence(0, newArrTail));

                                candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 2));
                            }
                        }
                    }
                    // Base(Filter)(3): place hole inside the subtree
                    // add a hole as the i-th argument of this element with cost 2
                    // template[subTree[child1,…,childN]] -> template[ subTree[child1,…,childi-1,*,childi,…,childN] ]
                    if (Utils.isVaryingArity(subTree)) {
                        int arraySize = 0;
                        if (subTree instanceof ArrayChoice) {
                            arraySize = ((ArrayChoice) subTree).getSizeOfNodes();
                        } else {
                            arraySize = ((ArraySequence) subTree).getSizeOfNodes();
                        }
                        // "<= arraySize" also includes the position after the last element
                        for (int hole_i = 0; hole_i <= arraySize; hole_i++) {
                            // The hole is added to the operand list of newSubTree, the deepCopy
                            // result, not to subTree. Positions 0..arraySize give arraySize + 1
                            // candidates: for a|b these are (**)|a|b, a|(**)|b and a|b|(**).
                            Node newSubTree = subTree.deepCopy();
                            if (subTree instanceof ArrayChoice) {
                                ((ArrayChoice) newSubTree).getNodes().add(hole_i, new Hole());
                            } else {
                                ((ArraySequence) newSubTree).getNodes().add(hole_i, new Hole());
                            }
                            Node newTemplateForRegex = this.regex.replaceSubtree(i, newSubTree);
                            candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 2));
                        }

                    }

                    // insert a hole as the first/last operand of a range of this choice node
                    // with cost 2
                    if (subTree instanceof ArrayChoice) {
                        // Choice-only variant: for each range of at least two operands, one
                        // candidate puts a hole before the nested range choice and one puts it
                        // after, each inside a new two-operand sequence. For example, a|b|c with
                        // range [0,1] gives ((**)(a|b))|c and ((a|b)(**))|c.
                        int arraySize = ((ArrayChoice) subTree).getSizeOfNodes();
                        for (int leftEnd = 0; leftEnd < arraySize; leftEnd++) {
                            for (int rightStart = leftEnd + 1; rightStart < arraySize; rightStart++) {
                                List<Node> arrayOfNodesInFront = new ArrayList<>();
                                List<Node> arrayOfNodesInMid = new ArrayList<>();
                                List<Node> arrayOfNodesInBack = new ArrayList<>();
                                for (int k = 0; k < arraySize; k++) {
                                    // deep copy all nodes
                                    if (k < leftEnd) {
                                        arrayOfNodesInFront.add(((ArrayChoice) subTree).getNodes().get(k).deepCopy());
                                    } else if (leftEnd <= k && k <= rightStart) {
                                        arrayOfNodesInMid.add(((ArrayChoice) subTree).getNodes().get(k).deepCopy());
                                    } else {
                                        arrayOfNodesInBack.add(((ArrayChoice) subTree).getNodes().get(k).deepCopy());
                                    }
                                }
                                // insert a hole as the first operand of this choice node
                                // get the part of inner array choice/sequence
                                Node newSubTreeBase = new ArrayChoice(0, arrayOfNodesInMid);
                                Node newSubTreeFront = new ArraySequence(0, new Hole(), newSubTreeBase.deepCopy());
                                List<Node> newArr = new ArrayList<>();
                                // add left
                                for (Node fro : arrayOfNodesInFront) {
                                    newArr.add(fro.deepCopy());
                                }
                                // add mid
                                newArr.add(newSubTreeFront);
                                // add right
                                for (Node bac : arrayOfNodesInBack) {
                                    newArr.add(bac.deepCopy());
                                }
                                // The front variant replaces node i with a choice built from the
                                // front operands, the hole-then-range sequence, and the back
                                // operands.
                                Node newTemplateForRegex = this.regex.replaceSubtree(i, new ArrayChoice(0, newArr));
                                // add cost
                                candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 2));

                                // insert a hole as the last operand of this choice node
                                Node newSubTreeTail = new ArraySequence(0, newSubTreeBase.deepCopy(), new Hole());
                                List<Node> newArrTail = new ArrayList<>();
                                // add left
                                for (Node fro : arrayOfNodesInFront) {
                                    newArrTail.add(fro.deepCopy());
                                }
                                // add mid
                                newArrTail.add(newSubTreeTail);
                                // add right
                                for (Node bac : arrayOfNodesInBack) {
                                    newArrTail.add(bac.deepCopy());
                                }
                                // The tail variant is built from fresh copies of the same lists,
                                // so it shares no operand objects with the front variant.
                                Node newTemplateTail = this.regex.replaceSubtree(i, new ArrayChoice(0, newArrTail));
                                // add cost
                                candidates.add(new Candidate<>(new Regex(newTemplateTail), 2));
                            }
                        }
                    }

                    // wrap a subtree that is neither choice nor sequence into a new choice/sequence with a hole
                    // as the first / last element, with cost 2
                    if (!Utils.isVaryingArity(subTree)) {
                        // a -> (**)|a
                        List<Node> arr = new ArrayList<>();
                        // Any node that is not a choice or sequence gets exactly four cost-2
                        // candidates here. Each puts a copy of the node beside a new hole in a
                        // two-operand choice or sequence.
                        arr.add(new Hole());
                        arr.add(subTree.deepCopy());
                        Node newTemplateForRegex = this.regex.replaceSubtree(i, new ArrayChoice(0, arr));
                        candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 2));
                        // a -> a|(**)
                        List<Node> arrChoiceSubFirst = new ArrayList<>();
                        arrChoiceSubFirst.add(subTree.deepCopy());
                        arrChoiceSubFirst.add(new Hole());
                        Node newTemplateChoiceHoleLast = this.regex.replaceSubtree(i, new ArrayChoice(0, arrChoiceSubFirst));
                        candidates.add(new Candidate<>(new Regex(newTemplateChoiceHoleLast), 2));
                        // a -> (**)a
                        List<Node> arrSeqHoleFirst = new ArrayList<>();
                        arrSeqHoleFirst.add(new Hole());
                        arrSeqHoleFirst.add(subTree.deepCopy());
                        Node newTemplateSeqHoleFirst = this.regex.replaceSubtree(i, new ArraySequence(0, arrSeqHoleFirst));
                        candidates.add(new Candidate<>(new Regex(newTemplateSeqHoleFirst), 2));
                        // a -> a(**)
                        List<Node> arrSeqHoleLast = new ArrayList<>();
                        arrSeqHoleLast.add(subTree.deepCopy());
                        arrSeqHoleLast.add(new Hole());
                        Node newTemplateSeqHoleLast = this.regex.replaceSubtree(i, new ArraySequence(0, arrSeqHoleLast));
                        candidates.add(new Candidate<>(new Regex(newTemplateSeqHoleLast), 2));
                    }
                }
            }
        }
        return candidates;
    }

    // Generate possible candidates by changing the priority
    // Change all applicable nodes:
    // (1) quantifier (star/option/plus/repeat) -> the quantifier with the other priority, cost 1
    public List<Candidate<Regex>> enumerateChangePriority(final int repairTarget) {
        List<Candidate<Regex>> candidates = new ArrayList<>();
        int n = this.regex.treeSize();
        if (repairTarget == Problem.repairRegexOnly || repairTarget == Problem.repairRegexAndReplacement) {
            for (int i = 1; i <= n; i++) {
                Node subTree = this.regex.getSubtree(i);
                if (!subTree.isModified()) {
                    // Only Star, Option, Plus and Repeat are toggled. togglePriority acts on a
                    // deepCopy of the node, which then replaces node i, giving one cost-1
                    // candidate for each unmodified quantifier.
                    if (subTree instanceof Star ||
                            subTree instanceof Option ||
                            subTree instanceof Plus ||
                            subTree instanceof Repeat) {
                        // toggle the priority
                        Node newSubTree = subTree.deepCopy();
                        newSubTree.togglePriority();
                        Node newTemplateForRegex = this.regex.replaceSubtree(i, newSubTree);
                        candidates.add(new Candidate<>(new Regex(newTemplateForRegex), 1));
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * Turns single nodes into holes. Every node that SynthesizerCommonTools.reducibleToHole
     * accepts, apart from the two skips below, is replaced by a Hole, and the cost depends on the
     * removed node's arity.
     */
    public List<Candidate<Regex>> addOrReduceHoles(final int repairTarget) {
        List<Candidate<Regex>> candidates = new ArrayList<>();
        int n = this.regex.treeSize();
        if (repairTarget == Problem.repairRegexOnly || repairTarget == Problem.repairRegexAndReplacement) {
            for (int i = 1; i <= n; i++) {
                Node subTree = this.regex.getSubtree(i);
                if (SynthesizerCommonTools.reducibleToHole(subTree)) {
                    // A modified nullary node other than a Hole is not reduced again. Modified
                    // unary or wider nodes, and existing holes, can still be reduced.
                    if (subTree.isModified() &&
                            !(subTree instanceof Hole) &&
                            Utils.isNullary(subTree)) {
                        continue;
                    }
                    // While Node.useHatDollarInsertion is off, ^ and $ anchors whose cannotReduce
                    // flag is set are kept. While it is on, the flag is ignored here.
                    if (!Node.useHatDollarInsertion) {
                        if (subTree instanceof AssertionHat && ((AssertionHat) subTree).cannotReduce ||
                                subTree instanceof AssertionDollar && ((AssertionDollar) subTree).cannotReduce) {
                            continue;
                        }
                    }
                    Node newTemplateForRegex = this.regex.replaceSubtree(i, new Hole());
                    int cost = 0;
                    // Arity decides the cost. A leaf such as a Char costs 2, a unary node such as
                    // a Star costs 1, and anything wider, such as a choice or sequence, costs 0.
                    if (Utils.isNullary(subTree)) {
                        // -> Remove
                        cost = 2;
                    } else if (Utils.isUnary(subTree)) {
                        // -> Move
                        cost = 1;
                    } else {
                        // -> Hole
                        cost = 0;
                    }
                    candidates.add(new Candidate<>(new Regex(newTemplateForRegex), cost));
                }
            }
        }
        return candidates;
    }

    @Override
    public String toString() {
        return this.regex.toString();
    }
}
