// Stand-in for the app's PHP call server (see README): calls kept in memory, JDK only.
package callserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CallServer {
    static class Call {
        Map<String, String> f;
        String status = "ringing", answer = "";
        final List<String> toCaller = new ArrayList<>(), toCallee = new ArrayList<>();
    }

    private static final Map<String, Call> CALLS = new LinkedHashMap<>();
    private static int nextId = 1;

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]));
        System.out.println("CallServer listening on http://127.0.0.1:" + s.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", CallServer::handle);
        s.start();
        return s;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String json = route(ex.getRequestURI().getPath(), form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
        byte[] out = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static synchronized String route(String path, Map<String, String> p) {
        String dev = p.get("device");
        if (path.equals("/calls/start.php")) {
            String callee = p.get("callee_device");
            if (callee.isBlank()) return fail("Enter the member's device id.");
            Call c = new Call();
            c.f = p;
            p.put("id", String.valueOf(nextId++));
            CALLS.put(p.get("id"), c);
            return "{\"success\":true,\"call\":{\"id\":" + q(p.get("id")) + "}}";
        }
        if (path.equals("/calls/incoming.php")) {
            Call c = CALLS.values().stream().filter(k -> k.status.equals("ringing") && k.f.get("callee_device").equals(dev))
                    .reduce((a, b) -> b).orElse(null);
            if (c == null) return "{\"success\":true}";
            return "{\"success\":true,\"call\":{" + String.join(",", List.of("id", "caller_device", "caller_name",
                    "caller_phone", "call_type", "offer").stream().map(k -> q(k) + ":" + q(c.f.get(k))).toList()) + "}}";
        }
        boolean poll = path.equals("/calls/poll.php");
        if (!poll && !path.equals("/calls/signal.php")) return fail("Unknown request.");
        Call c = CALLS.get(p.get("call_id"));
        if (c == null) return fail("Call not found.");
        boolean fromCaller = dev.equals(c.f.get("caller_device"));
        if (poll) {
            List<String> queue = fromCaller ? c.toCaller : c.toCallee;
            String cands = String.join(",", queue.stream().map(CallServer::q).toList());
            queue.clear();
            return "{\"success\":true,\"call\":{\"id\":" + q(c.f.get("id")) + ",\"status\":" + q(c.status)
                    + ",\"answer\":" + q(c.answer) + "},\"candidates\":[" + cands + "]}";
        }
        switch (p.get("type")) {
            case "answer": c.answer = p.get("payload"); c.status = "answered"; break;
            case "candidate": (fromCaller ? c.toCallee : c.toCaller).add(p.get("payload")); break;
            case "end": c.status = "ended"; break;
            case "decline": c.status = "declined"; break;
        }
        return "{\"success\":true}";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>() {
            @Override public String get(Object k) { return getOrDefault(k, ""); }
        };
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return m;
    }

    private static String fail(String message) {
        return "{\"success\":false,\"message\":" + q(message) + "}";
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(ch == '\n' ? "\\n" : ch == '\r' ? "\\r" : String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
