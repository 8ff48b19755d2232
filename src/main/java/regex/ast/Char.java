/*
 * Represents a regex leaf that matches exactly one character, stored in one of three forms: a
 * single code in c, a 128-bit ASCII set split over two longs, or a charset pattern string.
 * Builders such as add, flip and set move between the forms; init_bitmap turns a single code into
 * a set first. Matching, symbolic encoding and the tree walks all read the form through in() and
 * same(). The tree walks count nodes with a shared IntPair cursor, and this leaf uses exactly one
 * position. Every rewrite returns a deepCopy.
 */
package regex.ast;

import com.microsoft.z3.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import regex.ast.utils.ApproximationConfig;
import regex.encode.Memoization;
import regex.matcher.MatchingResult;

import synthesis.EncodeInformation;
import synthesis.EncodeInformationWithAllCaps;
import synthesis.EncodeSummary;
import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Optimization;

import util.Console;
import util.IntPair;
import util.TupleDouble;
import util.Utils;

public class Char extends Node {
	private final static boolean debug_mode = false;
	private int c;
	private long[] bitmap;
	/**
	 * Number of character bits held by each long word, so bitmap[0] covers codes 0..63 and
	 * bitmap[1] covers 64..127.
	 */
	private final static int base = 64;
	private String charset;
	private boolean fromHole = false;
	
	/**
	 * Starts with no single code and no set, so a later add() builds the set up from an empty
	 * bitmap.
	 */
	public Char(int node_id) {
		this.node_id = node_id;
		c = -1;
		bitmap = null;
		charset = null;
	}
	
	public Char(int node_id, int c) {
		this.node_id = node_id;
		this.c = c;
		this.charset = null;
		this.bitmap = null;
	}

	public Char(int node_id, int c, boolean modifiedFlag) {
		this.node_id = node_id;
		this.c = c;
		this.charset = null;
		this.bitmap = null;
		this.modifiedFlag = modifiedFlag;
	}

	public Char(int node_id, String charset) {
		this.node_id = node_id;
		this.bitmap = null;
		this.charset = charset;
	}

	public Char(int node_id, String charset, boolean fromHole) {
		this.node_id = node_id;
		this.bitmap = null;
		this.charset = charset;
		this.fromHole = fromHole;
	}

	public Char(int node_id, String charset, boolean fromHole, boolean modifiedFlag) {
		this.node_id = node_id;
		this.bitmap = null;
		this.charset = charset;
		this.fromHole = fromHole;
		this.modifiedFlag = modifiedFlag;
	}

	/**
	 * The array is cloned, so later changes to the caller's array do not reach this node.
	 */
	public Char(int node_id, long[] bitmap) {
		this.node_id = node_id;
		this.c = -1;
		this.bitmap = bitmap.clone();
	}

	public Char(int node_id, long[] bitmap, boolean modifiedFlag) {
		this.node_id = node_id;
		this.c = -1;
		this.bitmap = bitmap.clone();
		this.modifiedFlag = modifiedFlag;
	}
	
	public void set(int c) {
		this.c = c;
		bitmap = null;
	}
	
	public void set(long[] bitmap) {
		this.bitmap = bitmap;
		c = -1;
	}

	public void set(String charset) {
		this.charset = charset;
		this.c = -1;
		this.bitmap = null;
	}

	public void setFromHole(boolean fromHole) {
		this.fromHole = fromHole;
	}
	
	public char getC() {
		return (char)this.c;
	}

	public long[] getBitmap() {
		return this.bitmap;
	}

	public String getCharset() {
		return this.charset;
	}

	/**
	 * Converts a single code to its set form and then clears c to -1, so later reads use the
	 * bitmap. For example, c=65 sets bit 1 of bitmap[1]. With c=-1 the bitmap stays empty.
	 */
	private void init_bitmap() {
		if(bitmap == null) {
			bitmap = new long[2];
			bitmap[0] = 0; bitmap[1] = 0;
			if(c != -1) {
				if(c < base)
					bitmap[0] |= (1L << c);
				else {
					c -= base;
					bitmap[1] |= (1L << c);
				}
				c = -1;
			}
		}
	}
	
