/*
 * Each test runs against a JDK HttpServer on the loopback interface, started before and stopped
 * after every test. /echo replies with the method, the X-Test header and the request body;
 * /missing always answers 404. The tests require httpRequest to return status and body for both
 * success and error replies, download to keep a file only for a 200 reply and leave nothing behind
 * otherwise, and compareVersion to compare dotted parts numerically.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** AppHelper 的 HTTP(本机回环服务器)与版本比较 */
@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; the actual port is read back when url is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 回显: 方法、请求头 X-Test 与请求体
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // When X-Test is absent, getFirst gives null and concatenation prints "null"; that is
            // why download's GET, sent with an empty body, echoes "GET null ".
            reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + body);
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, "没有"));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * The length passed is the UTF-8 byte count, not the character count: "没有" is 2 characters but
     * 6 bytes. Closing the body stream completes the exchange.
     */
    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void httpRequestReturnsStatusAndBodyOf2xxAnd4xx() throws IOException {
        Pair<Integer, String> ok = AppHelper.httpRequest("POST", url + "/echo", Map.of("X-Test", "h"), "体", 5000, 5000);
        assertEquals(200, (int) ok.first);
        assertEquals("POST h 体", ok.second);
        Pair<Integer, String> missing = AppHelper.httpRequest("GET", url + "/missing", null, null, 5000, 5000);
        assertEquals(404, (int) missing.first);
        assertEquals("没有", missing.second);
    }

    @Test
    public void downloadSavesOnly200Replies() throws IOException {
        File dir = Files.createTempDirectory("dl").toFile();
        File saved = new File(dir, "a.txt");
        assertTrue(AppHelper.download(url + "/echo", saved.getPath()));
        // download sends no X-Test header and no body, so the saved text is the method, "null" and
        // a trailing space.
        assertEquals("GET null ", AppHelper.readFile(saved.getPath()));
        File refused = new File(dir, "b.txt");
        assertFalse(AppHelper.download(url + "/missing", refused.getPath()));
        // 失败不留下任何文件(包括临时文件)
        assertEquals(1, dir.list().length);
    }

    @Test
    public void compareVersionComparesPartsAsNumbers() {
        // Numeric parts: 10 beats 9, where a plain string comparison would order "1.0.10" first.
        assertTrue(AppHelper.compareVersion("1.0.10", "1.0.9") > 0);
        // A trailing newline on the second version must not break the comparison: 24 against 25
        // still has to give a negative result.
        assertTrue(AppHelper.compareVersion("1.0.9.24", "1.0.9.25\n") < 0);
        // A missing part must compare equal to 0.
        assertEquals(0, AppHelper.compareVersion("1.0", "1.0.0"));
    }
}
