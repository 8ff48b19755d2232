/*
 * Holds the outcome of running a regex node: the next input position and the capture environment
 * reached, or a failure marker. Failure is encoded as position -2, so isFailure depends only on
 * the position. deepCopy, equals and hashCode let results be copied, compared by value and stored
 * in hashed collections.
 */
package regex.matcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synthesis.SynthesizerCommonTools;

import util.IntPair;

public class MatchingResult {
	/**
	 * Sentinel position meaning no match. A failure built by getFailure also has a null
	 * environment.
	 */
	private static final int failure = -2;

	private int position = failure;
	private Map<Integer, IntPair> environment = null;
	
	public MatchingResult() {
		position = failure;
		environment = null;
	}
	
	public MatchingResult(int next_position, Map<Integer, IntPair> next_environment) {
		position = next_position;
		environment = next_environment;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public Map<Integer, IntPair> getEnvironment() {
		return environment;
	}
	
	public static MatchingResult getFailure() {
		return new MatchingResult(failure, null);
	}
	
	public boolean isFailure() {
		return position == failure;
	}
	
	public MatchingResult deepCopy() {
		Map<Integer, IntPair> tmpEnvironment = new HashMap<>();
		// A null environment stays null in the copy. Otherwise each IntPair is recreated, so the
		// copy shares no pairs with this result.
		if(environment != null) {
			for(int i : environment.keySet()) {
				IntPair tmp = environment.get(i);
				tmpEnvironment.put(i, new IntPair(tmp.fst, tmp.snd));
			}
		} else {
			tmpEnvironment = null;
		}
		return new MatchingResult(position, tmpEnvironment);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof MatchingResult) {
			MatchingResult key = (MatchingResult) o;
			if(position != key.getPosition())
				return false;
			Map<Integer, IntPair> env = key.getEnvironment();
			return SynthesizerCommonTools.environmentIsEqual(environment, env);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Entries are rendered and sorted as strings so HashMap iteration order does not affect
		// the hash. For position 3 and capture 1 at (0,2), the key is "3:[1:0,2]". Sorting is
		// textual, so "[10:" comes before "[2:".
		String key = position + ":";
		List<String> arr = new ArrayList<>();
		if(environment != null) {
			for(int i : environment.keySet()) {
				IntPair p = environment.get(i);
				arr.add("[" + i + ":" + p.fst + "," + p.snd + "]");
			}
		}
		Collections.sort(arr); //sort the environment
		for(int i = 0; i < arr.size(); i++) {
			key += arr.get(i);
		}
		return key.hashCode();
	}
	
	@Override
	public String toString() {
		String text = "[position = " + position + ", environment = {";
		boolean first = true;
		if(environment != null) {
			for(int i : environment.keySet()) {
				IntPair pair = environment.get(i);
				// Only the pair is printed, not its capture number, and pairs appear in map
				// iteration order.
				if(!first) text += ", ";
				first = false;
				text += pair.toString();
			}
		}
		text += "}]";
		return text;
	}
}