	/**
	 * Adds one code to the set, converting a single code first so it is kept. Example: c=70 sets
	 * bit 6 of bitmap[1].
	 */
	public void add(int c) {
		assert(0 <= c && c <= 128);
		init_bitmap();
		if(c < base)
			bitmap[0] |= (1L << c);
		else {
			c -= base;
			bitmap[1] |= (1L << c);
		}
	}
	
	/**
	 * Unions another 128-bit set into this one, word by word.
	 */
	public void add(long[] bitmap) {
		init_bitmap();
		this.bitmap[0] |= bitmap[0];
		this.bitmap[1] |= bitmap[1];
	}
	
	/**
	 * Sets every code in the inclusive range [l, r]. The mask is (1L<<(r+1))-1 with the bits below
	 * l cleared. Because Java shifts a long by a count taken mod 64, 1L<<64 is 1 and the mask
	 * would be 0, so r=63 uses -1L instead. Example: l=3, r=5 gives 0b111000.
	 */
	public void add(int l, int r) {//[l, r]
		assert(l <= r);
		init_bitmap();
		if(r < base) {
			long bit = (1L << (r + 1)) - 1;
			if(r + 1 == base) bit = -1L;
			if(l - 1 >= 0) bit &= ~((1L << l) - 1);
			bitmap[0] |= bit;
		} else if(base <= l) {
			l -= base; r -= base;
			long bit = (1L << (r + 1)) - 1;
			if(r + 1 == base) bit = -1L;
			if(l - 1 >= 0) bit &= ~((1L << l) - 1);
			bitmap[1] |= bit;
		} else {
			assert(l <= base && base <= r);
			long bit = -1L;
			if(l - 1 >= 0) bit &= ~((1L << l) - 1);
			bitmap[0] |= bit;
			r -= base;
			bit = (1L << (r + 1)) - 1;
			if(r + 1 == base) bit = -1L;
			bitmap[1] |= bit;
		}
	}
	
	public void print_bit(long bit) {
		for(int i = 0; i < base; i++)
			System.out.print(((bit >> i) & 1));
		System.out.println("");
	}

	public void print_bitmap() {
		if(bitmap == null) {
			for(int i = 0; i < base * (128 / base); i++) {
				if(i == c) System.out.print("1");
				else System.out.print("0");
			}
			System.out.println("");
		} else {
			for(int i = 0; i < 2; i++)
				for(int j = 0; j < base; j++)
					System.out.print((bitmap[i] >> j) & 1);
			System.out.println("");
		}
	}
	
	public void print_bitmap_as_c() {
		System.out.println("==vv==");
		for(int i = 0; i < 2; i++) {
			for(int j = 0; j < base; j++) {
				if(((bitmap[i] >> j) & 1) == 1) {
					System.out.println((char)(i * base + j) + " : " + (i * base + j)); 
				}
			}
		}
		System.out.println("==^^==");
	}

	/**
	 * Complements all 128 bits, so a single code becomes every ASCII code except itself.
	 */
	public void flip() {
		init_bitmap();
		for(int i = 0; i < 2; i++)
			bitmap[i] = ~bitmap[i];
	}
	
	/**
	 * Requires a non-null bitmap and a code in 0..127. Codes from 64 up are read from the second
	 * word.
	 */
	public boolean check(int c) {//ASCII 0 ~ 127
		int pos = 0;
		if(c >= base) {
			pos = 1;
			c -= base;
		}
		return ((bitmap[pos] >> c) & 1) == 1;
	}
	
