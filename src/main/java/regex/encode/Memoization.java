/*
 * Caches EncodeSummaryWithAllCaps results keyed by State, which snapshots a regex node, its
 * continuation, a position, a capture environment and a direction. Each node-based overload builds
 * its key with the lookaround flag set to true, so those entries never match keys built with the
 * flag false.
 */
package regex.encode;

import java.util.HashMap;
import java.util.Map;

import regex.ast.Node;
import regex.matcher.State;

import synthesis.EncodeSummaryWithAllCaps;

import util.IntPair;

public class Memoization {
	public Map<State, EncodeSummaryWithAllCaps> encodingMemoTable = new HashMap<>();
	
	public Memoization() {
		encodingMemoTable = new HashMap<>();
	}
	
	public boolean hasCache(Node r, Node rc, int p, Map<Integer,IntPair> environment, int dir) {
		State key = new State(r, rc, p, environment, dir, true);
		return this.hasCache(key);
	}
	
	public boolean hasCache(State key) {
		return encodingMemoTable.containsKey(key);
	}
	
	public EncodeSummaryWithAllCaps getCache(Node r, Node rc, int p, Map<Integer,IntPair> environment, int dir) {
		State key = new State(r, rc, p, environment, dir, true);
		return getCache(key);
	}
	
	public EncodeSummaryWithAllCaps getCache(State key) {
		return encodingMemoTable.get(key);
	}
	
	public void putCache(Node r, Node rc, int p, Map<Integer,IntPair> environment, int dir, EncodeSummaryWithAllCaps result) {
		State key = new State(r, rc, p, environment, dir, true);
		// Stores a deep copy, so later changes to the caller's result leave the cached entry
		// intact. getCache, by contrast, returns the stored object itself, not a copy. A null
		// result throws NullPointerException here.
		encodingMemoTable.put(key, result.deepCopy());
	}
	
	public void putCache(State key, EncodeSummaryWithAllCaps result) {
		encodingMemoTable.put(key, result.deepCopy());
	}
}
