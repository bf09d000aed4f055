/*
 * Tests Process.processApply and Process.main against an HTTP server started in the same JVM on a
 * free loopback port. The server stores the raw query of each request to the recordApplyResult
 * path and answers with the JSON body held in a shared static field. A test that changes that body
 * restores it in a finally block, so later tests get the default reply again.
 */
package cn.org.bjca.idm.rest;

import cn.org.bjca.idm.rest.client.ApplyResult;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ProcessTest {

    private static HttpServer server;

    private static String url;

    /**
     * The handler thread writes this and the test thread reads it, hence volatile; it holds the
     * undecoded query of the latest request.
     */
    private static volatile String query;

    private static volatile String reply = "{\"message\": \"ok\", \"state\": \"1\"}";

    @BeforeClass
    public static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/idm/rest/recordApplyResult", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/idm";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void processApplySendsEncodedParametersAndParsesReply() throws Exception {
        ApplyResult result = new Process().processApply("op 1", "1", "1C@JJ11673192-1", "角色&1", url);
        assertEquals("ok", result.getMessage());
        assertEquals("1", result.getState());
        Map<String, String> got = new HashMap<>();
        // The query is split on a raw '&' before decoding, so sysCode's '&' must arrive
        // percent-encoded; otherwise the pairs would break apart and the count of 4 would not
        // hold.
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=");
            got.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals(4, got.size());
        assertEquals("op 1", got.get("operatorId"));
        assertEquals("1", got.get("state"));
        assertEquals("1C@JJ11673192-1", got.get("certId"));
        assertEquals("角色&1", got.get("sysCode"));
    }

    @Test
    public void processApplyKeepsEmptyValuesAndValuesWithColons() {
        String ok = reply;
        // A colon inside a value and an empty message check that the reply is not parsed by naive
        // splitting.
        reply = "{\"message\": \"\", \"state\": \"a:b\"}";
        try {
            ApplyResult result = new Process().processApply("op", "1", "c", "s", url);
            assertEquals("", result.getMessage());
            assertEquals("a:b", result.getState());
        } finally {
            reply = ok;
        }
    }

    @Test
    public void processApplyWrapsIOExceptionWhenNoServerListens() throws IOException {
        // Binding port 0 and closing the socket gives a port that is most likely free, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        try {
            new Process().processApply("op", "1", "c", "s", "http://127.0.0.1:" + port + "/idm");
            fail();
        } catch (RuntimeException e) {
            // processApply is expected to wrap the IOException in a RuntimeException rather than
            // declare it.
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void mainPrintsResultFromServerGivenAsArgument() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // main prints its result, so System.out is captured, and the finally block restores it
        // even if main throws.
        System.setOut(new PrintStream(buffer));
        try {
            Process.main(new String[]{url});
        } finally {
            System.setOut(out);
        }
        // The expected text is AbstractResult.toString for the default reply.
        assertEquals("ApplyResult{message=ok, state=1}", buffer.toString().trim());
    }
}
