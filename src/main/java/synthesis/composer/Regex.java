/*
 * Wraps a regex AST together with its distance from the initial regex and produces neighbouring
 * candidates for the search. expandHoles fills one hole at a time with each component, and a
 * backreference component becomes one candidate per capturing group. addOrReduceHoles replaces
 * each reducible subtree with a fresh hole. Both return an empty list unless the repair target
 * includes the regex.
 */
package synthesis.composer;

import java.util.ArrayList;
import java.util.List;

import regex.ast.Backreference;
import regex.ast.CapturingGroup;
import regex.ast.Choice;
import regex.ast.Hole;
import regex.ast.Node;

import synthesis.EncodeSummaryWithAllCaps;
import synthesis.Problem;
import synthesis.SynthesizerCommonTools;

public class Regex {

	public Node regex;
	/**
	 * Computed once in the constructor against SynthesizerCommonTools.initialRegex and not updated
	 * by set, so it always describes the tree given at construction.
	 */
	private int distance;
	private List<List<EncodeSummaryWithAllCaps>> constraintCache = null;

	public Regex(Node regex1) {
		this.regex = regex1;
		distance = SynthesizerCommonTools.initialRegex.computeDistance(regex1);
	}

	public Node get() {
		return regex;
	}

	public int getDistance() {
		return distance;
	}

	public void set(Node regex) {
		this.regex = regex;
	}

	public void setConstraintCache(
			List<List<EncodeSummaryWithAllCaps>> result) {
		this.constraintCache = result;
	}

	public List<Candidate<Regex>> expandHoles(List<Node> components,
			int repairTarget) {
		return expandHolesOfRegexTemplate(regex, components, repairTarget);
	}

	private static List<Candidate<Regex>> expandHolesOfRegexTemplate(
			Node templateForRegex, List<Node> components, int repairTarget) {
		List<Candidate<Regex>> candidates = new ArrayList<>();

		// The hole class's simple name is the key that countNodes and replace use to find holes;
		// replace takes a 1-based occurrence index, hence i + 1.
		String holeName = new Hole().getClass().getSimpleName();
		int n = templateForRegex.countNodes(holeName);

		// m is the number of capturing groups, which bounds the group numbers a backreference may
		// use; with m of 3, a Backreference component yields candidates for groups 1, 2 and 3 at
		// each hole.
		int m = templateForRegex.countNodes(new CapturingGroup(0).getClass()
				.getSimpleName());

		if (repairTarget == Problem.repairRegexOnly || repairTarget == Problem.repairRegexAndReplacement) {
			for (int i = 0; i < n; i++) {

				for (Node component : components) {
					if (component instanceof Backreference) {
						// one candidate per existing capturing group
						for (int j = 0; j < m; j++) {
							Node newTemplateForRegex = templateForRegex
									.replace(holeName, i + 1,
											new Backreference(0, j + 1));
							candidates.add(new Candidate<Regex>(new Regex(
									newTemplateForRegex)));
						}
					} else {
						Node newTemplateForRegex = templateForRegex.replace(
								holeName, i + 1, component);
						// Trees the AST reports as structurally invalid are dropped before they
						// become candidates.
						if (newTemplateForRegex.hasInvalidStructure())
							continue;
						boolean skipConstraintGeneration = false;
						// Choice components mark their candidate so that constraint generation is
						// skipped for it.
						if (component instanceof Choice) {
							skipConstraintGeneration = true;
						}
						if (component instanceof CapturingGroup) {
							// Inserting a capturing group changes group numbering, so capture
							// indices are recomputed on the new tree.
							newTemplateForRegex.initCaptureIndex();
						}

						candidates.add(new Candidate<Regex>(new Regex(
								newTemplateForRegex), skipConstraintGeneration));
					}
				}
			}
		}

		return candidates;
	}

	public List<Candidate<Regex>> addOrReduceHoles(int repairTarget) {

		List<Candidate<Regex>> candidates = new ArrayList<>();

		int n = regex.treeSize();
		if (repairTarget == Problem.repairRegexOnly || repairTarget == Problem.repairRegexAndReplacement) {
			// Subtree indices run from 1 to treeSize, and each reducible subtree gives its own
			// candidate in which only that subtree becomes a hole.
			for (int i = 1; i <= n; i++) {
				Node subTree = regex.getSubtree(i);
				if (SynthesizerCommonTools.reducibleToHole(subTree)) {
					Node newTemplateForRegex = regex.replaceSubtree(i,
							new Hole());
					candidates.add(new Candidate<Regex>(new Regex(
							newTemplateForRegex)));
				}
			}
		}
		return candidates;
	}

	@Override
	public String toString() {
		return regex.toString();
	}
}
