/*
 * Enumerates candidate replacements from a priority queue of SynthesisState, seeded with the
 * initial value at distance 0. getNext pops states, skips any whose hash string was already seen,
 * and asks the pruner whether to keep each one. A kept state is returned if it also passes the
 * pre-test, and it is expanded by filling holes from the components. Every popped state that is
 * not a duplicate also gets variants with holes added or reduced.
 */
package synthesis.base;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import regex.ast.Node;

import synthesis.Problem;

public class EnumeratorForReplacement implements Enumerator<Replacement> {

	private static boolean debug = false;
	
	private Replacement initialValue;
	private PriorityQueue<SynthesisState<Replacement>> Q;
	private List<Node> components;
	private int repairTarget;
	/**
	 * Holds the toStringForHash form of every popped value, so a replacement reached along two
	 * paths is processed only once.
	 */
	private Set<String> cache;
	
	public EnumeratorForReplacement(Replacement initialValue, List<Node> components, int repairTarget) {
		this.initialValue = initialValue;
		Q = new PriorityQueue<SynthesisState<Replacement>>();
		Q.add(new SynthesisState<Replacement>(this.initialValue, 0));
		this.components = components;
		this.repairTarget = repairTarget;
		this.cache = new HashSet<>();
	}
	
	@Override
	public boolean hasNext() {
		return !Q.isEmpty();
	}
	

	@Override
	public SynthesisState<Replacement> getNext(
			Pruner pruner, Problem problem, Socket socket) throws IOException {

		SynthesisState<Replacement> next = null;
		
		// Keeps popping until one state passes both pruning and the pre-test; states that fail
		// either one still push their children onto the queue.
		while (next == null) {
			
			SynthesisState<Replacement> state = Q.poll();
			Replacement value = state.getValue();
			
			if (debug) System.out.println("** popped template (replacement) = " + value + " : " + state.getDistance());
			
			// if the value exists in the cache, skip
			if (hasCacheAndCacheUpdate(value)) {
				if (debug) System.out.println("   CACHE HIT -- SKIPPED");
				continue;
			}
			
			// pruning
			if (pruner.pruneForReplacement(value.get(), problem, socket)) {
				
				// States flagged skipConstraintGeneration are still expanded but are never
				// returned.
				if (!state.skipConstraintGeneration &&
						pruner.preTestForReplacement(value.get(), problem, socket)) {
					next = state;
				}
				
				// expand by replacing NodeHole with a terminal node
				expand(state);
				
			}
			
			// Runs for every non-duplicate popped state, pruned or not, so the hole structure can
			// still change when the current filling is rejected.
			addOrReduceHoles(state);
			
		}
		
		return next;
		
	}
	
	/**
	 *  Replace each syntactic holes with a concrete syntax
	 */
	private void expand(SynthesisState<Replacement> state) {
		Replacement value = state.getValue();
		List<Candidate<Replacement>> candidates =
				value.expandHoles(components, repairTarget);
		if (debug) {
			System.out.println("  [?expand(replacement)] size = " + candidates.size());
			for (Candidate candidate : candidates) {
				System.out.println("  [?expand(replacement)] "
						+ candidate.getValue() + " : cost = " + candidate.getCost());
			}
		}
		updatePriorityQueue(state, candidates);
	}
	
	/**
	 *  judge whether the replacement has been cached before (judged by string form of the replacement)
	 *  if not, put it into cache
	 */
	private boolean hasCacheAndCacheUpdate(Replacement regex) {
		String hash = regex.get().toStringForHash();
		// Checks and inserts in one step: the first sighting of a hash returns false and records
		// it, so later sightings return true.
		if (cache.contains(hash)) {
			return true;
		}
		cache.add(hash);
		return false;
	}
	
	/**
	 * add or reduce holes
	 */
	private void addOrReduceHoles(SynthesisState<Replacement> state) {
		Replacement value = state.getValue();
		List<Candidate<Replacement>> candidates = value.addOrReduceHoles(repairTarget);
		if (debug) {
			System.out.println("  [?add(replacement)] size = " + candidates.size());
			for (Candidate candidate : candidates) {
				System.out.println("  [?add(replacement)] " + candidate.getValue());
			}
		}
		updatePriorityQueue(state, candidates);
	}
	
	/**
	 * update priority queue
	 * all of the resulting state cost is base-state cost + own cost
	 */
	private void updatePriorityQueue(SynthesisState<Replacement> state, List<Candidate<Replacement>> candidates) {
		for (Candidate<Replacement> candidate : candidates) {
			
			// A child's distance accumulates along its path, e.g. parent distance 3 plus candidate
			// cost 2 gives 5; the skip flag is taken from the candidate.
			Q.add(new SynthesisState<Replacement>(
					candidate.getValue(),
					state.getDistance() + candidate.getCost(),
					candidate.getSkipConstraintGeneration()));
			
		}
	}
	
}