	/**
	 * The charset form has priority and is compiled on every call, then matched against the
	 * one-character string as a whole. After that a bare code is compared directly, and otherwise
	 * the bitmap is tested.
	 */
	public boolean in(char word) {
		if(charset != null) {
			Pattern p = Pattern.compile(charset);
			String w = "" + word;
			Matcher m = p.matcher(w);
			return m.matches();
		} else if(bitmap == null) {
			return c == word;
		} else {
			return check(word);
		}
	}

	/**
	 * Compares only the form this node uses. Two nodes with equal character sets still differ here
	 * if one holds a code and the other a bitmap.
	 */
	private boolean same(Char ch) {
		if(charset != null) {
			return this.charset.equals(ch.charset);
		} else {
			if(c != -1) {
				return this.c == ch.c;
			} else {
				return Arrays.equals(this.bitmap, ch.bitmap);
			}
		}
	}

	public boolean isObtainedFromHole() {
		return this.fromHole;
	}

	/**
	 * Builds the body of a bracket class by collapsing runs of set codes into ranges. Backslash,
	 * ']', '^' and '-' are escaped. Example: bits for 'a','b','c' and '-' give "\-a-c". A run of
	 * two, such as 'a','b', still prints as "a-b".
	 */
	public String bitmapToString() {
		String s = "";
		for(int i = 0; i < base * (128 / base); i++) {
			if(check(i)) {
				int L = i, R;
				// extend the run of consecutive set characters, staying within ASCII
				for(R = i + 1; R < base * (128 / base) && check(R); R++);
				if(L + 1 != R) {
					s += ("\\]^-".indexOf(L) >= 0 ? "\\" : "") + Character.toChars(L)[0];
					s += '-';
					s += ("\\]^-".indexOf(R - 1) >= 0 ? "\\" : "") + Character.toChars(R - 1)[0];
					// Moves i to the end of the run, so the loop increment starts the search past
					// it.
					i = R - 1;
				} else {
					char tmp = Character.toChars(L)[0];
					if (tmp == '\\' || tmp == ']' || tmp == '^' || tmp == '-') {
						s += "\\" + tmp;
					} else {
						s += tmp;
					}
				}
			}
		}
		
		return s;
	}
	/*compile part*/
	@Override
	public void initNode_id(IntPair p) {
		this.node_id = p.fst;
		p.fst++;
	}

	/*tree editing part*/
	@Override
	public Node getParent(int subTreeId, IntPair ptr, Node parent) {
		// On a match the counter is not advanced. The caller stops walking once a non-null parent
		// comes back.
		if(subTreeId == ptr.fst) return parent;
		else {ptr.fst++; return null;}//not found
	}

	@Override
	public Node getIthParent(int subTreeId, int i, IntPair ptr, List<Node> history) {
		// history holds the ancestors nearest first, so i=1 gives the direct parent. It returns
		// null when there are fewer than i ancestors.
		if(subTreeId == ptr.fst) {
			if(i - 1 < history.size())
				return history.get(i - 1);
			else {//not found
				return null;
			}
		} else {ptr.fst++; return null;}
	}

	@Override
	public Node removeNode(int subTreeId, IntPair ptr) {
		// The matched leaf is dropped by returning null. The counter advances either way, so later
		// subtree ids stay aligned.
		if(subTreeId == ptr.fst) {ptr.fst++; return null;}
		else {ptr.fst++; return deepCopy();}
	}

	@Override
	public Node insertUnaryOperator(int subTreeId, IntPair ptr, Node unaryOperator) {
		if(subTreeId == ptr.fst) {
			ptr.fst++;
			// Puts a copy of this leaf inside the given operator, which then takes its place in
			// the tree.
			Utils.setE(unaryOperator, deepCopy());
			return unaryOperator;
		} else {
			ptr.fst++;
			return deepCopy();
		}
	}
	
