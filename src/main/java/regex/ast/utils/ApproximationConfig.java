package regex.ast.utils;

import java.util.Map;
import java.util.Set;

import regex.ast.Node;

import util.TupleDouble;

public class ApproximationConfig {
	public Map<java.lang.Integer, TupleDouble<Node>> memo;
	public Node approximateExpression;
	public Set<java.lang.Integer> capturesInTemplate;
	public int inputLength;
	
	public ApproximationConfig(Map<java.lang.Integer, TupleDouble<Node>> memo, Node approximateExpression, Set<java.lang.Integer> capturesInTemplate) {
		this.memo = memo;
		this.approximateExpression = approximateExpression;
		this.capturesInTemplate = capturesInTemplate;
		this.inputLength = -1000;
	}

	public ApproximationConfig(Map<java.lang.Integer, TupleDouble<Node>> memo, Node approximateExpression,
			Set<java.lang.Integer> capturesInTemplate, int inputLength) {
		this.memo = memo;
		this.approximateExpression = approximateExpression;
		this.capturesInTemplate = capturesInTemplate;
		this.inputLength = inputLength;
	}
}
