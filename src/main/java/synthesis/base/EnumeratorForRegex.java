package synthesis.base;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import regex.ast.Hole;
import regex.ast.NegativeLookahead;
import regex.ast.NegativeLookbehind;
import regex.ast.Node;
import regex.parser.RegexBuilder;

import synthesis.Problem;
import synthesis.SynthesizerCommonTools;

/**
 * Best-first enumerator of regex templates. The queue pops states in the order SynthesisState
 * defines, starting from the initial regex at distance 0.
 */
public class EnumeratorForRegex implements Enumerator<Regex> {

	private static boolean debug = false;
	
	/**
	 * fields
	 */
	private Regex initialValue;
	private PriorityQueue<SynthesisState<Regex>> Q;
	private List<Node> components;
	private int repairTarget;
	private Set<String> cache;
	
	/**
	 * constructor
	 * 
	 * @param initialValue
	 * @param components
	 * @param repairTarget - the index means which position to repair
	 */
	public EnumeratorForRegex(
			Regex initialValue,
			List<Node> components,
			int repairTarget) {
		this.initialValue = initialValue;
		Q = new PriorityQueue<>();
		Q.add(new SynthesisState<Regex>(this.initialValue, 0));
		this.components = components;
		this.repairTarget = repairTarget;
		this.cache = new HashSet<>();
	}
	
	
	@Override
	public boolean hasNext() {
		return !Q.isEmpty();
	}
	

	/**
	 * finds a new regex using the given pruner
	 * this might not terminate if the pruner always rejects
	 * 
	 * @param pruner - pruning and pre-testing
	 * @param problem
	 * @param socket
	 * @return a new template
	 * @throws IOException 
	 */
	@Override
	public SynthesisState<Regex> getNext(
			Pruner pruner,
			Problem problem,
			Socket socket) throws IOException {
		
		SynthesisState<Regex> next = null;
		
		// Q must be non-empty at each poll, because poll returns null on an empty queue. The loop
		// keeps popping until some state passes both pruning and pre-testing.
		while (next == null) {
			
			SynthesisState<Regex> state = Q.poll();
			if (debug) System.out.println("** popped template (regex) = " + state.getValue()
					+ " : cost = " + state.getDistance());
			Regex value = state.getValue();
			
			// if the value exists in the cache, skip
			if (hasCacheAndCacheUpdate(state)) {
				if (debug) System.out.println("   CACHE HIT -- SKIPPED");
				continue;
			}
			
			// pruning
			// if the template passes pruning and pre-testing, return it.
			// otherwise continue
			if (pruner.pruneForRegex(value.get(), problem, socket)) {
				// A state flagged skipConstraintGeneration is never returned, but it is still
				// expanded, so its children stay reachable.
				if (!state.skipConstraintGeneration &&
						pruner.preTestForRegex(value.get(), problem, socket)) {
					next = state;
				}
				
				// expand by replacing NodeHole with a terminal node
				expand(state);
				
			}
			
			// add or reduce holes
			addOrReduceHoles(state);
			
		}
		
		return next;
		
	}
	
	/**
	 *  Replace each syntactic holes with a concrete syntax
	 */
	private void expand(SynthesisState<Regex> state) {
		Regex value = state.getValue();
		List<Candidate<Regex>> candidates =
				value.expandHoles(components, repairTarget);
		if (debug) {
			System.out.println("  [?expand(regex)] size = " + candidates.size());
			for (Candidate candidate : candidates) {
				System.out.println("  [?expand(regex)] " + candidate.value + " : cost = " +
						(state.getDistance() + candidate.getCost()));
			}
		}
		updatePriorityQueue(state, candidates);
	}
	
	/**
	 *  judge whether the regex has been cached before (judged by string form of the regex)
	 *  if not, put it into cache
	 */
	private boolean hasCacheAndCacheUpdate(SynthesisState<Regex> state) {
		Regex regex = state.getValue();
		String hash = regex.get().toStringForHash();
		if (cache.contains(hash)) {
			return true;
		}
		cache.add(hash);
		return false;
	}
	
