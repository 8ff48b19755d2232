/*
 * Tags a list of strings with one of three node kinds (sequence, choice or otherwise); checkType
 * derives that tag from a regex AST node, and toString prints the tag before the strings.
 */
package synthesis.constraintgenerators;

import java.util.ArrayList;
import java.util.List;

import regex.ast.ArrayChoice;
import regex.ast.ArraySequence;
import regex.ast.Node;

public class CaptureInformation {

	/**
	 * The tags are plain ints, so a constructor accepts any value, and toString reports anything
	 * but 0 or 1 as "(otherwise)".
	 */
	public static int typeSequence = 0;
	public static int typeChoice = 1;
	public static int typeOtherwise = 2;

	private int type;
	
	private List<String> capturedStrings;
	
	public CaptureInformation(int type) {
		this.type = type;
		capturedStrings = new ArrayList<>();
	}

	public CaptureInformation(int type, List<String> capturedStrings) {
		this.type = type;
		// The caller's list is stored as is, so its later changes show through here.
		this.capturedStrings = capturedStrings;
	}

	public CaptureInformation(int type, String text) {
		this.type = type;
		this.capturedStrings = new ArrayList<>();
		capturedStrings.add(text);
	}
	
	public int getType() {
		return type;
	}
	
	public List<String> getCapturedStrings() {
		return capturedStrings;
	}

	public static int checkType(Node node) {
		if (node instanceof ArraySequence) {
			return typeSequence;
		} else if (node instanceof ArrayChoice) {
			return typeChoice;
		}
		return typeOtherwise;
	}
	
	public String getIthCapturedString(int i) {
		// An index past the end gives null rather than an exception.
		if (i >= capturedStrings.size()) {
			return null;
		}
		return capturedStrings.get(i);
	}
	
	@Override
	public String toString() {
		String text = "";
		if (type == typeSequence) {
			text = "(sequence)";
		} else if (type == typeChoice) {
			text = "(choice)";
		} else {
			text = "(otherwise)";
		}
		// For example, type 1 with ["a", "b"] gives "(choice)[a, b]".
		text += capturedStrings.toString();
		return text;
	}
}
