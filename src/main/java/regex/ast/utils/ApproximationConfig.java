/*
 * Groups the inputs of an approximation step into one mutable holder: a memo map from integer keys
 * to TupleDouble<Node> values, an approximate expression, a set of capture numbers and an input
 * length. The constructors store their arguments by reference and do not copy them.
 */
package regex.ast.utils;

import java.util.Map;
import java.util.Set;

import regex.ast.Node;

import util.TupleDouble;

public class ApproximationConfig {
	public Map<Integer, TupleDouble<Node>> memo;
	public Node approximateExpression;
	public Set<Integer> capturesInTemplate;
	public int inputLength;
	
	public ApproximationConfig(Map<Integer, TupleDouble<Node>> memo, Node approximateExpression, Set<Integer> capturesInTemplate) {
		this.memo = memo;
		this.approximateExpression = approximateExpression;
		this.capturesInTemplate = capturesInTemplate;
		// When no length is passed, the field is set to -1000.
		this.inputLength = -1000;
	}

	public ApproximationConfig(Map<Integer, TupleDouble<Node>> memo, Node approximateExpression,
			Set<Integer> capturesInTemplate, int inputLength) {
		this.memo = memo;
		this.approximateExpression = approximateExpression;
		this.capturesInTemplate = capturesInTemplate;
		this.inputLength = inputLength;
	}
}
