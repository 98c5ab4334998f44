/*
 * Stand-in for the remote APK signing service that BaiduApkSignerTask posts to.
 * It takes the multipart form that PostHttpConnectionHandler writes (prodkey, upload),
 * signs the upload with jarsigner and a throw-away key made by keytool, and serves the
 * signing log and the signed APK. JDK only: java stubs/SignerService.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignerService implements HttpHandler {
    private static final String PASS = "stand-in";
    private final File dir;
    private final String base;
    private final Map<String, byte[]> logs = new HashMap<>();
    private final Map<String, byte[]> apks = new HashMap<>();
    private int nextId;

    private SignerService(File dir, String base) {
        this.dir = dir;
        this.base = base;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }

    /** Starts the service on the port (0 for a free one) and returns the URL to give the task as server. */
    public static String start(int port) throws Exception {
        File dir = Files.createTempDirectory("signer-service").toFile();
        run(dir, "keytool", "-genkeypair", "-keystore", "keystore.jks", "-storepass", PASS, "-keypass", PASS,
                "-alias", "signer", "-keyalg", "RSA", "-validity", "365", "-dname", "CN=SignerService stand-in");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new SignerService(dir, base));
        server.start();
        return base + "/repack/index.php?r=InterfaceAction&method=signerori";
    }

    /** Runs a tool of the running JDK in dir and returns its output; when it fails, the output is the message. */
    private static byte[] run(File dir, String tool, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/" + tool).getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        byte[] out = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new ToolFailure(new String(out, StandardCharsets.UTF_8));
        }
        return out;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("POST".equals(ex.getRequestMethod())) {
                reply(ex, 200, sign(ex.getRequestHeaders().getFirst("Content-Type"), body));
                return;
            }
            Matcher m = Pattern.compile("/(log|apk)/(\\d+)").matcher(ex.getRequestURI().getPath());
            byte[] found = m.matches() ? (m.group(1).equals("log") ? logs : apks).get(m.group(2)) : null;
            reply(ex, found == null ? 404 : 200, found == null ? "not found".getBytes() : found);
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] sign(String contentType, byte[] body) throws Exception {
        String boundary = contentType == null ? "" : contentType.replaceFirst("(?s).*boundary=\"?([^\";]+).*", "$1");
        // ISO-8859-1 keeps every byte, so the upload comes back unchanged
        String form = new String(body, StandardCharsets.ISO_8859_1);
        String prodKey = null;
        byte[] upload = null;
        for (String part : form.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find()) {
                continue;
            }
            String value = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            if (name.group(1).equals("prodkey")) {
                prodKey = URLDecoder.decode(value, "UTF-8");
            } else if (name.group(1).equals("upload") && part.substring(0, headersEnd).contains("filename=")) {
                upload = value.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (prodKey == null || prodKey.isEmpty()) {
            return failure("prodkey is missing");
        }
        if (upload == null) {
            return failure("upload is missing");
        }
        String id = String.valueOf(++nextId);
        File apk = new File(dir, id + ".apk");
        File signed = new File(dir, id + "-signed.apk");
        Files.write(apk.toPath(), upload);
        try {
            logs.put(id, run(dir, "jarsigner", "-verbose", "-keystore", "keystore.jks", "-storepass", PASS,
                    "-signedjar", signed.getName(), apk.getName(), "signer"));
        } catch (ToolFailure e) {
            return failure(e.getMessage());
        }
        apks.put(id, Files.readAllBytes(signed.toPath()));
        return ("{\"status\":1,\"signer_log\":\"" + base + "/log/" + id + "\",\"signer_apk\":\"" + base + "/apk/" + id
                + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] failure(String msg) {
        String escaped = msg.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")
                .replace("\t", "\\t");
        return ("{\"status\":0,\"msg\":\"" + escaped + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, byte[] answer) throws IOException {
        ex.sendResponseHeaders(code, answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    private static class ToolFailure extends Exception {
        ToolFailure(String output) {
            super(output);
        }
    }
}
