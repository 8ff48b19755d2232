/*
 * Sends regex queries to a separate server and turns its text replies into Java values. The socket
 * path writes a hand-built JSON object to a caller-owned open socket and reads bytes until the end
 * marker, then strips it. parseResult splits what remains on the delimiter, and a reply of null
 * means no match. execWithDFlag reuses that path with the d flag to read match ranges, and the
 * test methods only check for a null reply. The HTTP path posts a similar body to targetURI and
 * returns the raw body.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegexExecutor {
    private static final String path = "./regexServerSocket.js";
    public static String host = "127.0.0.1";
    public static int port = 2023;
    /**
     * Computed once at class initialisation from the initial host and port, so assigning host or
     * port later does not change it; in this class only the HTTP path reads it.
     */
    public static final String targetURI = "http://" + host + ":" + port + "/";
    public static final String endSymbol = "#NaRi$";
    private static final String delimiter = "@IrAn#";

    public static List<String> exec(String regex, String word, Socket socket) throws IOException {
        return exec(regex, word, "g", socket);
    }

    public static List<IntPair> execWithDFlag(String regex, String word, Socket socket) throws IOException {
        List<String> arr = exec(regex, word, "dg", socket);

        if (arr == null) return null;

        List<IntPair> res = new ArrayList<IntPair>();
        for (int i = 0; i < arr.size(); i++) {
            String text = arr.get(i);
            // Each item either ends with undefined, which becomes a null entry so list positions
            // stay aligned, or is a start,end pair; for example 3,7 becomes IntPair(3, 7).
            if (text.endsWith("undefined")) {
                res.add(null);
            } else {
                String[] range = text.split(",");
                assert (range.length == 2);
                IntPair pair = new IntPair(Integer.parseInt(range[0]), Integer.parseInt(range[1]));
                res.add(pair);
            }
        }
        return res;
    }

    public static List<String> exec(String regex, String word, String flag, Socket socket) throws IOException {
        String resp = socketBasedExec(regex, word, flag, socket);
        return parseResult(resp);
    }

    public static boolean test(String regex, String word, Socket socket) throws IOException {
        return socketBasedTest(regex, word, socket);
    }

    public static String socketBasedExec(String regex, String word, Socket socket) throws IOException {
        return socketBasedExec(regex, word, "g", socket); // use global option
    }

    public static String socketBasedExec(String regex, String word, String flag, Socket socket) throws IOException {
        // Doubles each backslash for the JSON string, except the two backslashes of a pair
        // directly followed by a digit, which pass through unchanged, and then escapes double
        // quotes; for example a\d becomes a\\d.
        regex = regex.replaceAll("(?![\\\\][\\\\][0-9])(?!(?<=[\\\\])(?=[\\\\][0-9]))\\Q\\\\E", "\\\\\\\\").replaceAll("\"", "\\\\\""); // escape '\' and '"'
        word = word.replace("\\", "\\\\").replaceAll("\"", "\\\\\"");

        String body = "{" +
                "\"query\": \"regex\", \"regex\": \"" + regex + "\", \"text\": \"" + word + "\", \"flag\": \"" + flag + "\" }";
        OutputStream os = socket.getOutputStream();
        os.write(body.getBytes());

        InputStream is = socket.getInputStream();
        String resp = "";
        int ch;
        // Reads one byte at a time, each becoming one char, until the reply ends with the end
        // marker; the socket is not closed here, so the marker rather than end of stream separates
        // replies.
        while ((ch = is.read()) != -1) {
            resp += (char) ch;
            if (resp.endsWith(endSymbol)) {
                break;
            }
        }
        resp = resp.substring(0, resp.length() - endSymbol.length());

        return resp;
    }

    public static List<String> parseResult(String resp) {
        if (resp.equals("null")) return null;
        else {
            // String.split drops trailing empty strings, so empty items at the end of the reply
            // are not in the list.
            return new ArrayList<String>(Arrays.asList(resp.split(delimiter)));
        }
    }

    public static boolean socketBasedTest(String regex, String word, Socket socket) throws IOException {
        // Passes an empty flag, so unlike exec the query runs without the g flag.
        return socketBasedTest(regex, word, "", socket);
    }

    public static boolean socketBasedTest(String regex, String word, String flag, Socket socket) throws IOException {
        return !socketBasedExec(regex, word, flag, socket).equals("null");
    }

    public static String httpBasedExec(String regex, String word) {
        regex = regex.replace("\\", "\\\\");
        word = word.replace("\\", "\\\\").replace("\"", "\\\"");

        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(targetURI))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"query\": \"regex\", \"regex\": \"" + regex + "\", \"text\": \"" + word + "\"}"))
                .build();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            return response.body();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean test(String regex, String word) {
        return !httpBasedExec(regex, word).equals("null");
    }
}
