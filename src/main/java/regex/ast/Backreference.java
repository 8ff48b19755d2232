/*
 * A regex syntax-tree leaf that matches the text an earlier capture group recorded, and that
 * rewrites, approximates and prints itself for the surrounding tree operations. At match time the
 * capture's span is read from the environment map (group index to start/end pair), and the node
 * consumes the same text forward or backward from the current position. Tree edits locate nodes
 * through a shared IntPair counter: each leaf advances ptr.fst once, so node ids follow the
 * traversal order. A node carries one of three identities: a numeric index, a group name, or a
 * special replacement character. Copying and printing choose among them by the priority index,
 * then special character, then name.
 */
package regex.ast;

import com.microsoft.z3.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import regex.ast.utils.ApproximationConfig;
import regex.encode.Memoization;
import regex.matcher.MatchingResult;
import regex.parser.RegexBuilder;

import synthesis.EncodeInformation;
import synthesis.EncodeInformationWithAllCaps;
import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Optimization;

import util.Console;
import util.IntPair;
import util.TupleDouble;
import util.Utils;

@SuppressWarnings("unchecked")
public class Backreference extends Node{
	private static final boolean debug_mode = false;

	/**
	 * -1 means no numeric group is set; deepCopy, toString and the other string builders test for
	 * it to pick which identity to use.
	 */
	private int index=-1;
	private String originalIndex;
	/**
	 * 'X' serves as the "no special word" marker, so every check compares against it and a real
	 * special word equal to 'X' cannot be told apart.
	 */
	private char specialWordForReplacement = 'X';
	private String name=null;

	public static final int holeOfBackreference=-5151;
	
	public Backreference(int node_id){
		this.node_id = node_id;
		this.index=-1;
		this.name=null;
	}
	
	public Backreference(int node_id, String name){
		this.node_id = node_id;
		this.index=-1;
		this.name=name;
	}
	
	public Backreference(int node_id, String name, boolean modifiedFlag){
		this.node_id = node_id;
		this.index=-1;
		this.name=name;
		this.modifiedFlag = modifiedFlag;
	}	
	
	public Backreference(int node_id, int index){
		this.node_id = node_id;
		this.index=index;
		this.name=null;
	}	
	
	public Backreference(int node_id, int index, boolean modifiedFlag){
		this.node_id = node_id;
		this.index=index;
		this.name=null;
		this.modifiedFlag = modifiedFlag;
	}

	/**
	 * Leaves index at -1 and name null, so the special character is the node's only identity.
	 */
	public Backreference(int node_id, char specialWordForReplacement) {
		this.node_id = node_id;
		this.specialWordForReplacement = specialWordForReplacement;
	}

	public Backreference(int node_id, char specialWordForReplacement, boolean modifiedFlag) {
		this.node_id = node_id;
		this.specialWordForReplacement = specialWordForReplacement;
		this.modifiedFlag = modifiedFlag;
	}
	
	public void setSpecialWordForReplacement(char specialWordForReplacement) {
		this.specialWordForReplacement = specialWordForReplacement;
	}
	
	public void setOriginalIndex(String originalIndex) {
		this.originalIndex = originalIndex;
	}
	
	public void setIndex(int index) {
		this.index= index;
	}
	
	public char getSpecialWordForReplacement() {
		return specialWordForReplacement;
	}
	
	public int getIndex() {
		return index;
	}

	public boolean isSpecialWordForReplacement() {
		return (specialWordForReplacement != 'X');
	}
	
	/**
	 * Takes the counter's current value as this leaf's id and advances it by one, because a leaf
	 * occupies exactly one id in the numbering.
	 */
	@Override
	public void initNode_id(IntPair p) {
		this.node_id = p.fst;
		p.fst++;
	}

	@Override
	public Node getParent(int subTreeId, IntPair ptr, Node parent) {
		if(subTreeId == ptr.fst) {
			return parent;
		}
		else {
			ptr.fst++;
			return null;
		}
	}
	
