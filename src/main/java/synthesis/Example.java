/*
 * Parses an input/output example in which marked spans show where text comes from, and keeps the
 * unmarked strings together with the spans' positions. parseExample splits the text once on the
 * delimiter, then removes the open and close markers from each side, recording each span as a
 * start and end index in the stripped string. isValidExample is a separate syntax check that can
 * run before parsing. The query methods then answer questions about input span boundaries; they
 * use the list of input pairs, and isInputOpenPosition and getCorrespondingInputClosePosition also
 * use a start-to-end map built once in the constructor.
 */
package synthesis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import util.IntPair;

/** 入力出力例を保持するクラス */
public class Example {

    private final String originalText;
    private String input;
    private String output;
    private List<IntPair> inputPositions;
    private List<IntPair> outputPositions;
    private Map<Integer, Integer> inputPositionMap; // keyが始まりの位置，値が終わりの位置を意味する (終わりの位置は含まない)．

    // originalText は区切り文字を含む元の入出力例の文字列
    // input, output は位置指定の記号を取り除いた文字列
    public Example(String text, String input, String output,
                   List<IntPair> inputPositions, List<IntPair> outputPositions) {
        this.originalText = text;
        this.input = input;
        this.output = output;
        this.inputPositions = inputPositions;
        this.outputPositions = outputPositions;
        // example からの各キャプチャグループの位置を，あらかじめ keySet として保存しておき，後で利用
        this.inputPositionMap = new HashMap<>();
        for (int i = 0; i < this.inputPositions.size(); i++) {
            IntPair tmp = inputPositions.get(i);
            inputPositionMap.put(tmp.fst, tmp.snd);
        }
    }

    public int getNumberOfOriginInformation() {
        // The equal-count check runs only when assertions are enabled; without them the input
        // count is returned even if the counts differ.
        assert (inputPositions.size() == outputPositions.size());
        return inputPositions.size();
    }

    public String getOriginalWord() {
        return originalText;
    }

    public String getInput() {
        return input;
    }

    public String getOutput() {
        return output;
    }

    public List<IntPair> getInputPositions() { return inputPositions; }

    public List<IntPair> getOutputPositions() { return outputPositions; }

    public String getIthPartialInput(int i) {
        // An index past the end gives null, and an empty span gives an empty string; a negative
        // index reaches List.get and throws.
        if (i >= inputPositions.size()) {
            return null;
        }
        IntPair tmp = inputPositions.get(i);
        if (tmp.fst == tmp.snd) {
            return "";
        }
        return input.substring(tmp.fst, tmp.snd);
    }

    public String getIthPartialOutput(int i) {
        if (i >= outputPositions.size()) {
            return null;
        }
        IntPair tmp = outputPositions.get(i);
        if (tmp.fst == tmp.snd) {
            return "";
        }
        return output.substring(tmp.fst, tmp.snd);
    }

    public boolean containsTextInInput(String text) {
        return input.indexOf(text) != -1;
    }

    public static Example parseExample(String text, String delimiter) {
        // The delimiter is quoted, so regex characters in it are taken literally. String.split
        // drops trailing empty parts, so an example with nothing after the delimiter gives one
        // part and is rejected here.
        String[] tmp = text.split(Pattern.quote(delimiter));
        if (tmp.length != 2) {
            System.out.println("delimite = "+delimiter+" :: " + Arrays.toString(tmp));
            System.err.println("[error parseExample in Example.java] invalid syntax of example");
            System.err.println("  >>> '" + text + "'");
            return null;
        }
        String originalInput = tmp[0];
        String originalOutput = tmp[1];
        System.out.println("  in: " + originalInput + ", out: " + originalOutput);
        // 入力側の開き・閉じ記号から文字列と位置情報を解析
        ParseResult result = parseExample(originalInput, Problem.inputOpenSymbol, Problem.inputCloseSymbol);
        String newInput = result.parsedText;
        List<IntPair> newInputPositions = result.parsedPositions;
        // 出力側の開き・閉じ記号から文字列と位置情報を解析
        result = parseExample(originalOutput, Problem.outputOpenSymbol, Problem.outputCloseSymbol);
        String newOutput = result.parsedText;
        List<IntPair> newOutputPositions = result.parsedPositions;

        // The full text, markers and delimiter included, is kept for
        // satisfyRemainingStringsAreSameCondition.
        return new Example(text, newInput, newOutput, newInputPositions, newOutputPositions);
    }

    private static ParseResult parseExample(String text, String openSymbol, String closeSymbol) {
        String parsedText = "";
        List<IntPair> parsedPositions = new ArrayList<>();

        int n = text.length();
        int openPosition = -1, closePosition = -1;
        // Positions are indices into the stripped text. With open "[" and close "]", "a[bc]d"
        // becomes "abcd" with span (1,3): 'a' is appended, '[' records 1, 'b' and 'c' are
        // appended, ']' records 3 and adds (1,3), then 'd' is appended.
        for (int i=0; i<n; ++i) {
            // The open symbol is tested first, so if the two symbols begin the same way at an
            // index, the open symbol wins.
            if (text.startsWith(openSymbol, i)) {
                // These asserts reject nested or repeated opens only when assertions are enabled;
                // otherwise a second open simply moves the start.
                assert(openPosition == -1);
                openPosition = parsedText.length();
                // The loop's ++i also advances one step, so a multi-character symbol is skipped
                // whole.
                i += openSymbol.length() - 1;
            } else if (text.startsWith(closeSymbol, i)) {
                assert(closePosition == -1);
                closePosition = parsedText.length();
                parsedPositions.add(new IntPair(openPosition, closePosition));
                closePosition = -1;
                openPosition = -1;
                i += closeSymbol.length() - 1;
            } else {
                parsedText += text.charAt(i);
            }
        }

        return new ParseResult(parsedText, parsedPositions);
    }

