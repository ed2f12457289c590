/*
 * STAND-IN for the fleet's servers (api.taxiservice.example, app.taxiservice.example,
 * app.ridemeter.example, the fleet backend behind "fleeturl" and SumUp's receipt lookup), which
 * cannot be reached here. One small HTTP server on the JDK's com.sun.net.httpserver that answers
 * every endpoint the app calls, doing the work on its own in-memory data: fleet accounts with
 * passwords, fleets with a licence count and the devices using them, taxi-message accounts and
 * their rides, and the receipts, transactions, works, positions and POIs posted to it, all kept
 * and readable back (GET /standin/data, or the accessors below from a test).
 * The app reaches it through the settings apihost, apphost, receipthost, sumuphost and fleeturl
 * set to base() (the fleet url it hands out is base() + "/").
 * The app licence it reports is always refused (unlimited "false", no licence, no free drives).
 *
 * Run: mvn -B -q compile exec:java -Dexec.mainClass=stubs.server.FleetServer
 *          -Dexec.args="8080 stubs/fleet-seed.json"
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FleetServer {

    /** A fleet: its backend key, the licences it bought, the devices using them and its drivers. */
    public static class Fleet {
        public final String id, name, key;
        public final int licences;
        public final Set<String> devices = new LinkedHashSet<>();
        public final JsonArray drivers = new JsonArray();

        Fleet(String id, String name, String key, int licences) {
            this.id = id; this.name = name; this.key = key; this.licences = licences;
        }
    }

    private static class Account {
        final String password, fleetId;
        final boolean active;

        Account(String password, String fleetId, boolean active) {
            this.password = password; this.fleetId = fleetId; this.active = active;
        }
    }

    private HttpServer server;
    private final Map<String, Fleet> fleets = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, JsonObject> taxiUsers = new LinkedHashMap<>();      // by email
    private final Map<String, List<JsonObject>> rides = new HashMap<>();          // by user_id
    private final Map<String, JsonObject> reports = new LinkedHashMap<>();        // last report by deviceId
    private final Map<String, String> deviceUids = new HashMap<>();
    private final Map<String, JsonObject> flags = new HashMap<>();                // sent to a device
    private final Map<String, JsonObject> positions = new LinkedHashMap<>();      // last by deviceid
    private final Map<String, String> kml = new HashMap<>();
    private final Map<String, JsonObject> sumupPayments = new HashMap<>();
    private final List<JsonObject> receipts = new ArrayList<>();
    private final List<JsonObject> transactions = new ArrayList<>();
    private final List<JsonObject> works = new ArrayList<>();
    private final List<JsonObject> pois = new ArrayList<>();
    private final List<String> resetRequests = new ArrayList<>();
    private int kmlVersion = 0;

    public FleetServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- data set up by a test or the seed file ----

    public synchronized Fleet addFleet(String id, String name, String key, int licences) {
        Fleet f = new Fleet(id, name, key, licences);
        fleets.put(id, f);
        return f;
    }

    public synchronized void addAccount(String email, String password, String fleetId, boolean active) {
        accounts.put(email, new Account(password, fleetId, active));
    }

    public synchronized void addDriver(String fleetId, String username, String pin, String fullname, String role, String identid) {
        JsonObject d = new JsonObject();
        d.addProperty("username", username);
        d.addProperty("pin", pin);
        d.addProperty("fullname", fullname);
        d.addProperty("role", role);
        d.addProperty("identid", identid);
        fleets.get(fleetId).drivers.add(d);
    }

    /** A ride offered to the taxi-message user (its "status" decides the list it is in). */
    public synchronized void addRide(String userId, JsonObject ride) {
        rides.computeIfAbsent(userId, k -> new ArrayList<>()).add(ride);
    }

    /** A KML layer ("speedcameras", "animals") served at /api/v3.1/drivers/name.kml; each change raises "scver". */
    public synchronized void putKml(String name, String text) {
        kml.put(name, text);
        kmlVersion++;
    }

    /** Server settings sent to this device with its next report (e.g. "integrate" → "true"). */
    public synchronized JsonObject flags(String deviceId) {
        return flags.computeIfAbsent(deviceId, k -> new JsonObject());
    }

    /** A card payment SumUp completed: only a test's own call makes one. */
    public synchronized void addSumUpPayment(String txCode, String amount, String paymentType) {
        JsonObject t = new JsonObject();
        t.addProperty("status", "SUCCESSFUL");
        t.addProperty("amount", amount);
        t.addProperty("payment_type", paymentType);
        t.addProperty("receipt_no", "R-" + txCode);
        t.addProperty("transaction_code", txCode);
        t.addProperty("transaction_id", UUID.randomUUID().toString());
        sumupPayments.put(txCode, t);
    }

    // ---- what was posted, read back ----

    public synchronized Fleet fleet(String id) { return fleets.get(id); }
    public synchronized List<JsonObject> receipts() { return new ArrayList<>(receipts); }
    public synchronized List<JsonObject> transactions() { return new ArrayList<>(transactions); }
    public synchronized List<JsonObject> works() { return new ArrayList<>(works); }
    public synchronized List<JsonObject> pois() { return new ArrayList<>(pois); }
    public synchronized List<String> resetRequests() { return new ArrayList<>(resetRequests); }
    public synchronized JsonObject report(String deviceId) { return reports.get(deviceId); }
    public synchronized JsonObject position(String deviceId) { return positions.get(deviceId); }
    public synchronized JsonObject taxiUser(String email) { return taxiUsers.get(email); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.trim().startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
        if (body.size() == 0) query(text).forEach(body::addProperty); // a form-encoded body
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String apiKey = ex.getRequestHeaders().getFirst("X-API-KEY");
        Object out;
        synchronized (this) {
            out = route(ex.getRequestMethod(), path, query, body, auth, apiKey);
        }
        byte[] bytes;
        int status = 200;
        if (out == null) {
            status = 404;
            bytes = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            bytes = (out instanceof String ? (String) out : out.toString()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Content-Type", out instanceof String ? "application/vnd.google-earth.kml+xml" : "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object route(String method, String path, Map<String, String> q, JsonObject b, String auth, String apiKey) {
        if (path.startsWith("/api/v3.1/drivers/") && path.endsWith(".kml")) return kml.get(path.substring(18, path.length() - 4));
        if (path.startsWith("/v0.1/receipts/")) return sumupReceipt(path.substring(15));
        switch (path) {
            case "/api_ci/login_api_ci": return login(b);
            case "/api_ci/reset_api_ci": return reset(b);
            case "/api/v3.1/drivers/lischeck.php": return lischeck(q.get("id"));
            case "/api/v3.1/drivers/adddata.php": return adddata(b);
            case "/api/v3.1/drivers/receipe.php": return keep(receipts, b, "receipe_no", 200, null);
            case "/api/v3.1/drivers/location.php": return method.equals("GET") ? fleetPositions(q.get("fleetid")) : location(b);
            case "/api/v3.1/drivers/sendpoi.php": return keep(pois, b, "msg", 200, null);
            case "/transactions/create": return fleetPost(transactions, b, auth, "transactionAdded");
            case "/works/create": return fleetPost(works, b, auth, "DriveAdded");
            case "/users/list": return cloudUsers(q.get("fleetid"), auth);
            case "/user/register/format/json": return register(b);
            case "/user/login/format/json": return taxiLogin(b);
            case "/api/user/update/format/json": return update(b, apiKey);
            case "/rest/rides_for_user": return ridesFor(b, apiKey);
            case "/standin/data": return dump();
            default: return null;
        }
    }

    private JsonObject login(JsonObject b) {
        Account a = accounts.get(str(b, "email"));
        String error = a == null ? "error_71" : !a.active ? "error_74" : !a.password.equals(str(b, "password")) ? "error_29" : null;
        JsonObject r = new JsonObject();
        if (error != null) {
            JsonObject e = new JsonObject();
            e.addProperty("error", error);
            r.addProperty("field_errors", 1);
            r.addProperty("fieldErrors", e.toString());
            r.addProperty("success", 0);
            return r;
        }
        Fleet f = fleets.get(a.fleetId);
        r.addProperty("field_errors", 0);
        r.addProperty("success", 1);
        r.addProperty("api", f.key);
        r.addProperty("fleet", f.id);
        r.addProperty("url", base() + "/");
        r.addProperty("name", f.name);
        return r;
    }

    private JsonObject reset(JsonObject b) {
        JsonObject r = new JsonObject();
        boolean known = accounts.containsKey(str(b, "email"));
        if (known) resetRequests.add(str(b, "email"));
        r.addProperty("success", known ? 1 : 0);
        return r;
    }

    private JsonObject lischeck(String fleetId) {
        Fleet f = fleets.get(fleetId);
        JsonObject r = new JsonObject();
        r.addProperty("count", f == null ? 0 : f.licences);
        r.addProperty("used", f == null ? 0 : f.devices.size());
        return r;
    }

    /** Joins the device to the fleet while the fleet has a free licence. */
    private boolean join(Fleet f, String device) {
        if (f != null && !f.devices.contains(device) && f.devices.size() < f.licences) f.devices.add(device);
        return f != null && f.devices.contains(device);
    }

    private JsonObject adddata(JsonObject b) {
        JsonObject r = new JsonObject();
        String device = str(b, "deviceId");
        if (device.isEmpty()) {
            r.addProperty("result", 400);
            return r;
        }
        reports.put(device, b);
        join(fleets.get(str(b, "fleetid")), device);
        boolean duplicated = false;
        for (Map.Entry<String, JsonObject> e : reports.entrySet())
            duplicated |= !e.getKey().equals(device) && !str(b, "pair").isEmpty() && str(b, "pair").equals(str(e.getValue(), "pair"));
        r.addProperty("result", 200);
        r.addProperty("code", 200);
        r.addProperty("id", deviceUids.computeIfAbsent(device, k -> String.valueOf(1000 + deviceUids.size())));
        r.addProperty("scver", kmlVersion == 0 ? "" : String.valueOf(kmlVersion));
        for (String k : new String[]{"cloud", "msgcenter", "fiskudis", "blocked", "missingcomppany", "disableedit",
                "integrate", "hideprice", "transponder", "clouduseradmin", "bill", "tlock", "onlycontract", "forcejoin"})
            r.addProperty(k, "false");
        r.addProperty("register", "true");
        r.addProperty("verified", "true");
        r.addProperty("dublicated", String.valueOf(duplicated));
        r.addProperty("useragent", "");
        r.addProperty("maxusers", 3);
        r.addProperty("version", "0");
        for (Map.Entry<String, JsonElement> e : flags(device).entrySet()) r.add(e.getKey(), e.getValue());
        Fleet forced = fleets.get(str(r, "fleetid"));
        if (str(r, "forcejoin").contains("true")) {
            r.addProperty("forcejoin", String.valueOf(join(forced, device)));
            r.addProperty("backend", base() + "/");
            r.addProperty("appkey", forced == null ? "" : forced.key);
            r.addProperty("fleetname", forced == null ? "" : forced.name);
        }
        // The app's own licence is never granted here.
        r.addProperty("unlimited", "false");
        r.addProperty("license", "");
        r.addProperty("forced", "false");
        r.addProperty("drives", "0");
        r.addProperty("expire", "false");
        return r;
    }

    private JsonObject keep(List<JsonObject> list, JsonObject b, String required, int ok, String message) {
        JsonObject r = new JsonObject();
        boolean good = b.has(required);
        if (good) list.add(b);
        r.addProperty("result", good ? ok : 400);
        if (message != null) r.addProperty("message", good ? message : "missing " + required);
        return r;
    }

    private JsonObject fleetPost(List<JsonObject> list, JsonObject b, String auth, String message) {
        Fleet f = fleets.get(str(b, "fleetid"));
        if (f == null || !f.key.equals(auth)) {
            JsonObject r = new JsonObject();
            r.addProperty("result", 401);
            r.addProperty("message", "unauthorized");
            return r;
        }
        return keep(list, b, "fleetid", 202, message);
    }

    private JsonObject location(JsonObject b) {
        JsonObject r = new JsonObject();
        if (b.has("deviceid")) positions.put(str(b, "deviceid"), b);
        r.addProperty("result", b.has("deviceid") ? 200 : 400);
        return r;
    }

    private JsonObject fleetPositions(String fleetId) {
        JsonArray a = new JsonArray();
        for (JsonObject p : positions.values()) if (str(p, "fleetid").equals(fleetId)) a.add(p);
        JsonObject r = new JsonObject();
        r.addProperty("result", 200);
        r.add("positions", a);
        return r;
    }

    private JsonObject cloudUsers(String fleetId, String auth) {
        Fleet f = fleets.get(fleetId);
        JsonObject r = new JsonObject();
        boolean ok = f != null && f.key.equals(auth);
        r.addProperty("result", ok ? 200 : 401);
        if (ok) r.add("users", f.drivers);
        return r;
    }

    private JsonObject taxiReply(String status, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.add("data", data);
        return r;
    }

    private JsonObject userData(JsonObject u) {
        JsonObject d = new JsonObject();
        for (String k : new String[]{"key", "user_id", "is_online"}) d.add(k, u.get(k));
        return d;
    }

    private JsonObject register(JsonObject b) {
        String email = str(b, "email");
        if (taxiUsers.containsKey(email)) return taxiReply("fail", new Gson().toJsonTree("User already registered"));
        JsonObject u = b.deepCopy();
        u.addProperty("user_id", String.valueOf(taxiUsers.size() + 1));
        u.addProperty("key", UUID.randomUUID().toString().replace("-", ""));
        u.addProperty("is_online", str(b, "status").isEmpty() ? "0" : str(b, "status"));
        taxiUsers.put(email, u);
        return taxiReply("success", userData(u));
    }

    private JsonObject taxiLogin(JsonObject b) {
        JsonObject u = taxiUsers.get(str(b, "email"));
        if (u == null || !str(u, "password").equals(str(b, "password")))
            return taxiReply("fail", new Gson().toJsonTree("Invalid email or password"));
        if (b.has("gcm_token")) u.add("gcm_token", b.get("gcm_token"));
        return taxiReply("success", userData(u));
    }

    private JsonObject userById(String id, String apiKey) {
        for (JsonObject u : taxiUsers.values())
            if (str(u, "user_id").equals(id) && (apiKey == null || str(u, "key").equals(apiKey))) return u;
        return null;
    }

    private JsonObject update(JsonObject b, String apiKey) {
        JsonObject u = userById(str(b, "user_id"), apiKey == null ? "" : apiKey);
        if (u == null) return taxiReply("fail", new Gson().toJsonTree("Invalid API key"));
        u.addProperty("is_online", str(b, "is_online"));
        return taxiReply("success", userData(u));
    }

    private JsonObject ridesFor(JsonObject b, String apiKey) {
        String id = str(b, "id");
        if (userById(id, apiKey) == null) return taxiReply("fail", new Gson().toJsonTree("Unknown user"));
        JsonArray a = new JsonArray();
        for (JsonObject ride : rides.getOrDefault(id, new ArrayList<>()))
            if (str(ride, "status").equalsIgnoreCase(str(b, "status"))) a.add(ride);
        return taxiReply("success", a);
    }

    private JsonObject sumupReceipt(String txCode) {
        JsonObject t = sumupPayments.get(txCode);
        if (t == null) return null;
        JsonObject r = new JsonObject();
        r.add("transaction_data", t);
        return r;
    }

    private JsonObject dump() {
        Gson g = new Gson();
        JsonObject r = new JsonObject();
        JsonObject fl = new JsonObject();
        for (Fleet f : fleets.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", f.name);
            o.addProperty("licences", f.licences);
            o.add("devices", g.toJsonTree(f.devices));
            fl.add(f.id, o);
        }
        r.add("fleets", fl);
        r.add("reports", g.toJsonTree(reports));
        r.add("receipts", g.toJsonTree(receipts));
        r.add("transactions", g.toJsonTree(transactions));
        r.add("works", g.toJsonTree(works));
        r.add("positions", g.toJsonTree(positions));
        r.add("pois", g.toJsonTree(pois));
        r.add("resets", g.toJsonTree(resetRequests));
        return r;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Loads fleets (with drivers), accounts and KML layers from a seed file. */
    public synchronized void seed(String file) throws IOException {
        JsonObject s = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : s.getAsJsonArray("fleets")) {
            JsonObject f = e.getAsJsonObject();
            addFleet(str(f, "id"), str(f, "name"), str(f, "key"), f.get("licences").getAsInt());
            if (f.has("drivers")) fleets.get(str(f, "id")).drivers.addAll(f.getAsJsonArray("drivers"));
        }
        for (JsonElement e : s.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            addAccount(str(a, "email"), str(a, "password"), str(a, "fleet"), a.get("active").getAsBoolean());
        }
        if (s.has("kml")) for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("kml").entrySet()) putKml(e.getKey(), e.getValue().getAsString());
    }

    public static void main(String[] args) throws IOException {
        FleetServer fs = new FleetServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) fs.seed(args[1]);
        System.out.println("Fleet server stand-in on " + fs.base()
                + " — set apihost, apphost, receipthost, sumuphost and fleeturl to it; data at /standin/data");
    }
}
