/*
 * Defines the common base type for regex syntax-tree nodes, which matching, SMT encoding, tree
 * editing, capture bookkeeping and approximation all share. The public entry points (exec,
 * execWithHoles, encode, encodeWithAllCaptures, encodeWithAllCapturesV2) follow one order. They
 * reset the relevant memo table, number the holes, then number the captures, and only then call a
 * recursive overload with an Empty node, start position, empty integer-to-IntPair environment and
 * forward direction. Shared state lives in public static fields: configuration flags, the hole
 * counter and the State-keyed memo tables, so every tree sees the same values. Tree addressing
 * walks the nodes with an IntPair or IntPointer counter seeded at (1,1), (0,0) or (0,i). Many
 * recursive overloads here only print a warning and return null or -100000.
 */
package regex.ast;

import com.microsoft.z3.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.utils.ApproximationConfig;
import regex.encode.Memoization;
import regex.matcher.MatchingResult;
import regex.matcher.State;
import regex.parser.RegexBuilder;

import synthesis.EncodeInformationWithAllCaps;
import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Example;
import synthesis.Optimization;
import synthesis.SeparatedEncodeSummary;

import util.IntPair;
import util.IntPointer;
import util.Single;
import util.TupleDouble;

/**
 * Base node type. Its default methods return neutral values (0, false, a fresh empty collection,
 * or this) or print WARNING and return null or -100000, so any node type reaching one of those
 * gets that result.
 */
public class Node{

    //-----------------------
    public final static int forward = 1;
    public final static int backward = -1;
    //-----------------------
    public static boolean useCaptureInsertion = true;
    public static boolean useHatDollarInsertion = true;
    public static boolean prependHatAssertion = false;
    public static boolean appendDollarAssertion = false;

    //-----------------------
    protected static int holeId = 0;
    //-----------------------
    public int node_id;

    //-----------------------
    public boolean modifiedFlag = true;

    /**
     * Values compared against componentType, which starts as R3_COMPONENT (0); none of these
     * fields is final, so assignment anywhere changes them globally.
     */
    public static int R3_COMPONENT = 0;
    public static int BoundedRepetition_COMPONENT = 1;

    public static int QuantifierHole_COMPONENT = 2;

    //memo tables are reset at the top-level entry points such as "exec".
    public static boolean useMemoTable = true;

    /**
     * Keyed by State; exec(String) swaps in a fresh map so results computed for an earlier input
     * string are not reused.
     */
    public static Map<State, MatchingResult> memoTable = new HashMap<>();

    /**
     * Swapped for a fresh map by each encode entry point before encoding starts.
     */
    public static Map<State, EncodeSummary> encodingMemoTable = new HashMap<>();

    /**
     * Reset by execWithHoles(String) only; that entry point does not change useMemoTable.
     */
    public static Map<State, Set<MatchingResult>> execWithHolesMemoTable = new HashMap<>();

    //---------
    public static boolean useAvoidBadPracticeOptimization = true;

    public static boolean useEncodeSummarySimpleSimplify = true;

    public static boolean useIncrementalSAT = false;
    //--------------------------------------------

    public static int componentType = R3_COMPONENT;


    public void setNode_id(int node_id){
        this.node_id = node_id;
    }
    public int getNode_id(){
        return this.node_id;
    }

    public boolean isModified(){
        return this.modifiedFlag;
    }

    public void onModifiedFlag(){
        this.modifiedFlag = true;
    }

    public void offModifiedFlag(){
        this.modifiedFlag = false;
    }

    /**
     * Here it only prints a message; this node's own modifiedFlag is left as it is.
     */
    public void offAllModifiedFlags(){
        System.err.println("[WARNIG] something missing");
    }

    public void togglePriority() {
        // do nothing
    }

    /**
     * A node that is not a sequence is its own last element.
     */
    public Node getLastElementOfSequence(){
        return this;
    }

    //-----------------------------------

