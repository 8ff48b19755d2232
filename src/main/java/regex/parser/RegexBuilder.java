package regex.parser;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

import regex.ast.Backreference;
import regex.ast.Char;
import regex.ast.Choice;
import regex.ast.Empty;
import regex.ast.Node;
import regex.ast.NonCapturingGroup;
import regex.ast.Sequence;

/**
 * Builds AST nodes from regex and replacement text; every public builder returns a tree with all
 * modified flags cleared.
 */
public class RegexBuilder{

	// This function translates regex written in PCRE syntax into a Node.
	// We use Antlr to parse regex in PCRE syntax
	public static Node buildPCRE(String regex){
		// An empty pattern and a bare "|" are answered directly and never reach the ANTLR parser.
		if(regex.isEmpty()){
			Node node = new Empty();
			node.offAllModifiedFlags();
			return node;
		}
		if(regex.equals("|")) {
			Node node = new Choice(0, new Empty(), new Empty());
			node.offAllModifiedFlags();
			return node;
		}
		PCREParser parser = new Builder.Parser(regex).build();
		ParseTree tree = null;
		try {
			tree = parser.parse();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ParseTreeWalker walker = new ParseTreeWalker();
		PCREWalker pcre = new PCREWalker();
		walker.walk(pcre, tree);
		Node node = pcre.getRegex();
		// For these two exact inputs the walked tree is discarded and replaced by a fixed tree
		// whose ids are numbered in preorder.
		if(regex.equals("(?:)")){
			node = new NonCapturingGroup(0, new Empty(1));
		}
		else if (regex.equals("(?:(?:)|(?:))")) {
			node = new Choice(0, new NonCapturingGroup(1, new Empty(2)), new NonCapturingGroup(3, new Empty(4)));
		}
		// Capture indexes must be assigned before they are counted, and the count bounds the next
		// step: a backreference to a group number above capture_cnt becomes a failure node.
		node.initCaptureIndex();
		int capture_cnt = node.countCaptures();
		node = node.replaceBadBackreferencesWithFailure(capture_cnt);
		node.offAllModifiedFlags();
		return node;
	}

	public static Node buildPCREWithArraySeqAndChoice(String regex){
		Node tmp = buildPCRE(regex);
		tmp = tmp.convertSeqAndChoiceToArraySeqAndArrayChoice();
		// Ids are assigned only after the conversion, so they also cover the nodes it creates.
		tmp.initNode_id();
		tmp.offAllModifiedFlags();
		return tmp;
	}

	// Parses a concatenation of quoted strings, e.g. "abc" + "$1" + "def"
	public static Node buildReplacement(String replacement){
		// Accepts quoted segments joined by '+' with optional spaces, e.g. "ab" + "$1" gives
		// Sequence(ab, $1). Returns null on any syntax error, including an empty string.
		int n = replacement.length();
		int pos = 0;
		Node node = null;
		// The node == null test makes the loop run at least once, so blank input reaches the quote
		// check and fails there.
		while(pos < n || node == null) {
			for (; pos < n; pos++) {
				if (replacement.charAt(pos) == ' ')
					continue;
				break;
			}
			assert(pos < n && replacement.charAt(pos) == '\"');
			if(pos >= n || replacement.charAt(pos) != '\"') {
				System.err.println("[ERROR1] parse error in buildReplacement of RegexBuilder.java");
				return null;
			}
			pos++;
			boolean found = false;
			int i;
			// The closing quote is the first '"' not preceded by a backslash; that backslash stays
			// in text.
			for(i = pos; i < n; i++){
				if(replacement.charAt(i) == '"' && (i-1 < 0 || replacement.charAt(i-1) != '\\')){
					found = true;
					break;
				}
			}
			if(!found){
				System.err.println("[ERROR2] parse error in buildReplacement of RegexBuilder.java");
				return null;
			}
			String text = replacement.substring(pos, i);
			pos = i+1;

			Node tmp = parseReplacement(text);
			if (tmp == null) {
				return null;
			}
			if (node == null) {
				node = tmp;
			}
			else{
				node = new Sequence(0, node, tmp);
			}

			for (; pos < n; pos++) {
				if (replacement.charAt(pos) == ' ')
					continue;
				break;
			}
			// Two segments with no '+' between them are accepted too, and a trailing '+' ends the
			// loop without error.
			if(pos < n && replacement.charAt(pos) != '\"'){
				if(replacement.charAt(pos) == '+'){
					pos++;
					for (; pos < n; pos++) {
						if (replacement.charAt(pos) == ' ')
							continue;
						break;
					}
				}
				else{
					System.err.println("[ERROR3] parse error in buildReplacement of RegexBuilder.java");
					return null;
				}
			}
		}
		node.offAllModifiedFlags();
		return node;
	}

	// This function parses Replacement String written in JS syntax into a Node.
	// ex. case1 : xxx$1xxx$2xxx -> $1 and $2 are indexes of groups. (special Node [Backreference]  is generated for storing this indexes)
	// ex. case2 : xxx$`xxx$'xxx -> $` and $' are "the portions of the string that precede the matched substring" and "the portions of the string that follow the matched substring", respectively. (special Node [Backreference] is generated for them)
	// ex. case3 : xxx$<xxx>xxx -> $<XXX> refer to the named capturing group specified by <xxx>. (special Node [Backreference] is generated for storing this indexes)
	// ex. case4 : xxx$$xxx -> $$ denotes an actual dollar sign character.

	private static Node parseReplacement(String text) {
		// Empty text yields an Empty node; an empty $<> name or empty digit run yields null.
		int n = text.length();
		Node node = null;
		for (int i = 0; i < n; i++) {
			if (text.charAt(i) == '$') {
				// The name runs up to '>' or to the end of text if there is none; i = j then skips
				// the '>'.
				if(i+1 < n && text.charAt(i+1) == '<'){
					String name = "";
					int j;
					for(j = i+2; j < n; j++){
						if(text.charAt(j) == '>')
							break;
						name += text.charAt(j);
					}
					if(name.isEmpty()){
						System.err.println("[ERROR] parse error in buildReplacement of RegexBuilder.java");
						return null;
					}
					if(node == null){
						node = new Backreference(0, name);
					}else{
						node = new Sequence(0, node, new Backreference(0, name));
					}
					i = j;
					continue;
				}
				if(i+1 < n && text.charAt(i+1) == '$'){
					if(node == null){
						node = new Char(0, '$');
					}else{
						node = new Sequence(0, node, new Char(0, '$'));
					}
					i++;
					continue;
				}
				if(i+1 < n && (text.charAt(i+1) == '&' || text.charAt(i+1) == '`' || text.charAt(i+1) == '\'')){
					if(node == null){
						node = new Backreference(0, text.charAt(i+1));
					}else{
						node = new Sequence(0, node, new Backreference(0, text.charAt(i+1)));
					}
					i++;
					continue;
				}
				// All following digits are taken with no check against the number of groups, so $0
				// and $12 both become backreferences.
				if(i+1 < n && '0' <= text.charAt(i+1) && text.charAt(i+1) <= '9'){ // numbered group case
					int j = i+1;
					String sindex = "";
					for(; j < n && ('0' <= text.charAt(j) && text.charAt(j) <= '9'); j++){
						sindex += text.charAt(j);
					}
					if(sindex.isEmpty()){
						System.err.println("[ERROR] parse error in buildReplacement of RegexBuilder.java");
						return null;
					}
					if(node == null){
						node = new Backreference(0, Integer.parseInt(sindex));
					}else{
						node = new Sequence(0, node, new Backreference(0, Integer.parseInt(sindex)));
					}
					i=j-1;
					continue;
				}
				// a lone '$' is a literal dollar sign; the following character is kept
				if(node == null){
					node = new Char(0, '$');
				}else{
					node = new Sequence(0, node, new Char(0, '$'));
				}
				continue;
			}
			else{
				if(node == null){
					node = new Char(0, text.charAt(i));
				}else{
					node = new Sequence(0, node, new Char(0, text.charAt(i)));
				}
			}
		}
		if(node == null) {
			node = new Empty();
		}
		node.offAllModifiedFlags();
		return node;
	}

	/**
	 * Parses against a known group count. $<name> is not recognised here, so '$' and '<' stay
	 * literal.
	 */
	public static Node buildReplacement(String replacement, int numOfCaptures){
		if(replacement.isEmpty()){
			Node node = new Empty();
			node.offAllModifiedFlags();
			return node;
		}
		// Number of decimal digits in numOfCaptures, e.g. 12 gives 2; no group reference is read
		// longer than this.
		int digitLength = ("" + numOfCaptures).length();
		Node node = null;
		for(int i = 0; i < replacement.length(); i++){
			Node part = null;
			char c = replacement.charAt(i);
			// A '$' as the last character is kept as a literal.
			if(c == '$' && i+1 < replacement.length()){
				char nextChar = replacement.charAt(i+1);
				if(nextChar == '$'){
					part = new Char(0, '$');
					i++;
				}
				else if(nextChar == '&' || nextChar == '`' || nextChar == '\''){
					part = new Backreference(0, nextChar);
					i++;
				}
				else if('1' <= nextChar && nextChar <= '9'){
					// take the longest digit run whose value is a valid group index
					int validIndex = -1;
					int left = i+1;
					int right = i+1;
					// With numOfCaptures = 12, "$12" is group 12 but "$13" is group 1 followed by
					// '3'; with 0 groups "$1" stays a literal '$' followed by '1'.
					for(int j = 1; j <= digitLength; j++) {
						if(i+j < replacement.length()) {
							nextChar = replacement.charAt(i+j);
							if('0' <= nextChar && nextChar <= '9'){
								int index = Integer.parseInt(replacement.substring(left, i+j+1));
								if(index <= numOfCaptures) {
									right = i + j;
									validIndex = index;
								}
							}
							else break;
						}
					}
					if(validIndex != -1){
						i = right;
						int index = Integer.parseInt(replacement.substring(left, right+1));
						part = new Backreference(0, index);
					}
					else{
						part = new Char(0, c);
					}
				}
				else{
					part = new Char(0, c);
				}
			}else{
				part = new Char(0, c);
			}
			if(node == null){
				node = part;
			}else{
				node = new Sequence(0, node, part);
			}
		}
		node.offAllModifiedFlags();
		return node;
	}
}
