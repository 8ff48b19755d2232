/*
 * Turns a PCRE parse tree into a tree of regex.ast nodes by reacting to ANTLR walk events. Only
 * the exit callbacks do work, so a rule's children are always finished before the rule itself.
 * Each finished subtree is pushed onto return_deq, and a parent pops its operands, wraps them and
 * pushes the result back. Quantifiers use a second deque: exitQuantifier pushes an Option, Plus,
 * Star or Repeat with no operand yet, and exitElement later pops it and attaches the atom. When
 * the walk ends, exitParse takes the single remaining node as the result that getRegex returns.
 */
package regex.parser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

import regex.ast.Any;
import regex.ast.AssertionDollar;
import regex.ast.AssertionHat;
import regex.ast.Atomic;
import regex.ast.Backreference;
import regex.ast.CapturingGroup;
import regex.ast.Char;
import regex.ast.Choice;
import regex.ast.Empty;
import regex.ast.NegativeLookahead;
import regex.ast.NegativeLookbehind;
import regex.ast.Node;
import regex.ast.NonCapturingGroup;
import regex.ast.NonWordBoundary;
import regex.ast.Option;
import regex.ast.Plus;
import regex.ast.PositiveLookahead;
import regex.ast.PositiveLookbehind;
import regex.ast.Repeat;
import regex.ast.Sequence;
import regex.ast.Star;
import regex.ast.Unsupported;
import regex.ast.WordBoundary;