    public MatchingResult exec(String w){
        // Memoization is switched on and given an empty table before matching, and holes and
        // captures are numbered first, so the recursion sees current indexes. Matching then starts
        // at position 0 with an Empty node as rc, no captured positions, forward direction,
        // outside lookarounds.
        Node.useMemoTable = true;
        Node.memoTable = new HashMap<>();

        this.initHoleIndex();
        this.initCaptureIndex();
        return this.exec(new Empty(), w, 0, new HashMap<>(), forward, false);
    }
    /**
     * Recursive form: rc is the node passed along (Empty at the top), p the current position,
     * environment maps integer keys to position pairs. Here it prints WARNING and returns null.
     */
    public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds){
        System.out.println("WARNING");
        return null;
    }

    //-----------------------------------
    public Set<MatchingResult> execWithHoles(String w){
        // Same setup as exec(String), but the call passes no inLookarounds flag and leaves
        // useMemoTable as it was.
        Node.execWithHolesMemoTable = new HashMap<>();

        this.initHoleIndex();
        this.initCaptureIndex();
        return this.execWithHoles(new Empty(), w, 0, new HashMap<>(), forward);
    }

    public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir){
        System.out.println("WARNING");
        return null;
    }


    //-----------------------------------
    public EncodeSummary encode(String w, Context ctx) {
        // Convenience overload: starts at position 0 with a default Optimization.
        return this.encode(w, 0, ctx, new Optimization());
    }

    public EncodeSummary encode(String w, int startPosition, Context ctx) {
        return this.encode(w, startPosition, ctx, new Optimization());
    }

    public EncodeSummary encode(String w, int startPosition, Context ctx, Optimization opt){

        // Unlike exec(String), the top-level call here passes true for inLookarounds.
        Node.useMemoTable = true;
        Node.encodingMemoTable = new HashMap<>();

        this.initHoleIndex();
        this.initCaptureIndex();
        return this.encode(new Empty(), w, startPosition, new HashMap<>(), forward, true, ctx, opt);
    }

    public EncodeSummary encode(Example e, Context ctx){
        return this.encode(e, 0, ctx, new Optimization());
    }

    public EncodeSummary encode(Example e, int startPosition, Context ctx){
        return this.encode(e, startPosition, ctx, new Optimization());
    }

    public EncodeSummary encode(Example e, int startPosition, Context ctx, Optimization opt) {
        Node.useMemoTable = true;
        // Same reset-then-number order as the String form; only the Example is passed down instead
        // of its input.
        Node.encodingMemoTable = new HashMap<>();

        this.initHoleIndex();
        this.initCaptureIndex();
        return this.encode(new Empty(), e, startPosition, new HashMap<>(), forward, true, ctx, opt);
    }

    public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx, Optimization opt){
        System.out.println("WARNING");
        return null;
    }

    public EncodeSummary encode(Node rc, Example e, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx, Optimization opt){

        // Reduces to the String form using only the example's input, so other data in the Example
        // does not affect this version.
        String w = e.getInput();
        return this.encode(rc, w, p, environment, dir, inLookarounds, ctx, opt);
    }

    public EncodeSummaryWithAllCaps encodeWithAllCaptures(Example e, int startPosition, Context ctx){
        return this.encodeWithAllCaptures(e.getInput(), startPosition, ctx);
    }

    public EncodeSummaryWithAllCaps encodeWithAllCaptures(String w, int startPosition, Context ctx){
        Node.useMemoTable = true;

        // Memo state for this run is a local Memoization handed down the recursion, not one of the
        // static tables, so each call starts with empty memo state.
        Memoization memo = new Memoization();

        this.initHoleIndex();
        this.initCaptureIndex();


        EncodeSummaryWithAllCaps tmp = this.encodeWithAllCaptures(new Empty(), w, startPosition, new HashMap<>(), forward, memo, ctx);

        // drop the entry kept for the whole match
        for(EncodeInformationWithAllCaps info: tmp.getSucceeds()){
            // The succeeding results keep an entry under key -1 besides the group entries;
            // removing it here leaves callers only the group entries.
            if(info.getEnvironmentForAllCaps().containsKey(-1)){
                info.getEnvironmentForAllCaps().remove(-1);
            }

        }
        return tmp;

    }

    public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, Memoization memo, Context ctx){
        System.out.println("WARNING");
        return null;
    }

    public SeparatedEncodeSummary encodeWithAllCapturesV2(Example e, int startPosition, Context ctx){
        return this.encodeWithAllCapturesV2(e.getInput(), startPosition, ctx);
    }

    public SeparatedEncodeSummary encodeWithAllCapturesV2(String w, int startPosition, Context ctx){
        Node.useMemoTable = true;

        Memoization memo = new Memoization();

        this.initHoleIndex();
        this.initCaptureIndex();


        // Same setup as encodeWithAllCaptures, but the result is returned as is, with no key -1
        // removal.
        SeparatedEncodeSummary tmp = this.encodeWithAllCapturesV2(new Empty(), w, startPosition, new HashMap<>(), forward, memo, ctx);

        return tmp;

    }

    public SeparatedEncodeSummary encodeWithAllCapturesV2(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, Memoization memo, Context ctx){
        System.out.println("WARNING");
        return null;
    }



    //-----------------------------------
    public Node replaceBadBackreferencesWithFailure(int cnt_captures){
        System.err.println("WARNING");
        return null;
    }

    //-----------------------------------
    public int countCaptures(){
        // Nodes that hold no capturing groups report zero; the same default applies to countNodes
        // and countHoleCharSet.
        return 0;
    }

    public int countNodes(String targetClassName){
        return 0;
    }

    public int countHoleCharSet(){
        return 0;
    }

    //-------------------------------
    public void initCaptureIndex(){
        // Capture numbering starts from IntPair(1,1); the overload taking the pair does nothing
        // here, so the counter is left unchanged.
        IntPair p = new IntPair(1, 1);
        this.initCaptureIndex(p);
    }
    public void initCaptureIndex(IntPair p){
    }

    //-------------------------------
    public void initHoleIndex(){
        // Resetting first makes every call number holes from the same starting value rather than
        // continuing from a previous run; the numbering step itself does nothing in this base
        // version.
        Node.holeId = 0;
        this.setHoleIndexPrivateOnly();
    }



    //-------------------------------
    public void initNode_id(){
        // Node ids start from IntPair(0,0), whereas capture and subtree addressing start from
        // (1,1).
        IntPair p = new IntPair(0, 0);
        this.initNode_id(p);
    }
    public void initNode_id(IntPair p){
    }

    //-------------------------------
    protected void setHoleIndexPrivateOnly(){
    }
    //-------------------------------
    public Node getParent(int subTreeId){
        // Search starts with the counter at (1,1) and no known parent; the base recursive form
        // prints WARNING and returns null.
        return this.getParent(subTreeId, new IntPair(1, 1), null);
    }

    public Node getParent(int subTreeId, IntPair ptr, Node parent){
        System.out.println("WARNING");
        return null;
    }

    public Node getIthParent(int subTreeId, int i){
        // i counts ancestors upward and must be at least 1, checked only when assertions are
        // enabled; the walk starts with an empty history list.
        assert i >= 1;
        return this.getIthParent(subTreeId, i, new IntPair(1, 1), new ArrayList<>());
    }

    public Node getIthParent(int subTreeId, int i, IntPair ptr, List<Node> history){
        System.out.println("WARNING");
        return null;
    }


    // remove node
    public Node removeNode(int subTreeId){
        Node tmp = this.removeNode(subTreeId, new IntPair(1, 1));
        // A null result means nothing is left, i.e. the addressed subtree was the whole
        // expression; callers then get null after the warning.
        if(tmp == null){
            System.err.println("[WARNING] removed the only expression....");
            return null;
        }else{
            return tmp;
        }
    }

    public Node removeNode(int subTreeId, IntPair ptr){
        System.out.println("WARNING in removeNode of Node");
        return null;
    }

    //-------------------------------
    public Node insertUnaryOperator(int subTreeId, Node unaryOperator){
        // Addresses the subtree with the same (1,1)-seeded counter as removeNode; the base
        // recursive form returns null.
        return this.insertUnaryOperator(subTreeId, new IntPair(1, 1), unaryOperator);
    }
    public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator){
        System.out.println("WARNING in removeNode of Node");
        return null;
    }

    //-------------------------------
    public int getBaseOfCaptureIndex(){
        // The offset equals the number of capturing groups, so encoded ids never collide with
        // indexes 1..countCaptures().
        return this.countCaptures();
    }

    public int decodeCaptureIndex(int encodedNodeID){
        // Inverse of encodeCaptureIndex: with 3 captures, id 5 encodes as 8 and decodes back to 5.
        // The round trip holds only if the capture count is unchanged between the two calls.
        return encodedNodeID - this.getBaseOfCaptureIndex();
    }

    public int encodeCaptureIndex(int node_id_){
        return node_id_ + this.getBaseOfCaptureIndex();
    }

    public Node wrapAllSubExpressionsWithCaptures(){
        // Uses the same offset as encodeCaptureIndex.
        return this.wrapAllSubExpressionsWithCaptures(this.getBaseOfCaptureIndex());
    }

    public Node wrapAllSubExpressionsWithCaptures(int base){
        System.out.println("ERROR in wrapAllSubExpressionsWithCaptures in Node.java");
        return null;
    }

    public void emplaceCharObtainedFromHole(int targetOccurrenceNumber, Char c){
        // Counter starts at 0 in the first component; the second carries the occurrence to target.
        // The base form ignores both.
        this.emplaceCharObtainedFromHole(new IntPair(0, targetOccurrenceNumber), c);
    }

    public void emplaceCharObtainedFromHole(IntPair ptr, Char c){}

    //---------------------
    public Node replace(String targetName, int i, Node next){
        // Search pairs a running count (from 0) with the wanted occurrence i; the base recursive
        // form returns null.
        return this.replace(targetName, new IntPair(0, i), next);
    }

    protected Node replace(String targetName, IntPair index, Node next){
        System.out.println("WARNING");
        return null;
    }

    public Node replaceAll(String targetName, Node next){
        System.out.println("WARNING");
        return null;
    }

    public void setBoundsAndPriorityOfBoundedRepetitions(int targetHoleId, IntPair range, boolean priority){
    }

    public Node replaceHoleWithCharClass(int targetHoleId, Node charClass){
        // When the root itself is the target hole, the result of charClass.deepCopy() takes its
        // place; otherwise setCharClassToHole works on the tree in place and this is returned.
        // Callers must keep the return value, since in the first case it is not this.
        if(this instanceof Hole && ((Hole) this).getIndex() == targetHoleId){
            return charClass.deepCopy();
        }
        this.setCharClassToHole(targetHoleId, charClass);
        return this;
    }
    public void setCharClassToHole(int targetHoleId, Node charClass){}



    //---------------------
    public Node getSubtree(int i){
        // Same (0,i) addressing as replace; both recursive forms return null here.
        return this.getSubtree(new IntPair(0, i));
    }

    protected Node getSubtree(IntPair p){
        System.out.println("WARNING");
        return null;
    }
    public Node replaceSubtree(int i, Node next){
        return this.replaceSubtree(new IntPair(0, i), next);
    }

    protected Node replaceSubtree(IntPair p, Node next){
        System.out.println("WARNING");
        return null;
    }

    //---------------------

    public Set<Integer> collectIndexOfCapturingGroups() {
        // Each collector returns a new empty set or map, so callers may add to the result.
        return new HashSet<>();
    }

    public Set<Integer> collectIndexOfBackreference() {
        return new HashSet<>();
    }

    public Set<String> collectNamesOfCapturingGroupForReplacement() {
        return new HashSet<>();
    }

    public Map<Integer, Node> collectRegexesWithIndexes() {
        return new HashMap<>();
    }

    //--------------------------
    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(){
        // Named captures are numbered from (1,1), matching initCaptureIndex; the base recursive
        // form returns null.
        IntPair p = new IntPair(1, 1);
        return this.collectNameOfNamedCaptureWithIndex(p);
    }

    public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p){
        System.out.println("WARNING in removeNotUsedCapturingGroups of Node");
        return null;
    }

    public Set<Integer> collectHoleIdOfRepeat() {
        return new HashSet<>();
    }

    public Set<Integer> collectIndexesOfQuantifierHoles() {
        return new HashSet<>();
    }

    //-----------------------------
    public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map){
        return null;
    }

    public Node convertSeqAndChoiceToArraySeqAndArrayChoice(){
        System.err.println("[WARNING] ...");
        return null;
    }

    public Node insertCapturingGroups(Set<Integer> insertedNodeIDs){
        System.err.println("WARNING in insertCapturingGroups of Node");
        return null;
    }

    public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> arrayWithThatID){
        System.err.println("WARNING in insertCapturingGroupsForArrayOperator of Node");
        return null;
    }

    public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures){
        System.err.println("WARNING in removeNotUsedCapturingGroups of Node");
        return null;
    }

    public Map<String, Integer> occurrencesOfEachOperator() {
        return new HashMap<>();
    }

    public int computeDistance(Node r) {
        // Both trees are flattened before comparison, so the distance is measured on flat forms;
        // the base comparison returns -100000.
        Node s = this.flat();
        Node t = r.flat();
        return s._computeDistance(t);
    }
    public int _computeDistance(Node r){
        System.out.println("WARNING");
        return -100000;
    }

    public int treeSize(){
        // -100000 serves as the sentinel result for the size and distance methods when this base
        // version runs.
        System.out.println("WARNING");
        return -100000;
    }


    public int treeChangeSize(Node after){
        System.out.println("WARNING in treeChangeSize in Node");
        return -100000;
    }

    public int treeRemainSize(){
        System.out.println("WARNING in treeRemainSize in Node");
        return -100000;
    }

    //--------------------------------------
    public Node flat(){
        System.err.println("[WARNING] ...");
        return null;
    }

    public Node flatArray(){
        System.err.println("[WARNING] ...");
        return null;
    }

    //---------------------
    public Node overApproximateWithAny(){
        // Over-approximation selects the first element of the pair from approximate,
        // under-approximation the second.
        return this.approximateWithAny(true);
    }

    public Node underApproximateWithAny(){
        return this.approximateWithAny(false);
    }

    public Node approximateWithAny(boolean polarity){

        // Over- and under-approximation both use an Any(0) node as the replacement expression.
        return this.approximate(polarity, new Any(0));
    }

    //---------------------
    public Node overApproximateWithAnyStar(){
        return this.approximateWithAnyStar(true);
    }

    public Node underApproximateWithAnyStar(){
        return this.approximateWithAnyStar(false);
    }


    public Node approximateWithAnyStar(boolean polarity){
        // The .* expression is parsed again on every call through the PCRE builder.
        return this.approximate(polarity, RegexBuilder.buildPCRE(".*"));
    }
    //-----------------------

    public Node approximate(boolean polarity, Node approximateExpression){
        // A fresh memo per call, and this tree's capturing-group indexes are passed on as captures
        // in the template.
        Map<Integer, TupleDouble<Node>> memo = new HashMap<>();
        TupleDouble<Node> tmp = this.approximate(memo, approximateExpression, this.collectIndexOfCapturingGroups());
        if(polarity){
            return tmp.fst;
        }else{
            return tmp.snd;
        }
    }

    public TupleDouble<Node> approximate(Map<Integer, TupleDouble<Node>> memo, Node approximateExpression, Set<Integer> capturesInTemplate){
        // Bundles the three arguments into one ApproximationConfig for the recursive form, which
        // returns null here.
        ApproximationConfig config = new ApproximationConfig(memo, approximateExpression, capturesInTemplate);
        return this.approximate(config);
    }

    //-----------------------
    public TupleDouble<Node> approximate(ApproximationConfig config){
        System.err.println("[WARNING] ...");
        return null;
    }

    public Node overApproximationForReplacement(int approximationType, Map<Integer, Node> indexToRegex){
        System.err.println("[WARNING] ... overApproximationForReplacement in Node.js is called...");
        return null;
    }

    public Node overApproximationForReplacement(int approximationType, Map<Integer, Node> indexToRegex, Map<Character, String> specialKeywords){
        System.err.println("[WARNING] ... overApproximationForReplacement in Node.js is called...");
        return null;
    }


    //----------------------------------
    public Node eliminateBackreferenceByApproximationPart1(){
        // Starts with an empty record of which indexes have appeared.
        Map<Integer, Boolean> appears = new HashMap<Integer, Boolean>();
        return this.eliminateBackreferenceByApproximationPart1(appears);
    }

    public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears){
        System.err.println("[WARNING] ... eliminateBackreferenceByApproximationPart1 in Node");
        return null;
    }


    //----------------------------------
    public Node eliminateBackreferenceByApproximationPart2(){
        Map<Integer, Node> map = new HashMap<>();
        // Only the first element of the pair from the recursive step is returned; the second is
        // discarded.
        TupleDouble<Node> tmp = this.eliminateBackreferenceByApproximationPart2(map);
        return tmp.fst;
    }

    public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map){
        System.err.println("[WARNING] ... eliminateBackreferenceByApproximationPart2 in Node");
        return null;
    }
    //----------------------------------

    public Node removeLookarounds(boolean polarity){
        System.err.println("[WARNING] ... eliminateBackreferenceByApproximationPart2 in Node");
        return null;
    }

    //------------------------------------
    public boolean hasBackreferenceAsOctal(Set<Integer> capturesInTemplate) {return false;}
    public boolean hasCapturingGroup(){
        return false;
    }

    public boolean hasLookarounds(){
        return false;
    }

    public boolean hasRealWorldExtension(){
        return false;
    }

    public boolean hasUnassignedReferenceInReplacement(Set<String> namedCaptures){
        return false;
    }

    //------------------------------------
    public boolean checkContiguousIndexes(Set<Integer> indexesInExamples){
        // The previously seen index starts at -1; this base version reports true for any input.
        return this.checkContiguousIndexes(indexesInExamples, new Single(-1));
    }
    public boolean checkContiguousIndexes(Set<Integer> indexesInExamples, Single previousIndex){
        return true;
    }

    //------------------------------------
    public Node removeRedundant(){
        System.err.println("[WARNING] ... in removeRedundant of Node ");
        return null;
    }

    public boolean hasInvalidStructure(){
        return false;
    }

    public boolean hasHole(){
        return false;
    }
    public boolean isNoConsume(){
        return false;
    }

    //-----------------------------------
    public boolean isNestedBy(int subTreeId, String className){
        // The pointer starts at 0 and each visited node increments it before comparing. A lone
        // node queried with subTreeId 1 reaches 1 and returns the top-level isNested, false; any
        // other id returns false.
        return this.isNestedBy(subTreeId, className, new IntPointer(0), false);
    }

    public boolean isNestedBy(int subTreeId, String className, IntPointer ptr, boolean isNested){
        ptr.increment();
        if(ptr.getPointer() == subTreeId){
            return isNested;
        }else{
            return false;
        }
    }


    //-----------------------------------

    public boolean isNullableForPureRegexes(){
        System.err.println("[WARNING] ... in removeRedundant of Node ");
        return false;
    }


    //-------------
    public int maxStarNestSize(){
        return 0;
    }

    /**
     * Constant depth limit; the no-argument isTooManyNestedStars starts counting nesting at 0.
     */
    protected final static int maxNestSize = 1;

    public boolean isTooManyNestedStars(int nest){
        return false;
    }

    public boolean isTooManyNestedStars(){
        return this.isTooManyNestedStars(0);
    }

    //-------------
    public void countFeatures(Map<String, Integer> counter){
        // Counts by runtime class simple name and counts only this node: an Empty node counted
        // twice into an empty map leaves {"Empty": 2}.
        String key = this.getClass().getSimpleName();
        if(!counter.containsKey(key)){
            counter.put(key, 0);
        }
        int v = counter.get(key);
        v++;
        counter.put(key, v);
    }

    //--------------------------------------
    public static long counter = 0;
    //--------------------------------------
    public static final int anyStar = 0;
    public static final int any = 1;

    public static final int node_id_for_inserted_capturing_group = -20240418;

    public Node toNamedCaptureAndNamedBackreference() { return this; }

    public static int capture_insertion_base_value = -100000;

    public Node deepCopy() {
        System.out.println("WARNING");
        return this.deepCopy();
    }

    @Override
    public String toString(){
        // Prints a warning to stderr and returns the literal "Node"; toStringForDebug and
        // toStringAsNamedCaptures delegate here, so they give the same text.
        System.err.println("WARNING in toString of Node");
        return "Node";
    }

    public String toStringForRE2j(){
        System.err.println("WARNING");
        return "Node";
    }

    public String toStringForHash(){
        System.err.println("WARNING");
        return "Node";
    }

    public String toStringForReplacement(){
        System.err.println("WARNING");
        return null;
    }
    public String toStringForReplacementValidation(){System.err.println("WARNING -- toStringForReplacementValidation"); return null;}
    public String toStringForDebug(){return this.toString();}
    public String toStringHighlightedModifiedPart(){System.err.println("WARNING -- toStringHighlightedModifiedPart"); return null;}

    public String toStringAsNamedCaptures(){return this.toString();}

    public String toStringWithNodeId(){
        System.err.println("WARNING -- toStringForReplacementValidation");
        return null;
    }

    public String toEditDistanceString(){
        System.err.println("WARNING");
        return "Node";
    }

    public String toTreeString(){
        // With assertions enabled this throws AssertionError; otherwise it returns null.
        assert false;
        return null;
    }

    public int getUnique_id(){
        // Returns -1 after printing a warning.
        System.out.println("WARNING");
        return -1;
    }
}
