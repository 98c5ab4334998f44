/*
 * Calls PostHttpConnectionHandler.serverHttpURLConnect on a local HttpServer. That server answers
 * /moved with a 302 to a running SignerService and every other path with a 500. The form holds a
 * prodkey string and an upload map from file name to File. The test expects the redirected post to
 * reach the service and return its JSON reply, and the 500 answer to give null.
 */
package com.baidu.ant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.SignerService;

public class PostHttpConnectionHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void repostsFormOnRedirectAndGivesNullOnOtherAnswers() throws Exception {
        String service = SignerService.start(0);
        // answers /moved with a 302 to the signing service, anything else with a 500
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before the status is sent, so the client's upload
            // is consumed first.
            exchange.getRequestBody().readAllBytes();
            boolean moved = exchange.getRequestURI().getPath().equals("/moved");
            if (moved) {
                exchange.getResponseHeaders().add("Location", service);
            }
            // A length of -1 tells HttpExchange that the response has no body.
            exchange.sendResponseHeaders(moved ? 302 : 500, -1);
            exchange.close();
        });
        server.start();
        try {
            File apk = BaiduApkSignerTaskTest.apk(folder.getRoot(), false);
            Map<String, Object> form = new HashMap<>();
            HashMap<String, File> files = new HashMap<>();
            files.put(apk.getName(), apk);
            form.put("prodkey", "demo key");
            form.put("upload", files);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            PostHttpConnectionHandler handler = new PostHttpConnectionHandler();
            // SignerService returns status 0 when prodkey or the upload is missing. Status 1
            // therefore shows the whole multipart form arrived again after the redirect.
            assertEquals(1, new JSONObject(handler.serverHttpURLConnect(base + "/moved", form)).getInt("status"));
            assertNull(handler.serverHttpURLConnect(base + "/broken", form));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
