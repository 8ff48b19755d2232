/*
 * Console output helpers that wrap text in ANSI SGR escape sequences. Each style constant is a raw
 * SGR code: 1-4 are styles, 30-37 foreground colors and 40-47 background colors. Styled printing
 * writes an opening sequence, then the text, then a reset, so any later output returns to the
 * terminal default.
 */
package util;

public class Console {
    // styles
    public final static int bold = 1;
    public final static int italic = 3;
    public final static int underLine = 4;

    // front colors
    public final static int black = 30;
    public final static int red = 31;
    public final static int green = 32;
    public final static int yellow = 33;
    public final static int blue = 34;
    public final static int purple = 35;
    public final static int aqua = 36;
    public final static int gray = 37;

    // background colors
    public final static int backgroundBlack = 40;
    public final static int backgroundRed = 41;
    public final static int backgroundGreen = 42;
    public final static int backgroundYellow = 43;
    public final static int backgroundBlue = 44;
    public final static int backgroundPurple = 45;
    public final static int backgroundAqua = 46;
    public final static int backgroundGray = 47;

    public final static void println(Object s) {
        System.out.println(s);
    }

    public final static void print(Object s) {
        System.out.print(s);
    }

    // with style
    public final static void println(Object s, int... colors) {
        begin(colors);
        println(s);
        end();
    }

    public final static void print(Object s, int... colors) {
        begin(colors);
        print(s);
        end();
    }

    public final static void begin(int opt) {
        System.out.print("\033[" + opt + "m");
    }

    public final static void begin(int... opts) {
        // Codes are joined with ';' into one sequence; an empty array yields ESC[m, which a
        // terminal treats as a reset.
        System.out.print("\033[");
        for (int i = 0; i < opts.length; i++) {
            if (i > 0) {
                System.out.print(";");
            }

            System.out.print(opts[i]);
        }
        System.out.print("m");
    }

    public final static String beginString(int color) {
        return "\033[" + color + "m";
    }

    /**
     * Code 00 clears every attribute, so whatever was set before is dropped, not just the last
     * code.
     */
    public final static void end() {
        System.out.print("\033[00m");
    }

    public final static String endString() {
        return "\033[00m";
    }

    /**
     * Builds the string without printing it, so it can be embedded in other output; only one code
     * is applied.
     */
    public static final String paint(String text, int color) {
        return beginString(color) + text + endString();
    }
}
