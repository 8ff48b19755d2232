/*
 * Describes one matching configuration: the node being run, its continuation, the input position,
 * the capture environment, the direction and whether it sits inside a lookaround. Both
 * constructors deep-copy the nodes and each IntPair, so later mutation of the caller's objects
 * cannot change a stored key. Equality and hashing both use the node hash strings, the scalar
 * fields and the environment contents, which lets State serve as a HashMap key.
 */
package regex.matcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import regex.ast.Node;

import util.IntPair;

public class State {
	public final Node r;
	public final Node rc;
	public final int p;
	public final Map<Integer, IntPair> environment;
	public final int dir;
	public final boolean inLookarounds; 
	
	/**
	 * In this five-argument form the lookaround flag is fixed to false. A null environment throws
	 * NullPointerException when its keys are read.
	 */
	public State(Node r, Node rc, int p, Map<Integer, IntPair> environment, int dir) {
		this.r = r.deepCopy();
		this.rc = rc.deepCopy();
		this.p = p;
		Map<Integer, IntPair> tmp = new HashMap<>();
		for(int i : environment.keySet()) {
			IntPair pair = environment.get(i);
			tmp.put(i, new IntPair(pair.fst, pair.snd));
		}
		this.environment = tmp;
		this.dir = dir;
		this.inLookarounds = false;
	}
	
	public State(Node r, Node rc, int p, Map<Integer, IntPair> environment, int dir, boolean inLookarounds) {
		this.r = r.deepCopy();
		this.rc = rc.deepCopy();
		this.p = p;
		Map<Integer, IntPair> tmp = new HashMap<>();
		for(int i : environment.keySet()) {
			IntPair pair = environment.get(i);
			tmp.put(i, new IntPair(pair.fst, pair.snd));
		}
		this.environment = tmp;
		this.dir = dir;
		this.inLookarounds = inLookarounds;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof State) {
			State tmp = (State)obj;
			// The cheap integer and boolean checks run before the node hash strings are built.
			if(p != tmp.p || dir != tmp.dir || inLookarounds != tmp.inLookarounds) return false;
			if(environment.size() != tmp.environment.size()) return false;
			if(!r.toStringForHash().equals(tmp.r.toStringForHash())) return false;
			if(!rc.toStringForHash().equals(tmp.rc.toStringForHash())) return false;
			for(int i : environment.keySet()) {
				if(!tmp.environment.containsKey(i)) return false;
				if(!environment.get(i).equals(tmp.environment.get(i))) return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		String hash = r.toStringForHash();
		hash += "::" + rc.toStringForHash();
		hash += "::" + p + "::";
		if(environment != null)
			hash += convertEnvironmentToStringForHash(environment);
		hash += "::" + dir + "::" + (inLookarounds ? "1" : "0");
		return hash;
	}
	
	public static String convertEnvironmentToStringForHash(Map<Integer, IntPair> env) {
		if (env == null)
			return "";
		List<Integer> keys = new ArrayList<>(env.keySet());
		Collections.sort(keys);
		String hash = "";
		for(int key : keys) {
			// Keys are sorted numerically so equal environments give equal strings. Capture 2 with
			// pair (1,4) yields "(2,[1,4), ".
			hash += "(" + key + ",["+ env.get(key).fst + "," + env.get(key).snd + "), ";
		}
		return hash;
	}

	@Override
	public int hashCode() {
		// Hashes the full string form, so every field compared in equals contributes to the hash.
		return this.toString().hashCode();
	}
}