	@Override
	public MatchingResult exec(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
		// Forward matching takes the character at p and moves to p+1. Backward matching, used in
		// lookbehinds, tests the character before p and moves to p-1. Past either end of w the
		// match fails.
		if(dir == forward) {
			if(p < w.length() && in(w.charAt(p))) return new MatchingResult(p + 1, environment);
		} else {//dir = -1
			if(p - 1 >= 0 && in(w.charAt(p - 1))) return new MatchingResult(p - 1, environment);
		}
		return MatchingResult.getFailure();
	}
	
	@Override
	public Set<MatchingResult> execWithHoles(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir) {
		// Returns a set with one element, either the next position or the failure marker.
		Set<MatchingResult> ans = new HashSet<>();
		if(dir == forward) {
			if(p < w.length() && in(w.charAt(p))) {
				ans.add(new MatchingResult(p + 1, environment));
				return ans;
			}
		} else {//dir = -1
			if(p - 1 >= 0 && in(w.charAt(p - 1))) {
				ans.add(new MatchingResult(p - 1, environment));
				return ans;
			}
		}
		ans.add(MatchingResult.getFailure());
		return ans;
	}

	@Override
	public EncodeSummary encode(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds, Context ctx, Optimization opt) {
		// Whether the character matches is decided on the concrete string, so the Z3 constraint is
		// always true. A mismatch is signalled by the bot position, not by a false formula.
		Node.counter++;
		
		if(dir == forward) {
			if(p < w.length() && in(w.charAt(p))) return new EncodeSummary(p + 1, environment, ctx.mkTrue());
		} else {
			if(p - 1 >= 0 && in(w.charAt(p - 1))) return new EncodeSummary(p - 1, environment, ctx.mkTrue());
		}
		return new EncodeSummary(EncodeInformation.bot, null, ctx.mkTrue());
	}
	
	@Override
	public EncodeSummaryWithAllCaps encodeWithAllCaptures(Node rc, String w, int p, Map<Integer, IntPair> environment, int dir, Memoization memo, Context ctx) {
		Node.counter++;
		
		if(dir == forward) {
			// A character binds no captures, so the capture map passed on is empty.
			if(p < w.length() && in(w.charAt(p))) return new EncodeSummaryWithAllCaps(p + 1, environment, new HashMap<>(), ctx.mkTrue());
		} else {
			if(p - 1 >= 0 && in(w.charAt(p - 1))) return new EncodeSummaryWithAllCaps(p - 1, environment, new HashMap<>(), ctx.mkTrue());
		}
		return new EncodeSummaryWithAllCaps(EncodeInformationWithAllCaps.bot, null, null, ctx.mkTrue());
	}

	@Override
	public Node replaceBadBackreferencesWithFailure(int cnt_captures) {
		return deepCopy();
	}

	@Override
	public int countNodes(String targetClassName) {
		int count = 0;
		if(getClass().getSimpleName().equals(targetClassName)) count ++;
		return count;
	}

	@Override
	public int countHoleCharSet() {
		return this.fromHole ? 1 : 0;
	}

	/**
	 * ptr.fst counts hole-derived characters in tree order, and ptr.snd is the 1-based target.
	 * Only that one occurrence takes the contents of c.
	 */
	@Override
	public void emplaceCharObtainedFromHole(IntPair ptr, Char c) {
		if(isObtainedFromHole()) {
			ptr.fst++;
			if(ptr.fst == ptr.snd) copy(c);
		}
	}

	private void copy(Char c) {
		this.c = c.c;
		this.bitmap = c.getBitmap();
		this.charset = c.getCharset();
	}

	/*replacement part*/
	@Override
	protected Node replace(String targetName, IntPair index, Node next) {
		// index.fst counts nodes of the named class. The index.snd-th one is swapped for a copy of
		// next, and every other node stays as it was.
		if(getClass().getSimpleName().equals(targetName)) {
			index.fst++;
			if(index.fst == index.snd) {
				return next.deepCopy();
			}
		}
		return deepCopy();
	}
	
