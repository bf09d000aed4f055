import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the IDM server's recordApplyResult endpoint, for the sample run of Process.
 * Keeps the apply results in memory by certId. Start it as {@code java stubs/IdmServer.java [port]}.
 */
public class IdmServer {

    private static final String[] NAMES = {"operatorId", "state", "certId", "sysCode"};

    private static final Map<String, String> RECORDS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9088;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/idm/rest/recordApplyResult", IdmServer::recordApplyResult);
        server.start();
        System.out.println("IdmServer listening on http://127.0.0.1:" + port + "/idm");
    }

    private static void recordApplyResult(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String message = null;
        for (String name : NAMES) {
            if (params.getOrDefault(name, "").isEmpty()) {
                message = "missing-" + name;
                break;
            }
        }
        String state = "0";
        if (message == null) {
            String record = "certId=" + params.get("certId") + " operatorId=" + params.get("operatorId")
                    + " state=" + params.get("state") + " sysCode=" + params.get("sysCode");
            message = RECORDS.put(params.get("certId"), record) == null ? "saved" : "updated";
            state = "1";
            System.out.println(record);
        }
        byte[] body = ("{\"message\":\"" + message + "\",\"state\":\"" + state + "\"}").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
