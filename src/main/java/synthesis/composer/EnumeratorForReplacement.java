/*
 * Runs the same best-first search as the regex enumerator, but over replacement candidates. The
 * initial value is queued first, and getNext polls states in the queue's order. It returns the
 * first state whose value passes pruneForReplacement and preTestForReplacement and is not flagged
 * to skip constraint generation. Pruned survivors get their holes expanded with the components.
 * Each polled state adds add-or-reduce-hole variants, deduplicated through a set of hash strings.
 */
package synthesis.composer;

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
	 * Hash strings of each candidate ever queued; it only grows, so a value seen once is never
	 * queued again.
	 */
	private Set<String> cache;

	public EnumeratorForReplacement(Replacement initialValue, List<Node> components, int repairTarget) {
		this.initialValue = initialValue;
		this.Q = new PriorityQueue<>();
		Q.add(new SynthesisState<Replacement>(initialValue));
		this.components = components;
		this.repairTarget = repairTarget;
		this.cache = new HashSet<>();
	}

	public boolean hasNext() {
		return !Q.isEmpty();
	}

	public Replacement getNext(Pruner pruner, Problem problem, Socket socket) throws IOException {
		Replacement next = null;

		// Each pass consumes exactly one state, and no polled state is queued again by this loop.
		while (next == null) {
			SynthesisState<Replacement> state = Q.poll();
			Replacement value = state.getValue();

			if (pruner.pruneForReplacement(value.get(), problem, socket)) {
				// A value returned here has also been expanded, so its larger forms stay available
				// for later calls.
				if (!state.skipConstraintGeneration && pruner.preTestForReplacement(value.get(), problem, socket)) {
					next = value;
				}
				expand(value);
			}
			// Hole variants are queued whether or not pruning passed, unlike expansion.
			addOrReduceHoles(value);
		}

		return next;
	}

	private void expand(Replacement value) {
		List<Candidate<Replacement>> candidates = value.expandHoles(components, repairTarget);
		if (debug) {
			System.out.println("  [?expand(replacement)] size = " + candidates.size());
			for (Candidate<Replacement> candidate: candidates)
				System.out.println("  [?expand(replacement)] " + candidate.getValue());
		}		
		for (Candidate<Replacement> candidate : candidates) {
			String hash = candidate.getValue().get().toStringForHash();
			// For example, if two expansions print the same toStringForHash text, only the first
			// is queued.
			if (cache.contains(hash))
				continue;
			cache.add(hash);
			Q.add(new SynthesisState<Replacement>(candidate.getValue(), candidate.getSkipConstraintGeneration()));
		}
	}

	private void addOrReduceHoles(Replacement value) {
		List<Candidate<Replacement>> candidates = value.addOrReduceHoles(repairTarget);
		if (debug) {
			System.out.println("  [?add(replacement)] size = " + candidates.size());
			for (Candidate<Replacement> candidate : candidates)
				System.out.println("  [?add(replacement)] " + candidate.getValue());
		}		
		for (Candidate<Replacement> candidate : candidates) {
			String hash = candidate.getValue().get().toStringForHash();
			// Uses the same cache as expand, so duplicates across both sources are skipped.
			if (cache.contains(hash))
				continue;
			cache.add(hash);
			Q.add(new SynthesisState<Replacement>(candidate.getValue(), candidate.getSkipConstraintGeneration()));

		}
	}

}
