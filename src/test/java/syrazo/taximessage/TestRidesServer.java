package syrazo.taximessage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * In-test taxi-message server on 127.0.0.1: /rest/rides_for_user answers the rides of a known user
 * (id and X-API-KEY) with the asked status, and "fail" for anyone else.
 */
public class TestRidesServer {

    private final HttpServer server;
    private final Map<String, String> keys = new HashMap<>();
    private final JSONArray rides = new JSONArray();

    public TestRidesServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/rides_for_user", this::rides);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addRide(String userId, String key, JSONObject ride) throws Exception {
        keys.put(userId, key);
        rides.put(ride.put("user_id", userId));
    }

    public void stop() {
        server.stop(0);
    }

    private void rides(HttpExchange ex) throws java.io.IOException {
        JSONObject reply = new JSONObject();
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            JSONObject req = new JSONObject(body.toString("UTF-8"));
            String id = req.optString("id");
            if (!keys.containsKey(id) || !keys.get(id).equals(ex.getRequestHeaders().getFirst("X-API-KEY"))) {
                reply.put("status", "fail").put("data", "User not found");
            } else {
                JSONArray data = new JSONArray();
                for (int i = 0; i < rides.length(); i++) {
                    JSONObject r = rides.getJSONObject(i);
                    if (r.getString("user_id").equals(id) && r.getString("status").equals(req.optString("status"))) {
                        data.put(r);
                    }
                }
                reply.put("status", "success").put("data", data);
            }
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
