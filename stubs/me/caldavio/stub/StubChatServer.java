/*
 * Stand-in for the library's chat server, which these machines lack: a small working replacement
 * that keeps everything in memory. HTTP under /caldavio-server/ and the WebSocket /<userId>/<threadId>/
 * on one port of 127.0.0.1, plus /operator/<threadId> for a person or a test playing support.
 * Start: mvn -q test-compile exec:java -Dexec.args="PORT KEY=Company ..."
 */
package me.caldavio.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import fi.iki.elonen.NanoWSD;

public class StubChatServer extends NanoWSD {
    private static final String API = "/caldavio-server/";
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC);

    public static class Company {
        public int id;
        public String key, name, supportId;
    }

    public static class ChatThread {
        public int id, companyId;
        public String userId;
        public List<JsonObject> messages = new ArrayList<>();
    }

    public final List<String> users = new ArrayList<>();
    public final List<Company> companies = new ArrayList<>();
    public final List<ChatThread> threads = new ArrayList<>();
    public final Map<String, String> deviceTokens = new HashMap<>();
    public final Map<String, Map<String, String>> specParams = new HashMap<>();
    public final Map<String, byte[]> avatars = new HashMap<>();
    public final Map<String, Integer> avatarVersions = new HashMap<>();
    public final List<Socket> sockets = new ArrayList<>();

    public StubChatServer(int port) {
        super("127.0.0.1", port);
    }

    public static void main(String[] args) throws IOException {
        StubChatServer server = new StubChatServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] keyAndName = args[i].split("=", 2);
            server.addCompany(keyAndName[0], keyAndName[1]);
        }
        server.start(0, false);
        System.out.println("stub chat server on 127.0.0.1:" + server.getListeningPort());
    }

    /** Registers a partner company (ids 1, 2, ...) with its API key and a support user of its own. */
    public synchronized int addCompany(String key, String name) {
        Company company = new Company();
        company.id = companies.size() + 1;
        company.key = key;
        company.name = name;
        company.supportId = newUser();
        companies.add(company);
        System.out.println("company " + company.id + " " + name + " (key " + key + ", support user " + company.supportId + ")");
        return company.id;
    }

    private String newUser() {
        users.add(Integer.toString(users.size() + 1));
        return users.get(users.size() - 1);
    }

    private Company company(String id) {
        for (Company company : companies) {
            if (Integer.toString(company.id).equals(id)) {
                return company;
            }
        }
        return null;
    }

    private ChatThread thread(String id) {
        for (ChatThread thread : threads) {
            if (Integer.toString(thread.id).equals(id)) {
                return thread;
            }
        }
        return null;
    }

    private JsonObject message(ChatThread thread, String sender, String name, String text, int status) {
        JsonObject message = new JsonObject();
        message.addProperty("uuid", UUID.randomUUID().toString());
        message.addProperty("text", text);
        message.addProperty("timestamp", TIMESTAMP.format(Instant.now()));
        message.addProperty("sender", sender);
        message.addProperty("s_name", name);
        message.addProperty("status", status);
        thread.messages.add(message);
        return message;
    }

    private void push(ChatThread thread, String frame) {
        for (Socket socket : sockets) {
            if (socket.thread == thread) {
                try {
                    socket.send(frame);
                } catch (IOException e) {
                    System.out.println("push to thread " + thread.id + " failed: " + e);
                }
            }
        }
    }

    private static Response answer(Response.Status status, String text) {
        return newFixedLengthResponse(status, "text/plain", text);
    }

    @Override
    protected synchronized Response serveHttp(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        Map<String, String> files = new HashMap<>();
        if (session.getMethod() == Method.POST) {
            try {
                headers.put("content-type", headers.get("content-type") + "; charset=UTF-8");
                session.parseBody(files);
            } catch (IOException | ResponseException e) {
                return log(session, answer(Response.Status.BAD_REQUEST, "bad body: " + e.getMessage()));
            }
        }
        Map<String, List<String>> form = session.getParameters();
        String[] path = session.getUri().startsWith(API)
                ? session.getUri().substring(API.length()).split("/") : session.getUri().substring(1).split("/");
        String route = session.getMethod() + " " + (session.getUri().startsWith(API) ? "" : "/") + String.join("/", path);
        String userId = headers.get("user-id");
        boolean knownUser = users.contains(userId);

        if (route.equals("GET rest/base-registration")) {
            return log(session, answer(Response.Status.OK, newUser()));
        }
        if (route.equals("GET rest/companies/by_apikey")) {
            for (Company company : companies) {
                if (company.key.equals(headers.get("apikey"))) {
                    JsonObject json = new JsonObject();
                    json.addProperty("id", company.id);
                    json.addProperty("name", company.name);
                    return log(session, newFixedLengthResponse(Response.Status.OK, "application/json", json.toString()));
                }
            }
            return log(session, answer(Response.Status.NOT_FOUND, "unknown apikey " + headers.get("apikey")
                    + " from app " + headers.get("app-name")));
        }
        if (route.equals("POST rest/user/dev-tokens")) {
            String companyId = first(form, "company_id");
            if (!knownUser || company(companyId) == null) {
                return log(session, answer(Response.Status.NOT_FOUND, "unknown user " + userId + " or company " + companyId));
            }
            deviceTokens.put(userId, first(form, "token") + " " + first(form, "type") + " company " + companyId);
            return log(session, answer(Response.Status.OK, "token " + deviceTokens.get(userId)));
        }
        if (route.matches("POST rest/users/[^/]+/companies/[^/]+/spec-params")) {
            if (!users.contains(path[2]) || company(path[4]) == null) {
                return log(session, answer(Response.Status.NOT_FOUND, "unknown user " + path[2] + " or company " + path[4]));
            }
            Map<String, String> params = new HashMap<>();
            for (String name : new String[]{"email", "ext-id"}) {
                if (form.containsKey(name)) {
                    params.put(name, first(form, name));
                }
            }
            specParams.put(path[2] + "/" + path[4], params);
            return log(session, answer(Response.Status.OK, "params " + params));
        }
        if (route.equals("GET chat/thread")) {
            if (!knownUser || company(headers.get("company-id")) == null) {
                return log(session, answer(Response.Status.NOT_FOUND, "unknown user " + userId + " or company " + headers.get("company-id")));
            }
            for (ChatThread thread : threads) {
                if (thread.userId.equals(userId) && Integer.toString(thread.companyId).equals(headers.get("company-id"))) {
                    return log(session, answer(Response.Status.OK, Integer.toString(thread.id)));
                }
            }
            ChatThread thread = new ChatThread();
            thread.id = threads.size() + 1;
            thread.userId = userId;
            thread.companyId = Integer.parseInt(headers.get("company-id"));
            threads.add(thread);
            return log(session, answer(Response.Status.OK, Integer.toString(thread.id)));
        }
        if (route.matches("GET chat/[^/]+/messages")) {
            ChatThread thread = thread(path[1]);
            if (thread == null || !thread.userId.equals(userId)) {
                return log(session, answer(Response.Status.NOT_FOUND, "no thread " + path[1] + " of user " + userId));
            }
            return log(session, json(thread.messages));
        }
        if (route.equals("POST rest/user/avatars")) {
            if (!knownUser || files.isEmpty()) {
                return log(session, answer(Response.Status.NOT_FOUND, "unknown user " + userId + " or no file"));
            }
            try {
                avatars.put(userId, Files.readAllBytes(Paths.get(files.values().iterator().next())));
            } catch (IOException e) {
                return log(session, answer(Response.Status.INTERNAL_ERROR, e.toString()));
            }
            avatarVersions.put(userId, avatarVersions.containsKey(userId) ? avatarVersions.get(userId) + 1 : 1);
            return log(session, answer(Response.Status.OK, "avatar of user " + userId + ", " + avatars.get(userId).length + " bytes"));
        }
        if (route.matches("GET rest/users/[^/]+/avatar")) {
            if (!avatars.containsKey(path[2])) {
                return log(session, answer(Response.Status.NOT_FOUND, "no avatar of user " + path[2]));
            }
            return log(session, answer(Response.Status.OK,
                    "http://" + headers.get("host") + "/avatars/" + path[2] + "/" + avatarVersions.get(path[2]) + ".png"));
        }
        if (route.matches("GET /avatars/[^/]+/[^/]+") && avatars.containsKey(path[1])) {
            byte[] image = avatars.get(path[1]);
            return log(session, newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(image), image.length));
        }
        if (route.matches("(GET|POST) /operator/[^/]+") && thread(path[1]) != null) {
            ChatThread thread = thread(path[1]);
            Company company = company(Integer.toString(thread.companyId));
            if (session.getMethod() == Method.POST) {
                JsonObject message = message(thread, company.supportId, company.name + " support", first(form, "text"), 1);
                JsonObject frame = message.deepCopy();
                frame.remove("status");
                push(thread, frame.toString());
                return log(session, answer(Response.Status.OK, "stored and pushed " + message.get("uuid").getAsString()));
            }
            for (JsonObject message : thread.messages) {
                if (message.get("sender").getAsString().equals(thread.userId) && message.get("status").getAsInt() == 1) {
                    message.addProperty("status", 2);
                    push(thread, "{\"uuid\":\"" + message.get("uuid").getAsString() + "\",\"status\":2}");
                }
            }
            return log(session, json(thread.messages));
        }
        return log(session, answer(Response.Status.NOT_FOUND, "no route " + route));
    }

    private static String first(Map<String, List<String>> form, String name) {
        return form.containsKey(name) ? form.get(name).get(0) : null;
    }

    private static Response json(List<JsonObject> messages) {
        JsonArray array = new JsonArray();
        for (JsonObject message : messages) {
            array.add(message);
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", array.toString());
    }

    private static Response log(IHTTPSession session, Response response) {
        String body = response.getMimeType().equals("text/plain") ? ": " + readText(response) : "";
        System.out.println(session.getMethod() + " " + session.getUri() + " -> " + response.getStatus().getRequestStatus() + body);
        return response;
    }

    private static String readText(Response response) {
        try {
            byte[] bytes = new byte[response.getData().available()];
            response.getData().read(bytes);
            response.setData(new ByteArrayInputStream(bytes));
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            return e.toString();
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new Socket(handshake);
    }

    public class Socket extends WebSocket {
        private final String userId;
        private ChatThread thread;

        Socket(IHTTPSession handshake) {
            super(handshake);
            String[] path = handshake.getUri().substring(1).split("/");
            userId = path.length > 0 ? path[0] : "";
            synchronized (StubChatServer.this) {
                ChatThread found = thread(path.length > 1 ? path[1] : "");
                thread = found != null && found.userId.equals(userId) ? found : null;
            }
        }

        @Override
        protected void onOpen() {
            synchronized (StubChatServer.this) {
                if (thread == null) {
                    System.out.println("socket " + getHandshakeRequest().getUri() + " refused: no such thread of that user");
                    try {
                        close(WebSocketFrame.CloseCode.PolicyViolation, "no such thread", false);
                    } catch (IOException e) {
                        System.out.println(e);
                    }
                    return;
                }
                sockets.add(this);
                System.out.println("socket of user " + userId + " on thread " + thread.id + " open");
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            synchronized (StubChatServer.this) {
                sockets.remove(this);
                System.out.println("socket of user " + userId + " closed: " + code + " " + reason);
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            synchronized (StubChatServer.this) {
                JsonObject json = JsonParser.parseString(frame.getTextPayload()).getAsJsonObject();
                if (json.has("tid")) {
                    JsonObject message = message(thread, userId, "user", json.get("text").getAsString(), 1);
                    JsonObject answer = new JsonObject();
                    answer.addProperty("status", 1);
                    answer.add("tid", json.get("tid"));
                    answer.add("uuid", message.get("uuid"));
                    answer.add("timestamp", message.get("timestamp"));
                    try {
                        send(answer.toString());
                    } catch (IOException e) {
                        System.out.println(e);
                    }
                    System.out.println("frame " + json + " -> stored " + message.get("uuid").getAsString() + " in thread " + thread.id);
                    return;
                }
                for (JsonObject message : thread.messages) {
                    JsonElement uuid = json.get("uuid");
                    if (uuid != null && message.get("uuid").equals(uuid) && !message.get("sender").getAsString().equals(userId)) {
                        message.addProperty("status", json.get("status").getAsInt());
                        System.out.println("frame " + json + " -> marked read");
                        return;
                    }
                }
                System.out.println("frame " + json + " -> refused: no such message from support");
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            System.out.println("socket of user " + userId + ": " + exception);
        }
    }
}