public class PCREWalker extends PCREBaseListener {
    /**
     * Counter behind getID. Nothing resets it after construction, so walking again with the same
     * instance continues numbering where the previous walk stopped.
     */
    private int unique_id;
    /**
     * Stays null until exitParse runs, so getRegex returns null before a walk completes.
     */
    private Node result;
    /**
     * Used as a stack through addLast and pollLast only. It holds finished subtrees in source
     * order, and each rule that builds a node pops exactly the operands its children pushed.
     */
    private Deque<Node> return_deq = new ArrayDeque<Node>();
    /**
     * Holds quantifier nodes between exitQuantifier and the exitElement that owns them.
     * exitElement takes the most recent one.
     */
    private Deque<Node> quantifier_deq = new ArrayDeque<Node>();
    public PCREWalker() {
        unique_id = 0;
        result = null;
    }
    public Node getRegex() {
        return result;
    }
    @Override public void enterParse(PCREParser.ParseContext ctx) {
    }
    @Override public void exitParse(PCREParser.ParseContext ctx) {
        // The assert only runs with assertions enabled. Whatever is last on the deque becomes the
        // result, and an empty deque gives null.
        assert return_deq.size() == 1;
        result = return_deq.pollLast();
    }
    @Override public void enterAlternation(PCREParser.AlternationContext ctx) {
    }
    @Override public void exitAlternation(PCREParser.AlternationContext ctx) {
        // The loop steps by two, treating every second child as a separator, so n alternatives run
        // n-1 passes. For a|b|c there are five children, i is 4 then 2. The first pass pops c and
        // b into Choice(b,c), and the second pops that and a, giving the right-nested Choice(a,
        // Choice(b,c)). With a single child the loop does not run and the node is left as it is.
        for (int i = ctx.getChildCount() - 1; i >= 1; i = i - 2) {
            Node right = return_deq.pollLast();
            Node left = return_deq.pollLast();
            return_deq.addLast(new Choice(getID(), left, right));
        }
    }
    @Override public void enterExpr(PCREParser.ExprContext ctx) {
    }
    @Override public void exitExpr(PCREParser.ExprContext ctx) {
        // Each child of an expression pushed one node, so the child count is the number of nodes
        // to pop. A single child is left on the deque unwrapped, so no one-element Sequence is
        // ever built.
        if (ctx.getChildCount() > 1) {
            Sequence seq = new Sequence(getID());
            // fill in the list from end to front so that expressions are normal
            ArrayList<Node> es = new ArrayList<Node>();
            // Inserting at index 0 undoes the reversed pop order. For "ab", b is popped first and
            // then a, leaving the list [a, b].
            for (int i = 0; i < ctx.getChildCount(); ++i) {
                es.add(0, return_deq.pollLast());
            }
            seq.set(es);
            return_deq.addLast(seq);
        } else if (ctx.getChildCount() == 0) { // an empty alternative or group
            // Pushing Empty keeps the rule that every expression leaves exactly one node, so an
            // enclosing group or alternation still has something to pop.
            return_deq.addLast(new Empty(getID()));
        }
    }
    @Override public void enterElement(PCREParser.ElementContext ctx) {
    }
    @Override public void exitElement(PCREParser.ElementContext ctx) {
        // The atom's node is on return_deq and its quantifier is on quantifier_deq. The quantifier
        // node takes the atom as its operand and replaces it on the stack.
        if (ctx.getChildCount() > 1) { // quantifier exists
            assert !quantifier_deq.isEmpty();
            Node quantifier = quantifier_deq.pollLast();
            Node node = return_deq.pollLast();
            if (quantifier instanceof Option) {
                ((Option)quantifier).setE(node);
            } else if (quantifier instanceof Plus) {
                ((Plus)quantifier).setE(node);
            } else if (quantifier instanceof Repeat) {
                ((Repeat)quantifier).setE(node);
            } else if (quantifier instanceof Star) {
                ((Star)quantifier).setE(node);
            }
            return_deq.addLast(quantifier);
        }
    }
    @Override public void enterQuantifier(PCREParser.QuantifierContext ctx) {
    }
    @Override public void exitQuantifier(PCREParser.QuantifierContext ctx) {
        // The first character of the first child picks the kind. For each kind, the last child's
        // text supplies the type marker: empty text becomes a space, and otherwise only its first
        // character is kept.
        char quantifier = ctx.getChild(0).getText().charAt(0);
        if (quantifier == '?') {
            String type = ctx.getChild(ctx.getChildCount() - 1).getText();
            char quantifier_type = ' ';
            if (!type.isEmpty()) {
                quantifier_type = type.charAt(0);
            }
            Option opt = new Option(getID());
            opt.setQuantifier_type(quantifier_type);
            quantifier_deq.addLast(opt);
        } else if (quantifier == '+') {
            String type = ctx.getChild(ctx.getChildCount() - 1).getText();
            char quantifier_type = ' ';
            if (!type.isEmpty()) {
                quantifier_type = type.charAt(0);
            }
            Plus plus = new Plus(getID());
            plus.setQuantifier_type(quantifier_type);
            quantifier_deq.addLast(plus);
        } else if (quantifier == '*'){
            String type = ctx.getChild(ctx.getChildCount() - 1).getText();
            char quantifier_type = ' ';
            if (!type.isEmpty()) {
                quantifier_type = type.charAt(0);
            }
            Star star = new Star(getID());
            star.setQuantifier_type(quantifier_type);
            quantifier_deq.addLast(star);
        } else if (quantifier == '{') {
            String type = ctx.getChild(ctx.getChildCount() - 1).getText();
            char quantifier_type = ' ';
            if (!type.isEmpty()) {
                quantifier_type = type.charAt(0);
            }
            // The child count tells the three brace forms apart. For {2,5}, the children are '{',
            // '2', ',', '5', '}' and the type, so left is 2 and right is 5. Integer.parseInt
            // throws NumberFormatException for digits beyond int range. The -1 defaults survive
            // only when an unexpected count hits the assert with assertions disabled.
            int left = -1, right = -1;
            if (ctx.getChildCount() == 4) { // {n}
                left = Integer.parseInt(ctx.getChild(1).getText());
                right = left;
            } else if (ctx.getChildCount() == 5) { // {n, }
                left = Integer.parseInt(ctx.getChild(1).getText());
                right = Repeat.infinity;
            } else if (ctx.getChildCount() == 6) { // {n, m}
                left = Integer.parseInt(ctx.getChild(1).getText());
                right = Integer.parseInt(ctx.getChild(3).getText());
            } else {
                assert false;
            }
            // The operand stays null here, and exitElement fills it in once the element finishes.
            Repeat rep = new Repeat(getID(), null, left, right);
            rep.setQuantifier_type(quantifier_type);
            quantifier_deq.addLast(rep);
        } else {
            assert false;
        }
    }
    @Override public void enterQuantifier_type(PCREParser.Quantifier_typeContext ctx) {
    }
    @Override public void exitQuantifier_type(PCREParser.Quantifier_typeContext ctx) {
    }
    @Override public void enterCharacter_class(PCREParser.Character_classContext ctx) {
    }
    @Override public void exitCharacter_class(PCREParser.Character_classContext ctx) {
        // The whole class, such as "[a-z]", is kept as text in one Char. The class's inner rules
        // push nothing, because their exit callbacks are empty.
        return_deq.addLast(new Char(getID(), ctx.getText()));
    }
    @Override public void enterBackreference(PCREParser.BackreferenceContext ctx) {
    }
    @Override public void exitBackreference(PCREParser.BackreferenceContext ctx) {
        Backreference backreference = new Backreference(getID());
        // The raw reference text is kept next to the parsed number. In the one-child form such as
        // \12, the text after the backslash parses to 12. Other forms take the number from the
        // second child.
        backreference.setOriginalIndex(ctx.getText());
        if (ctx.getChildCount() == 1) { // \4
            int index = Integer.parseInt(ctx.getText().substring(1));
            backreference.setIndex(index);
        } else {
            int index = Integer.parseInt(ctx.getChild(1).getText());
            backreference.setIndex(index);
        }
        return_deq.addLast(backreference);
    }
    @Override public void enterBackreference_or_octal(PCREParser.Backreference_or_octalContext ctx) {
    }
    @Override public void exitBackreference_or_octal(PCREParser.Backreference_or_octalContext ctx) {
    }
    @Override public void enterCapture(PCREParser.CaptureContext ctx) {
    }
    @Override public void exitCapture(PCREParser.CaptureContext ctx) {
        CapturingGroup group = new CapturingGroup(getID());
        // The group's full source text is stored as its context. The body is always exactly one
        // node, because its expression or alternation collapses to a single entry. The name is the
        // fourth child in (?<name>...) and the fifth in (?P<name>...).
        String context = ctx.getText();
        group.setContext(context);
        if (ctx.getChildCount() == 3) { // (regex)
            Node node = return_deq.pollLast();
            group.setE(node);
        } else if (ctx.getChildCount() == 7) { // (?<name>regex)
            String name = ctx.getChild(3).getText();
            Node node = return_deq.pollLast();
            group.setE(node);
            group.setName(name);
        } else if (ctx.getChildCount() == 8) { // (?P<name>regex)
            String name = ctx.getChild(4).getText();
            Node node = return_deq.pollLast();
            group.setE(node);
            group.setName(name);
        } else {
            assert false;
        }
        return_deq.addLast(group);
    }
    @Override public void enterNon_capture(PCREParser.Non_captureContext ctx) {
    }
    @Override public void exitNon_capture(PCREParser.Non_captureContext ctx) {
        // The third child separates (?>...), which becomes Atomic, from (?:...), which becomes
        // NonCapturingGroup. Any other third child leaves the body's node on the deque as it is.
        if (ctx.getChild(2).getText().equals(">")) {
            Node node = return_deq.pollLast();
            Atomic atomic = new Atomic(getID(), node);
            return_deq.addLast(atomic);
        } else if (ctx.getChild(2).getText().equals(":")) {
            Node node = return_deq.pollLast();
            NonCapturingGroup ncg = new NonCapturingGroup(getID(), node);
            return_deq.addLast(ncg);
        }
    }
    @Override public void enterComment(PCREParser.CommentContext ctx) {
    }
    @Override public void exitComment(PCREParser.CommentContext ctx) {
        // Unsupported nodes keep only the raw source text and take no id from getID. The same
        // holds in the option, subroutine, conditional, backtrack-control, newline and callout
        // handlers below.
        Unsupported uns = new Unsupported(ctx.getText());
        return_deq.addLast(uns);
    }
    @Override public void enterOption(PCREParser.OptionContext ctx) {
    }
    @Override public void exitOption(PCREParser.OptionContext ctx) {
        Unsupported uns = new Unsupported(ctx.getText());
        return_deq.addLast(uns);
    }
    @Override public void enterOption_flags(PCREParser.Option_flagsContext ctx) {
    }
    @Override public void exitOption_flags(PCREParser.Option_flagsContext ctx) {
    }
    @Override public void enterOption_flag(PCREParser.Option_flagContext ctx) {
    }
    @Override public void exitOption_flag(PCREParser.Option_flagContext ctx) {
    }
    @Override public void enterLook_around(PCREParser.Look_aroundContext ctx) {
    }
    @Override public void exitLook_around(PCREParser.Look_aroundContext ctx) {
        // The third child is '=' for (?=...) and '!' for (?!...). Anything else is read as a
        // lookbehind, whose sign sits in the fourth child. There, any character other than '='
        // yields NegativeLookbehind.
        char c = ctx.getChild(2).getText().charAt(0);
        if (c == '=') {
            Node node = return_deq.pollLast();
            PositiveLookahead pl = new PositiveLookahead(getID(), node);
            return_deq.addLast(pl);
        } else if (c == '!'){
            Node node = return_deq.pollLast();
            NegativeLookahead nl = new NegativeLookahead(getID(), node);
            return_deq.addLast(nl);
        } else {
            c = ctx.getChild(3).getText().charAt(0);
            if (c == '=') {
                Node node = return_deq.pollLast();
                PositiveLookbehind fpl = new PositiveLookbehind(getID(), node);
                return_deq.addLast(fpl);
            } else {
                Node node = return_deq.pollLast();
                NegativeLookbehind fnl = new NegativeLookbehind(getID(), node);
                return_deq.addLast(fnl);
            }
        }
    }
    @Override public void enterSubroutine_reference(PCREParser.Subroutine_referenceContext ctx) {
    }
    @Override public void exitSubroutine_reference(PCREParser.Subroutine_referenceContext ctx) {
        Unsupported uns = new Unsupported(ctx.getText());
        return_deq.addLast(uns);
    }
    @Override public void enterConditional(PCREParser.ConditionalContext ctx) {
    }
    @Override public void exitConditional(PCREParser.ConditionalContext ctx) {
        Unsupported uns = new Unsupported(ctx.getText());
        return_deq.addLast(uns);
    }
    @Override public void enterBacktrack_control(PCREParser.Backtrack_controlContext ctx) {
    }
    @Override public void exitBacktrack_control(PCREParser.Backtrack_controlContext ctx) {
        Unsupported uns = new Unsupported(ctx.getText());
        return_deq.addLast(uns);
    }
    @Override public void enterNewline_convention(PCREParser.Newline_conventionContext ctx) {
    }
    @Override public void exitNewline_convention(PCREParser.Newline_conventionContext ctx) {
        Unsupported uns = new Unsupported(ctx.getText());
        return_deq.addLast(uns);
    }
    @Override public void enterCallout(PCREParser.CalloutContext ctx) {
    }
    @Override public void exitCallout(PCREParser.CalloutContext ctx) {
        Unsupported uns = new Unsupported(ctx.getText());
        return_deq.addLast(uns);
    }
    @Override public void enterAtom(PCREParser.AtomContext ctx) {
    }
    @Override public void exitAtom(PCREParser.AtomContext ctx) {
        // Special tokens are tested first. A remaining terminal of one character becomes a Char,
        // and a longer one is kept as Unsupported. When the first child is a rule instead, nothing
        // is pushed here, because that rule's own exit already pushed the node.
        if (ctx.Dot() != null) {
            return_deq.addLast(new Any(getID()));
        } else if (ctx.Caret() != null) {
            return_deq.addLast(new AssertionHat(getID()));
        } else if (ctx.EndOfSubjectOrLine() != null) {
            return_deq.addLast(new AssertionDollar(getID()));
        } else if (ctx.WordBoundary() != null) {
            return_deq.addLast(new WordBoundary(getID()));
        } else if (ctx.NonWordBoundary() != null) {
            return_deq.addLast(new NonWordBoundary(getID()));
        } else if (ctx.getChild(0) instanceof TerminalNode) {
            if (ctx.getText().length() == 1) {
                return_deq.addLast(new Char(getID(), ctx.getText().charAt(0)));
            } else {
                return_deq.addLast(new Unsupported(ctx.getText()));
            }
        }
    }
    @Override public void enterCc_atom(PCREParser.Cc_atomContext ctx) {
    }
    @Override public void exitCc_atom(PCREParser.Cc_atomContext ctx) {
    }
    @Override public void enterShared_atom(PCREParser.Shared_atomContext ctx) {
    }
    @Override public void exitShared_atom(PCREParser.Shared_atomContext ctx) {
        // Shorthand escapes are rewritten as explicit class text: \s becomes a lone space class,
        // and \w becomes ASCII letters, digits and underscore. Any other terminal is kept as
        // Unsupported. A non-terminal first child pushes nothing here.
        if (ctx.getChild(0) instanceof TerminalNode) {
            String text = ctx.getChild(0).getText();
            if (text.equals("\\d")) {
                return_deq.addLast(new Char(getID(), "[0-9]"));
            } else if (text.equals("\\D")) {
                return_deq.addLast(new Char(getID(), "[^0-9]"));
            } else if (text.equals("\\s")) {
                return_deq.addLast(new Char(getID(), "[ ]"));
            } else if (text.equals("\\S")) {
                return_deq.addLast(new Char(getID(), "[^ ]"));
            } else if (text.equals("\\w")) {
                return_deq.addLast(new Char(getID(), "[A-Za-z0-9_]"));
            } else if (text.equals("\\W")) {
                return_deq.addLast(new Char(getID(), "[^A-Za-z0-9_]"));
            } else {
                Unsupported uns = new Unsupported(ctx.getText());
                return_deq.addLast(uns);
            }
        }
    }
    @Override public void enterLiteral(PCREParser.LiteralContext ctx) {
    }
    @Override public void exitLiteral(PCREParser.LiteralContext ctx) {
        // A one-character literal is used as is. A longer one keeps its second character, so the
        // escaped text \. becomes the Char '.'. Empty text reaches the assert.
        String text = ctx.getChild(0).getText();
        if (text.length() == 1) {
            return_deq.addLast(new Char(getID(), ctx.getChild(0).getText().charAt(0)));
        } else if (text.length() >= 2) {
            return_deq.addLast(new Char(getID(), ctx.getChild(0).getText().charAt(1)));
        } else {
            assert false;
        }
    }
    @Override public void enterCc_literal(PCREParser.Cc_literalContext ctx) {
    }
    @Override public void exitCc_literal(PCREParser.Cc_literalContext ctx) {
    }
    @Override public void enterShared_literal(PCREParser.Shared_literalContext ctx) {
    }
    @Override public void exitShared_literal(PCREParser.Shared_literalContext ctx) {
    }
    @Override public void enterNumber(PCREParser.NumberContext ctx) {
    }
    @Override public void exitNumber(PCREParser.NumberContext ctx) {
    }
    @Override public void enterOctal_char(PCREParser.Octal_charContext ctx) {
    }
    @Override public void exitOctal_char(PCREParser.Octal_charContext ctx) {
    }
    @Override public void enterOctal_digit(PCREParser.Octal_digitContext ctx) {
    }
    @Override public void exitOctal_digit(PCREParser.Octal_digitContext ctx) {
    }
    @Override public void enterDigits(PCREParser.DigitsContext ctx) {
    }
    @Override public void exitDigits(PCREParser.DigitsContext ctx) {
    }
    @Override public void enterDigit(PCREParser.DigitContext ctx) {
    }
    @Override public void exitDigit(PCREParser.DigitContext ctx) {
    }
    @Override public void enterName(PCREParser.NameContext ctx) {
    }
    @Override public void exitName(PCREParser.NameContext ctx) {
    }
    @Override public void enterAlpha_nums(PCREParser.Alpha_numsContext ctx) {
    }
    @Override public void exitAlpha_nums(PCREParser.Alpha_numsContext ctx) {
    }
    @Override public void enterNon_close_parens(PCREParser.Non_close_parensContext ctx) {
    }
    @Override public void exitNon_close_parens(PCREParser.Non_close_parensContext ctx) {
    }
    @Override public void enterNon_close_paren(PCREParser.Non_close_parenContext ctx) {
    }
    @Override public void exitNon_close_paren(PCREParser.Non_close_parenContext ctx) {
    }
    @Override public void enterLetter(PCREParser.LetterContext ctx) {
    }
    @Override public void exitLetter(PCREParser.LetterContext ctx) {
    }
    @Override public void enterEveryRule(ParserRuleContext ctx) {
    }
    /**
     * These hooks are no-ops, so terminals and error nodes add nothing to the deque.
     */
    @Override public void exitEveryRule(ParserRuleContext ctx) {
    }
    @Override public void visitTerminal(TerminalNode node) {
    }
    @Override public void visitErrorNode(ErrorNode node) {
    }
    /**
     * Returns the current counter and then advances it. Because nodes are built on exit, ids
     * follow post-order: for "ab" the Chars get 0 and 1 and the Sequence gets 2.
     */
    private int getID() {
        int ID = unique_id;
        unique_id++;
        return ID;
    }
}
