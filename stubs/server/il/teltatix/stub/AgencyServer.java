/*
 * Stand-in for the agency's server, which can't be had here: a small in-memory HTTP/JSON server on
 * the JDK's com.sun.net.httpserver, for runs and tests on this machine. It keeps one agency's
 * pairing codes, paired devices, conversations and messages, and forgets them when it stops.
 * Start it alone with: java stubs/server/il/teltatix/stub/AgencyServer.java [port]
 */
package il.teltatix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AgencyServer {
    private static final Pattern FIELD = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");
    private static final Pattern THREAD = Pattern.compile("/api/conversations/(\\d+)/messages");
    private static final Pattern OUTCOME = Pattern.compile("/api/outbox/(\\d+)");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final String agencyId = "agency-1";
    private final HttpServer http;
    /** One-time pairing code to the line number it was issued for ("" for none). */
    private final Map<String, String> codes = new HashMap<>();
    /** Device token to agency. */
    private final Map<String, String> devices = new HashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private long nextId = 1;

    public AgencyServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        AgencyServer server = new AgencyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Agency stand-in at " + server.baseUrl() + ", pairing code: " + server.issueCode(""));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A fresh one-time pairing code; pairing with it returns lineNumber as the device's phone. */
    public synchronized String issueCode(String lineNumber) {
        String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        codes.put(code, lineNumber == null ? "" : lineNumber);
        return code;
    }

    /** The agency names a client; the conversation with that number is made when missing. */
    public synchronized void nameClient(String phone, String clientName) throws Exception {
        conversationFor(phone).clientName = clientName;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                out = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(),
                        ex.getRequestHeaders().getFirst("Authorization"), parse(body));
            }
        } catch (Failure f) {
            status = f.status;
            out = "{\"error\":" + str(f.getMessage()) + "}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String route(String call, String auth, Map<String, String> in) throws Failure {
        if (call.equals("POST /api/pair")) {
            String phone = codes.remove(in.getOrDefault("token", ""));
            if (phone == null) {
                throw new Failure(400, "Unknown or used pairing code");
            }
            String deviceToken = UUID.randomUUID().toString();
            devices.put(deviceToken, agencyId);
            return "{\"deviceToken\":" + str(deviceToken) + ",\"agencyId\":" + str(agencyId)
                    + (phone.isEmpty() ? "" : ",\"phone_e164\":" + str(phone)) + "}";
        }
        if (auth == null || !auth.startsWith("Bearer ") || !devices.containsKey(auth.substring(7))) {
            throw new Failure(401, "Not paired: unknown device token");
        }
        String path = call.substring(call.indexOf(' ') + 1);
        Matcher thread = THREAD.matcher(path);
        Matcher outcome = OUTCOME.matcher(path);
        if (call.equals("POST /api/heartbeat")) {
            return "{\"ok\":true}";
        } else if (call.equals("GET /api/conversations")) {
            List<String> rows = new ArrayList<>();
            for (int i = conversations.size() - 1; i >= 0; i--) {
                rows.add(conversations.get(i).toString());
            }
            return "{\"conversations\":" + rows + "}";
        } else if (call.equals("POST /api/conversations")) {
            return "{\"conversation\":" + conversationFor(in.get("phone")) + "}";
        } else if (call.startsWith("GET ") && thread.matches()) {
            Conversation c = conversation(Long.parseLong(thread.group(1)));
            c.unreadCount = 0;
            return "{\"messages\":" + c.messages + "}";
        } else if (call.startsWith("POST ") && thread.matches()) {
            Conversation c = conversation(Long.parseLong(thread.group(1)));
            c.add(new Message("out", required(in, "body"), "queued"));
            return "{\"queued\":true,\"messages\":" + c.messages + "}";
        } else if (call.equals("GET /api/outbox")) {
            List<String> rows = new ArrayList<>();
            for (Conversation c : conversations) {
                for (Message m : c.messages) {
                    if (m.direction.equals("out") && m.status.equals("queued")) {
                        rows.add("{\"id\":" + m.id + ",\"phone\":" + str("+" + c.phoneDigits) + ",\"body\":" + str(m.body) + "}");
                    }
                }
            }
            return "{\"messages\":" + rows + "}";
        } else if (call.startsWith("POST ") && outcome.matches()) {
            String result = required(in, "status");
            if (!result.equals("sent") && !result.equals("failed")) {
                throw new Failure(400, "Status must be sent or failed");
            }
            queued(Long.parseLong(outcome.group(1))).status = result;
            return "{\"ok\":true}";
        } else if (call.equals("POST /api/inbound")) {
            Conversation c = conversationFor(in.get("from"));
            c.add(new Message("in", required(in, "body"), "received"));
            c.unreadCount++;
            return "{\"ok\":true}";
        }
        throw new Failure(404, "Unknown call: " + call);
    }

    private Conversation conversation(long id) throws Failure {
        for (Conversation c : conversations) {
            if (c.id == id) {
                return c;
            }
        }
        throw new Failure(404, "Unknown conversation");
    }

    private Message queued(long id) throws Failure {
        for (Conversation c : conversations) {
            for (Message m : c.messages) {
                if (m.id == id && m.status.equals("queued")) {
                    return m;
                }
            }
        }
        throw new Failure(404, "Unknown queued message");
    }

    /** The conversation with this number, in international digits (a leading 0 becomes 972). */
    private Conversation conversationFor(String phone) throws Failure {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            throw new Failure(400, "Phone is required");
        }
        if (digits.startsWith("0")) {
            digits = "972" + digits.substring(1);
        }
        for (Conversation c : conversations) {
            if (c.phoneDigits.equals(digits)) {
                return c;
            }
        }
        Conversation c = new Conversation(nextId++, digits);
        conversations.add(c);
        return c;
    }

    private static String required(Map<String, String> in, String key) throws Failure {
        String value = in.getOrDefault(key, "").trim();
        if (value.isEmpty()) {
            throw new Failure(400, "Missing " + key);
        }
        return value;
    }

    /** Reads a flat JSON object of plain values. */
    private static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        Matcher m = FIELD.matcher(text);
        while (m.find()) {
            if (m.group(2) != null) {
                map.put(unescape(m.group(1)), unescape(m.group(2)));
            } else if (!m.group(3).equals("null")) {
                map.put(unescape(m.group(1)), m.group(3));
            }
        }
        return map;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(++i);
            if (e == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
        }
        return b.toString();
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final class Conversation {
        final long id;
        final String phoneDigits;
        String clientName = "";
        int unreadCount;
        final List<Message> messages = new ArrayList<>();

        Conversation(long id, String phoneDigits) {
            this.id = id;
            this.phoneDigits = phoneDigits;
        }

        void add(Message m) {
            messages.add(m);
            conversations.remove(this);
            conversations.add(this);
        }

        @Override
        public String toString() {
            String preview = messages.isEmpty() ? "" : messages.get(messages.size() - 1).body;
            return "{\"id\":" + id + ",\"phoneDigits\":" + str(phoneDigits) + ",\"clientName\":" + str(clientName)
                    + ",\"lastMessagePreview\":" + str(preview) + ",\"unreadCount\":" + unreadCount + "}";
        }
    }

    private final class Message {
        final long id = nextId++;
        final String direction;
        final String body;
        final String createdAt = LocalDateTime.now().format(TIME);
        String status;

        Message(String direction, String body, String status) {
            this.direction = direction;
            this.body = body;
            this.status = status;
        }

        @Override
        public String toString() {
            return "{\"id\":" + id + ",\"direction\":" + str(direction) + ",\"body\":" + str(body)
                    + ",\"status\":" + str(status) + ",\"createdAt\":" + str(createdAt) + "}";
        }
    }
}
