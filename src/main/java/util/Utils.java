/*
 * Helpers for the regex syntax tree and for Z3. Node kinds are sorted by instanceof checks into
 * leaf, one-child, two-child and list-based groups. getE, setE, getLeft, getRight and wrapWith
 * then read, replace or rebuild the children of those groups without casting at the call site. The
 * remaining helpers classify ASCII characters and build or read Z3 boolean and bit-vector
 * expressions.
 */
package util;

import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import regex.ast.Any;
import regex.ast.ArrayChoice;
import regex.ast.ArraySequence;
import regex.ast.AssertionDollar;
import regex.ast.AssertionHat;
import regex.ast.Atomic;
import regex.ast.Backreference;
import regex.ast.CapturingGroup;
import regex.ast.CapturingGroupTerminal;
import regex.ast.Char;
import regex.ast.Choice;
import regex.ast.Empty;
import regex.ast.Failure;
import regex.ast.Hole;
import regex.ast.NegativeLookahead;
import regex.ast.NegativeLookbehind;
import regex.ast.Node;
import regex.ast.NonCapturingGroup;
import regex.ast.Option;
import regex.ast.Plus;
import regex.ast.PositiveLookahead;
import regex.ast.PositiveLookbehind;
import regex.ast.Repeat;
import regex.ast.Sequence;
import regex.ast.Star;
import regex.ast.Unsupported;

public class Utils {
    /**
     * ASCII digits only.
     */
    public static boolean isNumber(char c) {

        return '0' <= c && c <= '9';
    }

    /**
     * True only when the Star's direct child is Any, so a Star over a group that holds Any gives
     * false.
     */
    public static boolean isAnyStar (Node t) {
        if (t instanceof Star && ((Star)t).getE() instanceof Any) {
            return true;
        }
        return false;
    }

    /**
     * None of these classes is in isUnary or isBinary, so getE, getLeft and getRight return null
     * for them.
     */
    public static boolean isNullary(Node r) {
        return (r instanceof Any)
                || (r instanceof AssertionDollar)
                || (r instanceof AssertionHat)
                || (r instanceof Backreference)
                || (r instanceof CapturingGroupTerminal)
                || (r instanceof Char)
                || (r instanceof Empty)
                || (r instanceof Failure)
                || (r instanceof Hole)
                || (r instanceof Unsupported)
                ;
    }

    /**
     * This list must match the branches of getE, setE and wrapWith; a class added here but not
     * there reaches their assert(false) branch, which returns null or does nothing when assertions
     * are off.
     */
    public static boolean isUnary(Node r) {
        return (r instanceof Atomic)
                || (r instanceof CapturingGroup)
                || (r instanceof NegativeLookahead)
                || (r instanceof NegativeLookbehind)
                || (r instanceof NonCapturingGroup)
                || (r instanceof Option)
                || (r instanceof Plus)
                || (r instanceof PositiveLookahead)
                || (r instanceof PositiveLookbehind)
                || (r instanceof Repeat)
                || (r instanceof Star)
                ;
    }

    /**
     * Only the two-child forms; the list-based ArrayChoice and ArraySequence are covered by
     * isVaryingArity instead.
     */
    public static boolean isBinary(Node r) {
        return (r instanceof Choice)
                || (r instanceof Sequence)
                ;
    }

    public static boolean isVaryingArity(Node r) {
        return (r instanceof ArrayChoice)
            || (r instanceof ArraySequence);
    }

    public static boolean isLookaround(Node r) {
        return isPositiveLookaround(r) || isNegativeLookaround(r);
    }

    public static boolean isPositiveLookaround(Node r) {
        return (r instanceof PositiveLookahead)
                || (r instanceof PositiveLookbehind);
    }

    public static boolean isNegativeLookaround(Node r) {
        return (r instanceof NegativeLookahead)
                || (r instanceof NegativeLookbehind);
    }

    /**
     * k is zero-based and must be below the list size, or List.get throws; with assertions off,
     * any node that is not an ArrayChoice is cast to ArraySequence.
     */
    public static Node getKthElementFromVaryingArityOperator(Node varyingArityOperator, int k) {
        assert(isVaryingArity(varyingArityOperator));

        if (varyingArityOperator instanceof ArrayChoice) {
            return ((ArrayChoice) varyingArityOperator).getNodes().get(k);
        } else {
            return ((ArraySequence) varyingArityOperator).getNodes().get(k);
        }
    }