	@Override
	public Node getIthParent(int subTreeId, int i, IntPair ptr, List<Node> history) {
		if(subTreeId == ptr.fst) {
			if((i-1) < history.size()) {
				return history.get(i-1);				
			}
			else {
				return null;
			}
		}
		else {
			ptr.fst++;
			return null;
		}
	}
	
	@Override
	public Node removeNode(int subTreeId, IntPair ptr) {
		if(subTreeId == ptr.fst) {
			ptr.fst++;
			return null;
		}
		else {
			ptr.fst++;
			return deepCopy();
		}
	}
	
	@Override
	public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
		if(subTreeId == ptr.fst) {
			ptr.fst++;
			Utils.setE(unaryOperator, deepCopy());
			return unaryOperator;
		}
		else {
			ptr.fst++;
			return deepCopy();
		}
	}
	
	@Override
	public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
			String s = null;
			if(environment.containsKey(index)) {		
				IntPair pos = environment.get(index);
				assert(pos.fst != EncodeInformation.bot);				
				if(pos.snd != EncodeInformation.bot) {
					assert(0 <= pos.fst && pos.fst <= pos.snd && pos.snd <= w.length());					
					s = w.substring(pos.fst, pos.snd);
				}
			}
			if(s == null) s = "";
			if(dir == forward) {
				if(w.substring(p).startsWith(s)) {
					return new MatchingResult(p+s.length(),environment);				
				}	
				else {
					return MatchingResult.getFailure();			
				}				
			}
			else {
				if(w.substring(0,p).endsWith(s)) {
					return new MatchingResult(p-s.length(),environment);				
				}	
				else {
					return MatchingResult.getFailure();			
				}				
			}					
	}
		
		@Override
		public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir){
			String s = null;
			if(environment.containsKey(index)) {
				IntPair pos = environment.get(index);				
				assert(pos.fst != EncodeInformation.bot);				
				if(pos.snd != EncodeInformation.bot) {
					assert(0 <= pos.fst && pos.fst <= pos.snd && pos.snd <= w.length());					
					s = w.substring(pos.fst, pos.snd);
				}
			}
			if(s == null) s = "";
			Set<MatchingResult> res = new HashSet<>();
			if(dir == forward) {
				if(w.substring(p).startsWith(s)) {
					res.add(new MatchingResult(p+s.length(),environment));
					return res;
				}	
				else {
					res.add(MatchingResult.getFailure());			
					return res;
				}				
			}
			else {
				if(w.substring(0,p).endsWith(s)) {
					res.add(new MatchingResult(p-s.length(),environment));
					return res;
				}	
				else {
					res.add(MatchingResult.getFailure());			
					return res;
				}				
			}					
	}	
		
		@Override
		public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, 
				boolean inLookarounds, Context ctx, Optimization opt){
			String s = null;
			if(environment.containsKey(index)) {		
				IntPair pos = environment.get(index);
				assert(pos.fst != EncodeInformation.bot);				
				if(pos.snd != EncodeInformation.bot) {
					assert(0 <= pos.fst && pos.fst <= pos.snd && pos.snd <= w.length());					
					s = w.substring(pos.fst, pos.snd);
				}
			}
			if(s == null) s = "";
			if(dir == forward) {
				if(w.substring(p).startsWith(s)) {
					return new EncodeSummary(p+s.length(),environment,ctx.mkTrue());				
				}	
				else {
					return new EncodeSummary(EncodeInformation.bot,null,ctx.mkTrue());
				}				
			}
			else {
				if(w.substring(0,p).endsWith(s)) {
					return new EncodeSummary(p-s.length(),environment,ctx.mkTrue());				
				}	
				else {
					return new EncodeSummary(EncodeInformation.bot,null,ctx.mkTrue());			
				}				
			}					
	}	

	@SuppressWarnings("rawtypes")
	@Override
	public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, 
			Map<Integer, IntPair> eps, int dir,
			Memoization memo, Context ctx) {
			String s = null;
			if(eps.containsKey(index)) {		
				IntPair pos = eps.get(index);
				assert(pos.fst != EncodeInformation.bot);				
				if(pos.snd != EncodeInformation.bot) {
					assert(0 <= pos.fst && pos.fst <= pos.snd && pos.snd <= w.length());					
					s = w.substring(pos.fst, pos.snd);
				}
			}
			if(s == null) s = "";
			if(dir == forward) {
				if(w.substring(p).startsWith(s)) {
					return new EncodeSummaryWithAllCaps(p+s.length(), eps, new HashMap(), ctx.mkTrue());				
				}	
				else {
					return new EncodeSummaryWithAllCaps(EncodeInformationWithAllCaps.bot,null,null,ctx.mkTrue());
				}				
			}
			else {
				if(w.substring(0,p).endsWith(s)) {
					return new EncodeSummaryWithAllCaps(p-s.length(), eps, new HashMap(), ctx.mkTrue());				
				}	
				else {
					return new EncodeSummaryWithAllCaps(EncodeInformationWithAllCaps.bot,null,null,ctx.mkTrue());			
				}				
			}
	}	
	
	@Override
	public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
		if(index > cnt_captures) return new Failure();
		else return deepCopy();
	}
	
	@Override
	public int countNodes(String targetClassName) {
		int count = 0;
		if(this.getClass().getSimpleName().equals(targetClassName)) {
			count++;
		}
		return count;
	}
	
	@Override
	protected Node replace(String targetName, IntPair index, Node next) {
		if(this.getClass().getSimpleName().equals(targetName)) {
			index.fst++;
			if(index.fst == index.snd) {
				return next.deepCopy();
			}
			else return deepCopy();
		}
		else {
			return deepCopy();
		}
	}	

	@Override
	public Node replaceAll(String targetName, Node next) {
		if(this.getClass().getSimpleName().equals(targetName)) {
			return next.deepCopy();
		}
		else return deepCopy();
	}	
	
	@Override
	public Node getSubtree(IntPair p) {
		p.fst++;
		if(p.fst == p.snd)  return deepCopy();
		else return null;
	}

	@Override
	public Node replaceSubtree(IntPair p, Node next) {
		p.fst++;
		if(p.fst == p.snd) {
			return next.deepCopy();
		}
		else return deepCopy();
	}
	
	@Override
	public Set<Integer> collectIndexOfBackreference(){
		Set<Integer> S = new HashSet<>();
		S.add(index);
		return S;
	}

	@Override
	public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
		return deepCopy();
	}

	@Override
	public int _computeDistance(Node r) {
		if(r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName())) {
			return _computeDistance(((CapturingGroupForReplacement)r).getE());
		}
		if(this.getClass().getSimpleName().equals(r.getClass().getSimpleName())) {
			if(index == ((Backreference)r).getIndex()) {
				return 0;
			}
		}
		return treeSize() + r.treeSize();
	}

	@Override
	public int treeSize() {
		return 1;
	}

	@Override
	public void offAllModifiedFlags() {
		this.modifiedFlag = false;
	}
	
	@Override
	public int treeChangeSize(Node after) {
		if(after instanceof Backreference) {
			boolean b = same((Backreference)after);
			if(b) {
				return 0;
			}
			else {
				return 1;
			}
		}
		else {
			return 1;
		}
	}
	
	@Override
	public int treeRemainSize() {
		if(modifiedFlag) {
			return 0;
		}
		else  {
			return this.treeSize();
		}
	}
	
	private boolean same(Backreference br) {
		return index == br.index;
	}

	@Override
	public Node flat() {
		return deepCopy();
	}

	@Override
	public Node flatArray() {
		return deepCopy();
	}

	@Override
	public TupleDouble<Node> approximate(ApproximationConfig config) {
		Map<Integer, TupleDouble<Node>> memo = config.memo;
		Set<Integer> capturesInTemplate = config.capturesInTemplate;
		Node top, bottom;
		if(capturesInTemplate.contains(index)) {
			if(memo.containsKey(index)) {
				top = memo.get(index).fst;
			}
			else {
				top = this.deepCopy();
			}
			top = new Choice(node_id, top, new Empty());
		}
		else {
			top = RegexBuilder.buildPCRE(".*");
		}
		if(capturesInTemplate.contains(index)) {
			if(memo.containsKey(index)) {
				bottom = memo.get(index).snd;
			}
			else {
				bottom = this.deepCopy();
			}
		}
		else {
			bottom = new Failure();
		}
		return new TupleDouble<>(top, bottom);
	}

	@Override
	public Node overApproximationForReplacement(int approximationType, Map<Integer, Node> indexToRegex) {
		Node N = indexToRegex.containsKey(index) ? indexToRegex.get(index) : new Star(0, new Any(0));
		return N;
	}
	
	@Override
	public Node overApproximationForReplacement(int approximationType, Map<Integer, Node> indexToRegex, Map<Character, String> specialKeywords) {
		Node node = null;
		if (indexToRegex.containsKey(index)) {
			node = indexToRegex.get(index);
		} else {
			if (specialWordForReplacement != 'X') {
				String text = specialKeywords.get(specialWordForReplacement);	
				node = RegexBuilder.buildPCREWithArraySeqAndChoice(text);
			} else {
				node = new Star(0, new Any(0));
			}
		}
		return node;
	}

	// The map `appears` tells whether the I-th capture always occurs (true) or may be absent (false).
	@Override
	public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
		// An index missing from the map becomes Empty, and a capture that may be absent becomes a
		// Choice between this node and Empty.
		if (!appears.containsKey(index)) {
			return new Empty();
		}
		if (appears.get(index)) {
			return deepCopy();
		} else {
			return new Choice(node_id, this.deepCopy(), new Empty());
		}
	}
	
	@Override
	public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
		assert(map.containsKey(index));
		var exp = map.get(index);
		return new TupleDouble<Node>(exp.deepCopy(), exp.deepCopy());
	}

	@Override
	public Node removeLookarounds(boolean polarity) {
		return deepCopy();
	}
	
	@Override
	public boolean hasBackreferenceAsOctal(Set<Integer> capturesInTemplate) {
		if(!capturesInTemplate.contains(index)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean hasRealWorldExtension() {
		return true;
	}

	@Override
	public boolean hasUnassignedReferenceInReplacement(Set<String> names) {
		if(name != null) {
			if(!names.contains(name)) {
				return true;
			}
			else return false;
		}
		else return false;
	}

	@Override
	public Node removeRedundant() {
		return deepCopy();
	}

	@Override
	public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
		return new HashMap<String, Integer>();
	}

	@Override
	public Node convertNamedBackreferenceToBackreference(Map<String, Integer> nameToIndex) {
		if(name != null) {
			if(!nameToIndex.containsKey(name)) {
				System.err.println("[ERROR] unknown name = " + name + "... convertNamedBackreferenceToBackreference of Backreference.java");
			}
			assert(nameToIndex.containsKey(name));
			int ind = nameToIndex.get(name);
			return new Backreference(node_id,ind,modifiedFlag);
		}
		else if(index != -1 || specialWordForReplacement != 'X') {
			return deepCopy();
		}
		else {
			System.err.println("[ERROR] what is this...? convertNamedBackreferenceToBackreference of Backreference.java");
			return null;
		}
	}

	@Override
	public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
		return deepCopy();
	}

	@Override
	public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
		if(insertedNodeIDs.contains(node_id)) {
			return new CapturingGroup(node_id, deepCopy(), "c" + node_id);			
		}
		else {
			return deepCopy();
		}
	}
	
	@Override
	public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
		if(insertedNodeIDs.containsKey(node_id)) {
			return new CapturingGroup(node_id, deepCopy(), "c" + node_id);				
		}
		else {
			return deepCopy();
		}
	}

	@Override
	public Node wrapAllSubExpressionsWithCaptures(int base) {
		return new CapturingGroup(node_id_for_inserted_capturing_group,this,base + node_id);
	}

	@Override
	public Node toNamedCaptureAndNamedBackreference() {
		if (index != -1) {
			return new Backreference(node_id, "i" + index, this.modifiedFlag);
		} else if (specialWordForReplacement != 'X') {
			return new Backreference(node_id, specialWordForReplacement, this.modifiedFlag);
		} else if (name != null) {
			return new Backreference(node_id, name, modifiedFlag);
		} else {
			return new Backreference(node_id, "i" + index, modifiedFlag);
		}
	}

	@Override
	public Map<String, Integer> occurrencesOfEachOperator() {
		Map<String, Integer> count = new HashMap<String, Integer>();
		String key = this.getClass().getSimpleName();
		if (!count.containsKey(key)) {
			count.put(key, 0);
		}
		int v = count.get(key);
		count.put(key, v+1);
		return count;
	}

	@Override
	public Node deepCopy() {
		if (index != -1) {
			return new Backreference(node_id, index, modifiedFlag);
		} else if (specialWordForReplacement != 'X') {
			return new Backreference(node_id, specialWordForReplacement, modifiedFlag);
		} else if (name != null) {
			return new Backreference(node_id, name, modifiedFlag);
		} else {
			return new Backreference(node_id, index, modifiedFlag);
		}
	}

	@Override
	public String toString() {
		if(index != -1) {
			return "\\\\" + index;			
		}
		else if(specialWordForReplacement != 'X') {
			return "$" + specialWordForReplacement;
		}
		else if(name != null){
			return "\\\\k<" + name + ">";			
		}
		else {
			System.err.println("[WARNING] is this correct? in Backreference.java");
			return null;
		}
	}
	
	@Override
	public String toStringForRE2j() {
		return toString();
	}	
	
	@Override
	public String toStringForHash() {
		return toString();
	}	
	
	@Override
	public String toStringHighlightedModifiedPart() {
		String s = "";
		if(this.modifiedFlag) s += Console.beginString(31);
		s += this.toString();
		if(this.modifiedFlag) s += Console.endString();
		return s;
	}
	
	@Override
	public String toStringForReplacement() {
		if(specialWordForReplacement == 'X') {
			if(index != -1) {
				return "$" + index;
			}
			else if(name != null) {
				return "$<" + name + ">";
			}
			else {
				System.err.println("[ERROR] unknown reference in toStringForReplacement of Backreferece.kava");
				return null;
			}
		}
		else {
			return "$" + specialWordForReplacement;
		}
	}
	

	@Override
	public String toStringForReplacementValidation() {
		if(specialWordForReplacement != 'X') {
			return "[[$" + specialWordForReplacement + "]]";
		}
		if(name != null) return "[[$" + name + "]]";
		else return "[[$" + index + "]]";
	}	
	
	@Override
	public String toStringAsNamedCaptures() {
		return "\\\\k<x" + index + ">";
	}

	@Override
	public String toStringWithNodeId() {
		if(index != -1) {
			return " <" + node_id + "> \\\\" + index;			
		}
		else if(specialWordForReplacement != 'X') {
			return " <" + node_id + "> $" + specialWordForReplacement;
		}
		else if(name != null){
			return " <" + node_id + "> \\\\k<" + name + ">";			
		}
		else {
			System.err.println("[WARNING] is this correct? in Backreference.java");
			return null;
		}
	}
	
	@Override
	public String toEditDistanceString() {
		return "\\\\" + index;
	}	

	@Override
	public String toTreeString() {
		return "<" + node_id + "> \\\\" + index;
	}

}
