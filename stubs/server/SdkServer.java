/*
 * Stand-in for the SDK's server (which cannot be had): a small working replacement of its protocol,
 * served on 127.0.0.1 at a free port. Data files (stubs/server/, read at construction):
 * - config.json: {"config": {config values for every client}, "accounts": {"<account id>": {values
 *   that override them for that account's clients}}, "sections": {"<section>": {section JSON}}}
 * - directory.json: {"items": [{an item in the form of Search.fromJson(JSONObject)}]}
 * Every request is a JSON POST to the base URL. "command" "events" uploads {"events": [...]}: kept,
 * answered {"received": n}. Any other command ("config", "search", "spam-add") is answered
 * {"command": {"config": {...}, ...}}: config always, with a new clid when the request's clid is
 * "0" or a temporary "bx-" id and with "changelistVersion" set to the version of a "changelist"
 * received; "search" for a search (code 0 with the directory item whose phone
 * matches the number, else 100); every other data section only when the client's copy (the id
 * it sent back, or its list_names/list_vers) differs; "server-address" always names this server.
 * Sections the client sends no id for ("contact-manual", "sku") go to a newly registered client only,
 * "targeting-historic" goes with "targeting-current". Spam reports (spam-add requests) are kept.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkServer {

    /** Request key that holds the client's copy id of each section. */
    private static final String[][] SECTION_IDS = {{"server-address", "said"}, {"screen-priority", "spid"},
            {"xml", "xlid"}, {"reengage", "reid"}, {"package-info", "pkid"}, {"banner-priority", "bpid"},
            {"follow-up", "fuid"}, {"targeting-current", "taid"}};

    private final JSONObject data;
    private final JSONArray directory;
    private final Map<String, String> accounts = new HashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private final List<JSONObject> spamReports = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private HttpServer http;
    private String baseUrl;
    private int nextClid = 1001;

    public SdkServer() throws IOException, JSONException {
        data = new JSONObject(read("stubs/server/config.json"));
        directory = new JSONObject(read("stubs/server/directory.json")).getJSONArray("items");
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Binds 127.0.0.1 on a free port; returns the base URL, e.g. "http://127.0.0.1:PORT/". */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    /** Every request received (events uploads included), oldest first. */
    public synchronized List<JSONObject> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<JSONObject> getSpamReports() {
        return new ArrayList<>(spamReports);
    }

    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                body.write(chunk, 0, n);
            }
            answer = answer(new JSONObject(body.toString("UTF-8"))).toString();
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized JSONObject answer(JSONObject request) throws JSONException {
        requests.add(request);
        String command = request.getString("command");
        if (command.equals("events")) {
            JSONArray uploaded = request.getJSONArray("events");
            for (int i = 0; i < uploaded.length(); i++) {
                events.add(uploaded.getJSONObject(i).put("clid", request.optString("clid")));
            }
            return new JSONObject().put("received", uploaded.length());
        }
        if (command.equals("spam-add")) {
            spamReports.add(request);
        }
        String clid = request.optString("clid", "0");
        boolean registered = clid.equals("0") || clid.startsWith("bx-");
        if (registered) {
            clid = String.valueOf(nextClid++);
            accounts.put(clid, request.optString("acid"));
        }
        JSONObject config = new JSONObject(data.getJSONObject("config").toString()).put("clid", clid);
        JSONObject own = data.getJSONObject("accounts").optJSONObject(String.valueOf(accounts.get(clid)));
        for (Iterator<String> keys = own == null ? null : own.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, own.get(key));
        }
        if (request.has("changelist")) {
            config.put("changelistVersion", request.getJSONObject("changelist").getInt("version"));
        }
        JSONObject answer = new JSONObject().put("config", config);
        if (command.equals("search")) {
            answer.put("search", lookUp(request.getJSONObject("search").getString("phone")));
        }
        JSONObject sections = data.getJSONObject("sections");
        for (String[] section : SECTION_IDS) {
            JSONObject json = sections.optJSONObject(section[0]);
            if (json != null && !json.getString("id").equals(request.optString(section[1], "0"))) {
                answer.put(section[0], json);
            }
        }
        if (answer.has("server-address")) {
            answer.put("server-address", new JSONObject(answer.getJSONObject("server-address").toString())
                    .put("hosts", new JSONArray().put(baseUrl)));
        }
        if (answer.has("targeting-current") && sections.has("targeting-historic")) {
            answer.put("targeting-historic", sections.getJSONObject("targeting-historic"));
        }
        JSONObject nameList = sections.optJSONObject("targeting-namelist");
        if (nameList != null && !sameNames(nameList.getJSONArray("namelist"), request)) {
            answer.put("targeting-namelist", nameList);
        }
        for (String once : new String[]{"contact-manual", "sku"}) {
            if (registered && sections.has(once)) {
                answer.put(once, sections.getJSONObject(once));
            }
        }
        return new JSONObject().put("command", answer);
    }

    /** True when the client's list_names/list_vers are the names and versions of the list. */
    private static boolean sameNames(JSONArray list, JSONObject request) throws JSONException {
        JSONArray names = request.optJSONArray("list_names");
        JSONArray versions = request.optJSONArray("list_vers");
        if (names == null || versions == null || names.length() != list.length()) {
            return false;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject name = list.getJSONObject(i);
            if (!name.optString("name").equals(names.optString(i))
                    || !name.optString("version").equals(versions.optString(i))) {
                return false;
            }
        }
        return true;
    }

    /** Code 0 with the directory item one of whose phones has the number's digits, else code 100. */
    private JSONObject lookUp(String number) throws JSONException {
        String digits = number.replaceAll("\\D", "");
        for (int i = 0; i < directory.length(); i++) {
            JSONArray phones = directory.getJSONObject(i).getJSONArray("phones");
            for (int j = 0; j < phones.length(); j++) {
                if (!digits.isEmpty() && phones.getJSONObject(j).getString("number").replaceAll("\\D", "").equals(digits)) {
                    return new JSONObject().put("code", 0).put("items", new JSONArray().put(directory.getJSONObject(i)));
                }
            }
        }
        return new JSONObject().put("code", 100).put("items", new JSONArray());
    }
}