    public boolean satisfyRemainingStringsAreSameCondition() {
        return satisfyRemainingStringsAreSameCondition(Problem.delimiterSymbol,
                Problem.inputOpenSymbol, Problem.inputCloseSymbol,
                Problem.outputOpenSymbol, Problem.outputCloseSymbol);
    }

    public boolean satisfyRemainingStringsAreSameCondition(String delimiter,
                                                           String inputOpen, String inputClose,
                                                           String outputOpen, String outputClose) {
        // Each marked span on both sides is replaced by the same token, so the check asks whether
        // the text outside the spans is the same. For example, input "x[1]y" and output "x{22}y"
        // both become x + token + y and compare equal, while a different number of spans on the
        // two sides gives unequal strings.
        String uniqueString = "<Na#Ri90127?>";
        String[] texts = originalText.split(Pattern.quote(delimiter));
        assert (texts.length == 2);
        // The lazy .*? matches from each open symbol only up to the nearest following close
        // symbol, so every span is replaced on its own.
        String itext = texts[0].replaceAll("\\Q"+inputOpen+"\\E"+".*?"+"\\Q"+inputClose+"\\E", uniqueString);
        String otext = texts[1].replaceAll("\\Q"+outputOpen+"\\E"+".*?"+"\\Q"+outputClose+"\\E", uniqueString);
        return itext.equals(otext);
    }


    // 簡易的な文法チェック
    public static boolean isValidExample(String text,
                                         String delimiter,
                                         String inputOpenSymbol, String inputCloseSymbol,
                                         String outputOpenSymbol, String outputCloseSymbol) {
        String[] parts = text.split(Pattern.quote(delimiter));
        if (parts.length != 2) {
            return false;
        }
        String inputText = parts[0];
        String outputText = parts[1];
        return  isValidParenthesis(inputText, inputOpenSymbol, inputCloseSymbol) &&
                isValidParenthesis(outputText, outputOpenSymbol, outputCloseSymbol);
    }

    private static boolean isValidParenthesis(String text, String openSymbol, String closeSymbol) {
        int n = text.length();
        boolean flag = false;
        // The flag records whether a span is open. A second open before a close, a close with
        // nothing open, or a span left open at the end each make the check fail, so nested spans
        // are not accepted.
        for (int i=0; i<n; ++i) {
            if (text.startsWith(openSymbol, i)) {
                if (flag) return false;
                flag = !flag;
            } else if (text.startsWith(closeSymbol, i)) {
                if (!flag) return false;
                flag = !flag;
            }
        }
        if (flag) return false;
        return true;
    }

    public boolean isInputOpenPosition(int inputPosition) {
        return inputPositionMap.containsKey(inputPosition);
    }

    /**
     * Only non-empty spans count here, so the end of an empty span such as (2,2) gives false for
     * 2.
     */
    public boolean isNotEpsilonInputClosePosition(int inputPosition) {
        for (IntPair pr : inputPositions) {
            if (pr.snd == inputPosition && pr.fst != pr.snd) {
                return true;
            }
        }
        return false;
    }

    // inputPosition から始まる最初の位置の組が空 (開始位置 == 終了位置) かどうか
    public boolean isEpsilonInputPosition(int inputPosition) {
        // Only the first pair in list order that starts at the position decides the answer, and a
        // position where no span starts gives false.
        for(IntPair pr : inputPositions) {
            if (pr.fst == inputPosition) {
                return pr.fst == pr.snd;
            }
        }
        return false;
    }

    public int getCorrespondingInputClosePosition(int inputPosition) {
        // Uses the map, so a repeated start gives the end of the later pair; -1 means no span
        // starts here.
        if (isInputOpenPosition(inputPosition)) {
            return inputPositionMap.get(inputPosition);
        }
        return -1;
    }

    public int getCorrespondingInputOpenPosition(int inputPosition) {
        // Empty spans count as well, and the first pair in list order whose end matches wins; -1
        // means no span ends here.
        for (IntPair pr : inputPositions) {
            if (pr.snd == inputPosition) {
                return pr.fst;
            }
        }
        return -1;
    }

    private static class ParseResult {
        public String parsedText;
        public List<IntPair> parsedPositions;

        public ParseResult(String parsedText, List<IntPair> parsedPositions) {
            this.parsedText = parsedText;
            this.parsedPositions = parsedPositions;
        }
    }

    @Override
    public String toString() {
        return originalText+":inputPositions="+inputPositions+":outputPositions="+outputPositions;
    }

}
