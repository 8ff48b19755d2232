/*
 * Wraps a replacement-string AST with its distance from the initial replacement and generates
 * neighbouring candidates when the repair target includes the replacement. expandHoles splits one
 * hole at a time into a sequence of two fresh holes, so a template with 2 holes yields two
 * candidates of 3 holes each. addOrReduceHoles collapses each reducible subtree, one per
 * candidate, back into a single hole.
 */
package synthesis.composer;

import java.util.ArrayList;
import java.util.List;

import regex.ast.Hole;
import regex.ast.Node;
import regex.ast.Sequence;

import synthesis.Problem;
import synthesis.SynthesizerCommonTools;

public class Replacement {

	public Node replacement;

	public int distance;

	public Replacement(Node replacement) {
		this.replacement = replacement;
		// Measured once against SynthesizerCommonTools.initialReplacement; set does not refresh
		// it.
		distance = SynthesizerCommonTools.initialReplacement.computeDistance(replacement);
	}

	public Node get() {
		return replacement;
	}

	public int getDistance() {
		return distance;
	}

	public void set(Node replacement) {
		this.replacement = replacement;
	}

	public List<Candidate<Replacement>> expandHoles(List<Node> components, int repairTarget) {

		List<Candidate<Replacement>> candidates = new ArrayList<Candidate<Replacement>>();

		String holeName = new Hole().getClass().getSimpleName();

		if (repairTarget == Problem.repairReplacementOnly || repairTarget == Problem.repairRegexAndReplacement) {
			int n = replacement.countNodes(holeName);
			for (int i = 0; i < n; i++) {
				// use seq to expand a hole
				Node newTemplateForReplacement = replacement.replace(holeName, i + 1, new Sequence(0, new Hole(), new Hole()));

				candidates.add(new Candidate<Replacement>(new Replacement(newTemplateForReplacement)));
			}
		}

		return candidates;
	}

	public List<Candidate<Replacement>> addOrReduceHoles(int repairTarget) {

		List<Candidate<Replacement>> candidates = new ArrayList<Candidate<Replacement>>();
		if (repairTarget == Problem.repairReplacementOnly || repairTarget == Problem.repairRegexAndReplacement) {
			int n = replacement.treeSize();

			for (int i = 1; i <= n; i++) {
				Node subTree = replacement.getSubtree(i);
				if (SynthesizerCommonTools.reducibleToHole(subTree)) {
					Node newTemplateForReplacement = replacement.replaceSubtree(i, new Hole());
					candidates.add(new Candidate<Replacement>(new Replacement(newTemplateForReplacement)));
				}
			}
		}
		return candidates;
	}

	@Override
	public String toString() {
		// Uses the replacement-specific string form rather than the regex form.
		return replacement.toStringForReplacement();
	}
}