	/**
	 * update priority queue
	 * all of the resulting state cost is base-state cost + own cost
	 */
	private void updatePriorityQueue(SynthesisState<Regex> state, List<Candidate<Regex>> candidates) {
		
		for (Candidate<Regex> candidate : candidates) {
			
			// Each child gets its own deep-copied tree, so changes to one template cannot leak
			// into another. Its distance is cumulative: a parent at 3 plus a candidate cost of 2
			// queues the child at 5.
			Q.add(new SynthesisState<Regex>(
					new Regex(candidate.getValue().get().deepCopy()),
					state.getDistance() + candidate.getCost(),
					candidate.getSkipConstraintGeneration()));
			
		}
		
	}
	
	/**
	 *  Add a new children to a hole
	 */
	private void add(SynthesisState<Regex> state) {
		Regex value = state.getValue();
		List<Candidate<Regex>> candidates = value.addHoles(repairTarget);
		if (debug) {
			System.out.println("  [?add(regex)] size = " + candidates.size());
			for (Candidate candidate : candidates) {
				System.out.println("  [?add(regex)] " + candidate.value);
			}
		}
		updatePriorityQueue(state, candidates);
	}
	
	/**
	 *  Delete a syntax hole
	 */
	private void delete(SynthesisState<Regex> state) {
		Regex value = state.getValue();
		List<Candidate<Regex>> candidates = value.enumerateDelete(repairTarget);
		if (debug) {
			System.out.println("  [?delete(regex)] size = " + candidates.size());
			for (Candidate candidate : candidates) {
				System.out.println("  [?delete(regex)] " + candidate.value
						+ " :: " + ((Regex)(candidate.value)).get().getClass().getSimpleName());
			}
		}
		updatePriorityQueue(state, candidates);
	}
	
	/**
	 *  Insert a syntax hole (star or plus) where not
	 */
	private void insert(SynthesisState<Regex> state) {
		Regex value = state.getValue();
		List<Candidate<Regex>> candidates = value.enumerateInsert(repairTarget);
		if (debug) {
			System.out.println("  [?insert(regex)] size = " + candidates.size());
			for (Candidate candidate : candidates) {
				System.out.println("  [?insert(regex)] " + candidate.value);
			}
		}
		updatePriorityQueue(state, candidates);
	}
	
	/**
	 * Enumerate candidates with changed priorities.
	 */
	private void changePriority(SynthesisState<Regex> state) {
		Regex value = state.getValue();
		List<Candidate<Regex>> candidates = value.enumerateChangePriority(repairTarget);
		if (debug) {
			System.out.println("  [?change-priority(regex)] size = " + candidates.size());
			for (Candidate candidate : candidates) {
				System.out.println("  [?change-priority(regex)] " + candidate.value);
			}
		}
		
		updatePriorityQueue(state, candidates);
	}
	
	/**
	 * Add or reduce Holes.
	 */
	private void addOrReduceHoles(SynthesisState<Regex> state) {
		Regex value = state.getValue();
		List<Candidate<Regex>> candidates = value.addOrReduceHoles(repairTarget);
		if (debug) {
			System.out.println("  [?add(regex)] size = " + candidates.size());
			for (Candidate candidate : candidates) {
				System.out.println("  [?add(regex)] " + candidate.value + " : cost = " +
						(state.getDistance() + candidate.getCost()));
			}
		}
		updatePriorityQueue(state, candidates);
	}
	
	/**
	 * Insert a hat and dollar.
	 */
	private void insertHatOrDollar(SynthesisState<Regex> state) {
	}
		
	
	/**
	 * THIS STATIC METHOD IS FOR TEST
	 */
	public static void main(String[] args) {
		
		Node regex = new NegativeLookahead(0, new NegativeLookbehind(0, new Hole()));
		System.out.println("!!! " + regex.isModified());
		System.out.println("** regex = " + regex);
		
		SynthesizerCommonTools.initialRegex = regex;
		SynthesizerCommonTools.initialReplacement = RegexBuilder.buildReplacement("aa");
		
		EnumeratorForRegex enumerator = new EnumeratorForRegex(new Regex(regex), SynthesizerCommonTools.getComponents(), 0);
		SynthesisState<Regex> state = new SynthesisState<>(new Regex(regex), 0);
		
		enumerator.expand(state);
		
		System.out.println("OK");
		
	}

}
