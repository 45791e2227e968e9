// Stand-in for the Gatewise gate server (https://www.gatewise.example/admin/Crons.aspx and its residentgate twin),
// a server that commands gates, which cannot be had here. It answers the app's form POSTs on 127.0.0.1 from the
// residents, properties and gates of gates.txt and the tokens it gave out, keeps every request it received and
// prints one line per request. It opens no gate.
package gateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GateServer {
    private final Map<String, String[]> properties = new HashMap<>();
    private final Map<String, String[]> residents = new HashMap<>();
    private final Map<String, String[]> gates = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>();
    private final HttpServer http;

    // every request received: its form fields, and "Host" the host the app addressed
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public GateServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("property")) properties.put(f[1], f);
            else if (f[0].equals("resident")) residents.put(f[1], f);
            else if (f[0].equals("gate")) gates.put(f[1], f);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        form.put("Host", exchange.getRequestHeaders().getFirst("X-Forwarded-Host"));
        requests.add(form);
        System.out.println("gate server: " + form);
        byte[] answer = answer(form).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized String answer(Map<String, String> form) {
        if ("AndroidLogin".equals(form.get("command"))) {
            String[] resident = residents.get(form.get("Username"));
            if (resident == null || !resident[2].equals(form.get("Password"))) return "Invalid username or password.";
            String token = UUID.randomUUID().toString();
            tokens.put(token, resident);
            String[] property = properties.get(resident[3]);
            return new JSONObject(Map.of("Token", token, "PropertyName", property[2],
                    "PropertyID", Integer.parseInt(resident[3]), "PropertyID_2", Integer.parseInt(resident[4]),
                    "PropertyTypeID", Integer.parseInt(property[3]), "PropertyAccessPlus", Boolean.parseBoolean(property[4]),
                    "isAdminUser", Boolean.parseBoolean(resident[5]), "isPushN", Boolean.parseBoolean(resident[6]))).toString();
        }
        String[] resident = tokens.get(form.get("Token"));
        if (!"AndroidAction".equals(form.get("command")) || resident == null) return "Bad Token";
        if (!"OpenGate".equals(form.get("Action"))) return "Success";

        String[] gate = gates.get(form.get("EquipmentID"));
        String response = "Success";
        if (gate == null || !(resident[5].equals("true") || gate[2].equals(resident[3]) || gate[2].equals(resident[4]))) {
            response = "Unauthorized";
        } else if (gate[3].equals("closed")) {
            response = "Closed";
        } else if (gate[3].equals("pool") && form.get("TotalGroup") == null) {
            response = "Pool";
        }
        String message = response.equals("Unauthorized") ? "You are not authorized to open this gate."
                : response.equals("Success") ? "The gate is opening." : gate[6];
        return new JSONObject(Map.of("Response", response, "Message", message,
                "EquipmentID", gate == null ? -1 : Integer.parseInt(gate[1]),
                "MaxGuests", gate == null ? 0 : Integer.parseInt(gate[4]),
                "PoolCloses", gate == null ? "" : gate[5])).toString();
    }
}
