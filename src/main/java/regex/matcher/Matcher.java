/*
 * Parses a PCRE-style pattern and runs it on a string from position 0 in the forward direction,
 * with an empty continuation and no captures.
 */
package regex.matcher;

import java.util.HashMap;
import java.util.Map;

import regex.ast.Empty;
import regex.ast.Node;
import regex.parser.RegexBuilder;

import util.IntPair;

public class Matcher {
	public MatchingResult match(String regex1, String w) {
		Node r = RegexBuilder.buildPCRE(regex1);
		Map<Integer, IntPair> environment = new HashMap<>();
		// The node memo table is static, so it is enabled and replaced with a fresh map on each
		// call.
		Node.useMemoTable = true;
		Node.memoTable = new HashMap<>();
		return r.exec(new Empty(), w, 0, environment, Node.forward, false);
	}
}