    /**
     * Returns null for anything that is not unary, so callers can test for a single child without
     * knowing the class.
     */
    public static Node getE (Node r) {
        if (!isUnary(r)) return null;

        if(r instanceof Atomic) { return ((Atomic) r).getE(); }
        else if(r instanceof CapturingGroup) { return ((CapturingGroup) r).getE(); }
        else if(r instanceof NegativeLookahead) { return ((NegativeLookahead) r).getE(); }
        else if(r instanceof NegativeLookbehind) { return ((NegativeLookbehind) r).getE(); }
        else if(r instanceof NonCapturingGroup) { return ((NonCapturingGroup) r).getE(); }
        else if(r instanceof Option) { return ((Option) r).getE(); }
        else if(r instanceof Plus) { return ((Plus) r).getE(); }
        else if(r instanceof PositiveLookahead) { return ((PositiveLookahead) r).getE(); }
        else if(r instanceof PositiveLookbehind) { return ((PositiveLookbehind) r).getE(); }
        else if(r instanceof Repeat) { return ((Repeat) r).getE(); }
        else if(r instanceof Star) { return ((Star) r).getE(); }

        assert(false);
        return null;
    }

    /**
     * Changes the node in place, unlike wrapWith; for a non-unary node it prints an error and,
     * with assertions off, leaves the node unchanged.
     */
    public static void setE (Node unary, Node e) {
        if (!isUnary(unary)) {
            System.err.println("[ERROR] this is not an unary operator!! setE of Utils");
        }

        if(unary instanceof Atomic) { ((Atomic) unary).setE(e); }
        else if(unary instanceof CapturingGroup) { ((CapturingGroup) unary).setE(e); }
        else if(unary instanceof NegativeLookahead) { ((NegativeLookahead) unary).setE(e); }
        else if(unary instanceof NegativeLookbehind) { ((NegativeLookbehind) unary).setE(e); }
        else if(unary instanceof NonCapturingGroup) { ((NonCapturingGroup) unary).setE(e); }
        else if(unary instanceof Option) { ((Option) unary).setE(e); }
        else if(unary instanceof Plus) { ((Plus) unary).setE(e); }
        else if(unary instanceof PositiveLookahead) { ((PositiveLookahead) unary).setE(e); }
        else if(unary instanceof PositiveLookbehind) { ((PositiveLookbehind) unary).setE(e); }
        else if(unary instanceof Repeat) { ((Repeat) unary).setE(e); }
        else if(unary instanceof Star) { ((Star) unary).setE(e); }
        else
        {
            assert (false);
        }
    }

    /**
     * Null when r is not a Choice or Sequence.
     */
    public static Node getLeft (Node r) {
        if (!isBinary(r)) return null;

        if(r instanceof Choice) { return ((Choice) r).getLeft(); }
        else if(r instanceof Sequence) { return ((Sequence) r).getLeft(); }

        assert(false);
        return null;
    }

    /**
     * Same contract as getLeft, for the right child.
     */
    public static Node getRight (Node r) {
        if (!isBinary(r)) return null;

        if(r instanceof Choice) { return ((Choice) r).getRight(); }
        else if(r instanceof Sequence) { return ((Sequence) r).getRight(); }

        assert(false);
        return null;
    }

    /**
     * Builds a new node of the same kind as outside around inside, copying the unique id and the
     * kind's own settings, while outside is left as is. For example, with outside a Repeat from 2
     * to 5 over a and inside b, the result is a Repeat from 2 to 5 over b. The new and old nodes
     * then carry the same id.
     */
    public static Node wrapWith (Node inside, Node outside) {
        if (outside instanceof Atomic) {
            return new Atomic(outside.getUnique_id(), inside);
        } else if (outside instanceof CapturingGroup) {
            return new CapturingGroup(outside.getUnique_id(), inside, ((CapturingGroup) outside).getIndex());
        } else if (outside instanceof NegativeLookahead) {
            return new NegativeLookahead(outside.getUnique_id(), inside);
        } else if (outside instanceof NegativeLookbehind) {
            return new NegativeLookbehind(outside.getUnique_id(), inside);
        } else if (outside instanceof NonCapturingGroup) {
            return new NonCapturingGroup(outside.getUnique_id(), inside);
        } else if (outside instanceof Option) {
            return new Option(outside.getUnique_id(), inside, ((Option)outside).getQuantifier_type());
        } else if (outside instanceof Plus) {
            return new Plus(outside.getUnique_id(), inside, ((Plus)outside).getQuantifier_type());
        } else if (outside instanceof PositiveLookahead) {
            return new PositiveLookahead(outside.getUnique_id(), inside);
        } else if (outside instanceof PositiveLookbehind) {
            return new PositiveLookbehind(outside.getUnique_id(), inside);
        } else if (outside instanceof Repeat) {
            return new Repeat(outside.getUnique_id(), inside, ((Repeat)outside).getRangeLeft(), ((Repeat)outside).getRangeRight(), ((Repeat)outside).getQuantifier_type());
        } else if (outside instanceof Star) {
            return new Star(outside.getUnique_id(), inside, ((Star)outside).getQuantifier_type());
        } else {
            assert(false);
            return null;
        }
    }