	@Override
	public Node replaceAll(String targetName, Node next) {
		if(getClass().getSimpleName().equals(targetName)) {
			return next.deepCopy();
		} else {
			return deepCopy();
		}
	}
	
	@Override
	public Node getSubtree(IntPair p) {
		// Pre-increments the cursor, so ids handled here are 1-based.
		p.fst++;
		if(p.fst == p.snd) return deepCopy();
		else return null;
	}
	
	@Override
	public Node replaceSubtree(IntPair p, Node next) {
		p.fst++;
		if(p.fst == p.snd) return next.deepCopy();
		else return deepCopy();
	}

	@Override
	public Node removeNotUsedCapturingGroups(Set<Integer> usedCaptures) {
		return deepCopy();
	}

	/*synthesis part*/
	@Override
	public int _computeDistance(Node r) {
		// A replacement capture group is transparent here, so the distance is measured against its
		// inner expression.
		if(r.getClass().getSimpleName().equals(new CapturingGroupForReplacement(0).getClass().getSimpleName()))
			return _computeDistance(((CapturingGroupForReplacement)r).getE());
		
		// An equal character costs nothing. Otherwise both trees are counted in full, for example
		// 1 + 3 = 4 against a three-node tree.
		if(this.getClass().getSimpleName().equals(r.getClass().getSimpleName()) && this.same((Char)r)) return 0;
		else return this.treeSize() + r.treeSize();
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
		// Returns 1 when after is not a Char or holds a different character.
		if(after instanceof Char && this.same((Char)after)) return 0;
		else return 1;
	}
	
	@Override
	public int treeRemainSize() {
		// A leaf marked as modified adds nothing to the count of parts kept unchanged.
		if(modifiedFlag) return 0;
		else return 1;
	}

