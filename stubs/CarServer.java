// Stand-in for the car server that the app talks to (the real one commands the in-car unit and can't be had here).
// Run: java stubs/CarServer.java [port]  (127.0.0.1:8088 by default; port 0 takes a free one). Point the app at it
// with the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=<port>. State lives in memory; the in-car unit's
// readings come from stubs/device.properties, its barcodes from stubs/products.txt, one a line. SMS codes go to stdout.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class CarServer {
    static final Map<String, String> codes = new HashMap<>();              // phone number -> SMS code
    static final Map<String, Map<String, String>> users = new HashMap<>(); // name -> user
    static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8088), 0);
        server.createContext("/ZKDM102/", CarServer::handle);
        server.start();
        System.out.println("CarServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        String answer;
        try {
            answer = answer(action, q);
        } catch (Exception e) {
            answer = null;
        }
        byte[] body = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static synchronized String answer(String action, Map<String, String> q) throws Exception {
        String phone = q.get("phone_number");
        Map<String, String> user = users.get(q.get("name"));
        boolean loggedIn = user != null && user.get("password").equals(q.get("password"));
        switch (action) {
            case "GetRegisterNumber.action":
                String code = String.format("%06d", new Random().nextInt(1000000));
                codes.put(phone, code);
                System.out.println("SMS to " + phone + ": " + code);
                return "{\"index\":1}";
            case "AddRegisterMessages.action":
                List<String> products = Files.readAllLines(Paths.get("stubs/products.txt"));
                String sequence = q.get("sequence");
                String event;
                if (user != null) event = "user_name_exist";
                else if (!q.get("verify").equals(codes.get(phone))) event = "verify_fail";
                else if (!products.contains(sequence)) event = "product_sequence_fail";
                else if (users.values().stream().anyMatch(u -> u.get("sequence").equals(sequence))) event = "user_sequence_exist";
                else if (byPhone(phone) != null) event = "user_phone_number_exist";
                else {
                    event = "success";
                    Map<String, String> added = new HashMap<>();
                    added.put("password", q.get("password"));
                    added.put("sequence", sequence);
                    added.put("sequence_id", String.valueOf(products.indexOf(sequence) + 1));
                    added.put("phone_number", phone);
                    added.put("ignite", "0");
                    added.put("cycle", "0");
                    added.put("ac", "0");
                    users.put(q.get("name"), added);
                }
                return "{\"event_case\":\"" + event + "\"}";
            case "VerifyReset.action":
            case "ResetPassword.action":
                Map<String, String> owner = byPhone(phone);
                int result = owner == null ? -1 : !q.get("verify_number").equals(codes.get(phone)) ? -2 : 1;
                if (result == 1 && action.startsWith("Reset")) owner.put("password", q.get("password"));
                return "{\"event_case\":" + result + "}";
            case "GetDeviceParameters.action":
                if (!loggedIn) return "{\"event_case\":0}";
                File file = new File("stubs/device.properties");
                Properties device = new Properties();
                try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                    device.load(reader);
                }
                return "{\"event_case\":1,\"system_date\":\"" + DATE.format(new Date())
                        + "\",\"comm_date\":\"" + DATE.format(new Date(file.lastModified()))
                        + "\",\"gsm\":" + Integer.parseInt(device.getProperty("gsm"))
                        + ",\"gps\":" + Integer.parseInt(device.getProperty("gps"))
                        + ",\"battery\":\"" + device.getProperty("battery") + "\",\"temp\":\"" + device.getProperty("temp")
                        + "\",\"x\":\"" + device.getProperty("x") + "\",\"y\":\"" + device.getProperty("y")
                        + "\",\"ip\":\"" + device.getProperty("ip") + "\",\"sequence_id\":" + user.get("sequence_id")
                        + ",\"ignite\":" + user.get("ignite") + ",\"cycle\":" + user.get("cycle") + ",\"ac\":" + user.get("ac") + "}";
            case "IgniteAction.action":
            case "CycleAction.action":
            case "AcAction.action":
                if (!loggedIn) return "{\"event_case\":0}";
                String key = action.startsWith("Ignite") ? "ignite" : action.startsWith("Cycle") ? "cycle" : "ac";
                user.put(key, String.valueOf(Integer.parseInt(q.get("index"))));
                return "{\"event_case\":1}";
            default:
                return null;
        }
    }

    static Map<String, String> byPhone(String phone) {
        return users.values().stream().filter(u -> u.get("phone_number").equals(phone)).findFirst().orElse(null);
    }
}
