/*
 * Asks the server to run a regex replacement on a text and returns the reply with its end marker
 * stripped. The regex, replacement, text, flag and open and close symbols go out as a hand-built
 * JSON object over a caller-owned socket. The two short overloads differ only in the flag they
 * pass, empty or g.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ReplaceExecutor {
    private static final String path = "./regexServerSocket.js";
    public static String host = "127.0.0.1";
    public static int port = 2023;
    public static final String targetURI = "http://" + host + ":" + port + "/";
    public static final String endSymbol = "#NaRi$";
    private static final String delimiter = "@IrAn#";
    
    public static boolean debug_replaceForValidation = false;

    public static String replaceForValidation(String regex, String replacement, String text, String flag, String outputOpen, String outputClose, Socket socket) throws IOException {
        // escape '"' in the regex, and '\' and '"' in the text, the replacement and the symbols
        regex = regex.replace("\\(?![0-9])", "\\\\");
        regex = regex.replace("\"", "\\\"");
        text = text.replace("\\", "\\\\").replace("\"", "\\\"");
        replacement = replacement.replace("\\", "\\\\").replace("\"", "\\\"");
        outputOpen = outputOpen.replace("\\", "\\\\").replace("\"", "\\\"");
        outputClose = outputClose.replace("\\", "\\\\").replace("\"", "\\\"");
        // Every field except the flag has been escaped above; the flag is inserted as it is.
        String body = "{" + 
                        "\"query\": \"replace\", " + 
                        "\"regex\": \"" + regex + "\", " + 
                        "\"replacement\": \"" + replacement + "\", " + 
                        "\"text\": \"" + text + "\", " + 
                        "\"flag\": \"" + flag + "\", " + 
                        "\"openSymbol\": \"" + outputOpen + "\", " + 
                        "\"closeSymbol\": \"" + outputClose + "\" " + 
                        "}";
        OutputStream os = socket.getOutputStream();
        os.write(body.getBytes());
        
        InputStream is = socket.getInputStream();
        String resp = "";
        int ch;
        // Same framing as RegexExecutor: bytes are read one at a time, each as one char, until the
        // reply ends with the end marker, which is removed below.
        while ((ch = is.read()) != -1) {
            resp += (char) ch;
            if (resp.endsWith(endSymbol)) {
                break;
            }
        }

        // When the debug switch is on, prints the raw reply with its marker here and the stripped
        // reply after the marker is removed.
        if (debug_replaceForValidation) {
            System.out.println("??? resp = " + resp);
        }

        resp = resp.substring(0, resp.length()-endSymbol.length());

        if (debug_replaceForValidation) {
            System.out.println(">>> " + resp);
        }
        
        return resp; 
    }

    public static String replaceForValidation(String regex, String replacement, String text, String outputOpen, String outputClose, Socket socket) throws IOException { 
        return replaceForValidation(regex, replacement, text, "", outputOpen, outputClose, socket);
    }

    /**
     * Passes g as the flag, where the six-argument overload passes an empty flag.
     */
    public static String replaceAllForValidation(String regex, String replacement, String text, String outputOpen, String outputClose, Socket socket) throws IOException { 
        return replaceForValidation(regex, replacement, text, "g", outputOpen, outputClose, socket); }
}
