/*
 * Runs a best-first search over regex candidates. A priority queue starts with the initial value,
 * and each getNext call polls states until one passes the pruner and its pre-test. States that
 * pass pruning are grown by filling their holes from the components. Every polled state also
 * yields variants with holes added or reduced. A shared set of hash strings keeps any candidate
 * from being queued twice.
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

public class EnumeratorForRegex implements Enumerator<Regex> {
	private static boolean debug = false;
	private Regex initialValue;
	private PriorityQueue<SynthesisState<Regex>> Q;
	private List<Node> components;
	private int repairTarget;
	/**
	 * Hash strings of every candidate queued so far; entries are never removed.
	 */
	private Set<String> cache;

	public EnumeratorForRegex(Regex initialValue, List<Node> components, int repairTarget) {
		this.initialValue = initialValue;
		this.Q = new PriorityQueue<>();
		Q.add(new SynthesisState<>(this.initialValue));
		this.components = components;
		this.repairTarget = repairTarget;
		this.cache = new HashSet<>();
	}

	public boolean hasNext() {
		return !Q.isEmpty();
	}

	public Regex getNext(Pruner pruner, Problem problem, Socket socket) throws IOException {
		Regex next = null;

		// A polled state that fails pruning or the pre-test is dropped, yet its hole variants are
		// still queued.
		while (next == null) {
			SynthesisState<Regex> state = Q.poll();
			Regex value = state.getValue();

			if (pruner.pruneForRegex(value.get(), problem, socket)) {
				// States flagged to skip constraint generation are never returned, but they are
				// still expanded.
				if (!state.skipConstraintGeneration && pruner.preTestForRegex(value.get(), problem, socket))
					next = value;
				expand(value);
			}
			// Runs even when pruning rejects the value, so the search can reshape holes around a
			// rejected form.
			addOrReduceHoles(value);
		}

		return next;
	}

	private void expand(Regex value) {
		List<Candidate<Regex>> candidates = value.expandHoles(components, repairTarget);
		if (debug) {
			System.out.println("  [?expand(regex)] size = " + candidates.size());
			for (Candidate<Regex> candidate: candidates)
				System.out.println("  [?expand(regex)] " + candidate.value);
		}
		for (Candidate<Regex> candidate : candidates) {
			String hash = candidate.getValue().get().toStringForHash();
			// Candidates from expand and addOrReduceHoles share one cache, so a form reached both
			// ways is queued once.
			if(cache.contains(hash))
				continue;
			cache.add(hash);
			Q.add(new SynthesisState<Regex>(candidate.getValue(), candidate.getSkipConstraintGeneration()));
		}
	}

	private void addOrReduceHoles(Regex value) {
		List<Candidate<Regex>> candidates = value.addOrReduceHoles(repairTarget);
		if (debug) {
			System.out.println("  [?add(regex)] size = " + candidates.size());
			for (Candidate<Regex> candidate: candidates)
				System.out.println("  [?add(regex)] " + candidate.value);
		}		
		for (Candidate<Regex> candidate : candidates) {
			String hash = candidate.getValue().get().toStringForHash();
			if(cache.contains(hash))
				continue;
			cache.add(hash);			
			Q.add(new SynthesisState<Regex>(candidate.getValue(), candidate.getSkipConstraintGeneration()));
		}
	}
}
