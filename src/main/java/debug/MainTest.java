/*
 * Compiles a long anchored pattern with RE2J and tests a full match of a short string against it.
 * It also shows a lookahead-based replacement that doubles lone at-signs.
 */
package debug;

import com.google.re2j.Pattern;

public class MainTest {
    public static void main(String[] args) {
        String regex = "^http:[/][/]localhost:3005[/]branch-management[/]edit-branch[/][?]companyName=ABC%20SDN%20BHD%20!!!!%40%40%40%40%23%24%[\\^]%26[*][(][)]&branchName=ABC%20!%40%23%24%(?:(?:.)*)%26[*][(][)]_$";
        System.out.println(regex);

        Pattern p = Pattern.compile(regex);
        boolean resulta = p.matcher("a^b").matches();
        System.out.println(resulta);

        String input = "@[@@1";
        String result = replaceAtSign(input);
        System.out.println(result);
    }

    public static String replaceAtSign(String input) {
        // Each "@" is doubled unless the next two characters are "@" and a digit; for example
        // "@[@@1" becomes "@@[@@@1", because only the "@" at index 2 is followed by "@1".
        return input.replaceAll("@(?!@\\d)", "@@");
    }
}