	/*translation part*/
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
		return new TupleDouble<>(deepCopy(), deepCopy());
	}

	@Override
	public Node overApproximationForReplacement(int approximationType, Map<Integer, Node> indexToRegex) {
		return deepCopy();
	}

	@Override
	public Node overApproximationForReplacement(int approximationType, Map<Integer, Node> indexToRegex,
			Map<Character, String> specialKeywords) {
		return deepCopy();
	}

	@Override
	public Node eliminateBackreferenceByApproximationPart1(Map<Integer, Boolean> appears) {
		return deepCopy();
	}

	@Override
	public TupleDouble<Node> eliminateBackreferenceByApproximationPart2(Map<Integer, Node> map) {
		return new TupleDouble<>(deepCopy(), deepCopy());
	}
	
	@Override
	public Node removeLookarounds(boolean polarity){
		return deepCopy();
	}

	@Override
	public Node removeRedundant() {
		return deepCopy();
	}

	@Override
	public Map<String, Integer> collectNameOfNamedCaptureWithIndex(IntPair p) {
		return new HashMap<>();
	}

	@Override
	public Node convertNamedBackreferenceToBackreference(Map<String, Integer> map) {
		return deepCopy();
	}

	@Override
	public Node convertSeqAndChoiceToArraySeqAndArrayChoice() {
		return deepCopy();
	}
	
	@Override
	public Node insertCapturingGroups(Set<Integer> insertedNodeIDs) {
		// The group is named "c" followed by the node id, so each inserted group can be traced
		// back to this leaf.
		if(insertedNodeIDs.contains(node_id)) {
			return new CapturingGroup(node_id, deepCopy(), "c" + node_id);
		} else {
			return deepCopy();
		}
	}

	@Override
	public Node insertCapturingGroupsForArrayOperator(Map<Integer, List<IntPair>> insertedNodeIDs) {
		if(insertedNodeIDs.containsKey(node_id)) {
			return new CapturingGroup(node_id, deepCopy(), "c" + node_id);
		} else {
			return deepCopy();
		}
	}
	
	@Override
	public boolean isNullableForPureRegexes() {
		return false;
	}
	
	@Override
	public Node wrapAllSubExpressionsWithCaptures(int base) {
		return new CapturingGroup(node_id_for_inserted_capturing_group, this, base + node_id);
	}
	
	@Override
	public Node deepCopy() {
		// Keeps the form in use along with the hole and modified flags. The bitmap constructor
		// clones the array.
		if(charset != null) return new Char(node_id, charset, fromHole, modifiedFlag);
		if(bitmap == null) {
			Node tmp = new Char(node_id, c, modifiedFlag);
			((Char)tmp).setFromHole(fromHole);
			return tmp;			
		} else {
			Node tmp = new Char(node_id, bitmap, modifiedFlag);
			((Char)tmp).setFromHole(fromHole);
			return tmp;
		}
	}

	@Override
	public int getUnique_id() {
		return this.node_id;
	}
	
	/*output part*/
	@Override
	public String toString() {
		// Backslashes in the charset are doubled.
		if(charset != null) return charset.replaceAll("\\\\", "\\\\\\\\");
		if(bitmap == null) {
			// A single code is printed so it reads back as that literal. A backslash is doubled,
			// regex operators are enclosed in brackets, so '*' becomes "[*]", and square brackets
			// get a backslash.
			if ((char)c == '\\') {
				return "\\\\";
			} else if ((char)c == '*' || (char)c == '+' || (char)c == '?' || (char)c == '(' || (char)c == ')' || (char)c == '/' || (char)c == '|' || (char)c == '$' || (char)c == '.') {
				return "[" + (char)c + "]";
			} else if ((char)c == '[' || (char)c == ']') {
				return "\\" + (char)c;
			} else{
				return "" + (char)c;
			}
		}
		return "[" + bitmapToString() + "]";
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
		// Wraps the text in Console markers only when this leaf has been modified.
		if(modifiedFlag) s += Console.beginString(31);
		s += toString();
		if(modifiedFlag) s += Console.endString();
		return s;
	}

	@Override
	public String toStringForReplacement() {
		// Prints the raw code with no escaping and without looking at the bitmap or charset.
		return "" + (char)c;
	}

	@Override
	public String toStringForReplacementValidation() {
		return "" + (char)c;
	}

	@Override
	public String toStringWithNodeId() {
		// Same escaping as toString, with the node id written inside a non-capturing group.
		if(charset != null) return "(?: <" + node_id + "> " + charset.replaceAll("\\\\", "\\\\\\\\") + ")";
		if(bitmap == null) {
			if ((char)c == '\\') {
				return "(?: <" + node_id + "> \\\\)";
			} else if ((char)c == '*' || (char)c == '+' || (char)c == '?' || (char)c == '(' || (char)c == ')' || (char)c == '/' || (char)c == '|' || (char)c == '$') {
				return "(?: <" + node_id + "> [" + (char)c + "])";
			} else if ((char)c == '[' || (char)c == ']') {
				return "(?: <" + node_id + "> \\" + (char)c + ")";
			} else{
				return "(?: <" + node_id + "> " + (char)c + ")";
			}
		}
		return "(?: <" + node_id + "> [" + bitmapToString() + "])";
	}

	@Override
	public String toEditDistanceString() {
		// Only backslash is escaped here, as edit-distance strings are not parsed back as regexes.
		if(charset != null) return charset.replaceAll("\\\\", "\\\\\\\\");
		if(bitmap == null) {
			if((char)c == '\\') return "\\\\";
			else return "" + (char)c;
		}
		return "[" + bitmapToString() + "]";
	}

	@Override
	public String toTreeString() {
		// Debug form showing the node id with the charset, code or class body unescaped.
		if(charset != null) return "<" + node_id + ">" + charset;
		if(bitmap == null) return "<" + node_id + "> " + (char)c;
		else return "<" + node_id + "> [" + bitmapToString() + "]";
	}
}