    /**
     * Same for the two-child kinds; returns null with assertions off when outside is neither
     * Choice nor Sequence.
     */
    public static Node wrapWith(Node insideL, Node insideR, Node outside) {
        if (outside instanceof Choice) {
            return new Choice(outside.getUnique_id(), insideL, insideR);
        }  else if (outside instanceof Sequence) {
            return new Sequence(outside.getUnique_id(), insideL, insideR);
        }   else {
            assert (false);
            return null;
        }
    }

    /**
     * Codes 32 (space) to 126; 127 is excluded.
     */
    public static boolean isASCIIPrintable(char c) {
        return (' ' <= c && c < 127);
    }

    /**
     * The 63 ASCII letters, digits and underscore; no other characters count.
     */
    public static boolean isTheASCIIWordCharacter(char c) {
        return 'a' <= c && c <= 'z'
            || 'A' <= c && c <= 'Z'
            || '0' <= c && c <= '9'
            || c == '_';
    }

    // return the conjunction of two boolean constraints
    public static BoolExpr myMkAnd(BoolExpr a, BoolExpr b, Context ctx) {
		// isFalse and isTrue test only for the literal constants, so an unsatisfiable but
		// non-literal operand still goes to mkAnd; the shortcuts keep constants out of the result,
		// so true and x returns x itself.
		if (a.isFalse() || b.isFalse()) return ctx.mkFalse();
		if (a.isTrue() && b.isTrue()) return ctx.mkTrue();
		if (a.isTrue()) return b;
		if (b.isTrue()) return a;
		return ctx.mkAnd(a, b);
	}
	
	// return the disjunction of two boolean constraints
	public static BoolExpr myMkOr(BoolExpr a, BoolExpr b, Context ctx) {
		// Mirror of myMkAnd: a literal true wins, and a literal false operand is dropped, so false
		// or x returns x.
		if (a.isTrue() || b.isTrue()) return ctx.mkTrue();
		if (a.isFalse() && b.isFalse()) return ctx.mkFalse();
		if (a.isFalse()) return b;
		if (b.isFalse()) return a;
		return ctx.mkOr(a, b);
	}

    // return the bits of a BitVecExpr as a string of '0' and '1', lowest bit first
    public static String toBitString(int length, BitVecExpr bit, Context ctx) {
        String s = "";
        for(int i = 0; i < length; i++) {
            // A fresh solver per bit asks whether bit i can be 1. For a constant this reads the
            // bit; for an expression with free variables, 1 means some assignment sets it. For
            // example, length 4 and value 1 give 1000.
            Solver solver = ctx.mkSolver();
            BitVecExpr b = ctx.mkBVSHL(bit, ctx.mkBV(1, length));
            b = ctx.mkBVOR(b, ctx.mkBV(1, length));
            solver.add(ctx.mkEq(ctx.mkExtract(i, i, bit), ctx.mkBV(1, 1)));
            s += (solver.check() == Status.SATISFIABLE)? "1" : "0";
        }
        return s;
    }

    // return BitVectorExpr where i-th bit is 1 and the rest of bits are 0
    public static BitVecExpr getBitVectorWithOneBit(int length, int i, Context ctx) {
        // Shifts 1 left by i, with i itself encoded in length bits; under bit-vector shift rules a
        // shift of length or more yields zero. For example, length 8 and i 3 give 8.
        return ctx.mkBVSHL(ctx.mkBV(1, length), ctx.mkBV(i, length));
    }
}
