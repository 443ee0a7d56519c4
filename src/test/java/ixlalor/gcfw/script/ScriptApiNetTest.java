/*
 * Exercises the script's network and shell functions against a local com.sun HttpServer and a
 * closed port, reading results back out of the script. The shared SCRIPT defines r, a result map,
 * and keep/fail factories. These make success and error callbacks that write into r under a key,
 * so each asynchronous call leaves exactly one entry. Tests poll r until all the expected entries
 * exist before asserting. startServer echoes each request back, so a result shows what method,
 * header, content type and body the API actually sent.
 */
package ixlalor.gcfw.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import ixlalor.gcfw.ServiceHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** http 请求与下载(对本机起的服务器)、shell 命令, 由 .gs 脚本调用并经回调拿到结果 */
@RunWith(RobolectricTestRunner.class)
public class ScriptApiNetTest {
    /**
     * keep(k) returns a callback that stores 'body|code' under k; fail(k) stores 'error ' followed
     * by the error. r is global script state, read back with str.
     */
    private static final String SCRIPT = "#name N\n#js\nvar r = {};\n"
            + "function keep(k) { return function (body, code) { r[k] = body + '|' + code; }; }\n"
            + "function fail(k) { return function (e) { r[k] = 'error ' + e; }; }\n";

    /**
     * Created by startServer. tearDown stops it without delay, and its null check covers the test
     * that never starts one.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /**
     * Turns whatever eval returns into text, so strings and numbers compare alike; a null result
     * becomes 'null'.
     */
    private static String str(ServiceHarness h, String js) {
        return String.valueOf(h.eval(js));
    }

    /** Echoes "METHOD X-A Content-Type body"; /missing answers 404. */
    private String startServer() throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read from getAddress after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getFirst gives null for an absent header, and concatenation prints it as 'null'. For
            // example, a GET with X-A: a and no Content-Type or body echoes 'GET a null '.
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-A")
                    + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            // Only the path /missing answers 404, still with the echoed body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void requestsCallBackWithBodyAndStatusOrError() throws Exception {
        String base = startServer();
        // Binding port 0 and closing the socket at once leaves a port number with no listener, so
        // the last httpGet must fail with a connection error.
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        ServiceHarness h = new ServiceHarness("n.gs", SCRIPT);
        h.expand();
        // All four requests start in one eval and may finish in any order, under the keys get,
        // post, put and down.
        h.eval("httpGet('" + base + "/g', {'X-A': 'a'}, keep('get'), fail('get'));"
                + "httpPost('" + base + "/p', 'b=2', 'application/json', {'X-A': 'p'}, keep('post'), fail('post'));"
                + "httpRequest('PUT', '" + base + "/missing', {}, 'x', keep('put'), fail('put'));"
                + "httpGet('http://127.0.0.1:" + closed + "/', {}, keep('down'), fail('down'));");
        // The count reaches 4 only once every callback, success or failure, has run. startsWith
        // accepts both '4' and '4.0'.
        ServiceHarness.await(() -> str(h, "Object.keys(r).length").startsWith("4"));

        // X-A: a arrived with no Content-Type or body, and the status was 200.
        assertEquals("GET a null |200", str(h, "r.get"));
        assertEquals("POST p application/json b=2|200", str(h, "r.post"));
        // 4xx 也走 onSuccess, 带上状态码
        assertEquals("PUT null null x|404", str(h, "r.put"));
        // The first argument is the stored text, shown if the assertion fails.
        assertTrue(str(h, "r.down"), str(h, "r.down").startsWith("error java.net.ConnectException"));
    }

    @Test
    public void downloadWritesTheFileOnlyOn200() throws Exception {
        String base = startServer();
        ServiceHarness h = new ServiceHarness("n.gs", SCRIPT);
        h.expand();
        // The parent folder d of saved is created before the download; missing lies directly in
        // storage.
        File saved = new File(h.storage, "d/saved.txt");
        File missing = new File(h.storage, "missing.txt");
        saved.getParentFile().mkdirs();

        // download returns true, and the file holds the echo of a bodyless GET, including its
        // trailing space.
        assertEquals(true, h.eval("download('" + base + "/file', '" + saved + "')"));
        assertEquals("GET null null ", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals(false, h.eval("download('" + base + "/missing', '" + missing + "')"));
        // A 404 must give false and leave neither the target nor a '.part' file behind.
        assertFalse(missing.exists() || new File(missing + ".part").exists());
    }

    @Test
    public void executeReportsOutputErrorAndExitCode() throws Exception {
        ServiceHarness h = new ServiceHarness("n.gs", SCRIPT);
        h.expand();
        // Output may arrive in several pieces, hence +=. stdout and stderr go to separate
        // callbacks, and the exit callback receives the shell's code, 3 here.
        h.eval("r.out = ''; r.err = '';"
                + "execute('echo hi; echo oops 1>&2; exit 3', function (t) { r.out += t; },"
                + " function (t) { r.err += t; }, function (c) { r.code = c; });");
        // r.code is used as the completion signal, since it is written when the process exits.
        ServiceHarness.await(() -> str(h, "r.code").equals("3"));

        assertEquals("hi\n", str(h, "r.out"));
        assertEquals("oops\n", str(h, "r.err"));
    }
}
