/*
 * Stand-in for the push registration server that GCMIntentService posts to (URL_SVR), which
 * can't be had here. JDK only, not compiled into the app. Run: java stubs/push-server/PushServer.java PORT
 * It takes POST /gcm/gcmClientReg, decodes the form as EUC-KR, keeps the registrations by
 * deviceid (a device that registers again replaces its entry), prints each one and answers 200.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Charset eucKr = Charset.forName("EUC-KR");
        Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gcm/gcmClientReg", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String pair : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], eucKr), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], eucKr) : "");
            }
            String deviceId = form.get("deviceid");
            if (deviceId != null) {
                registrations.put(deviceId, form);
            }
            System.out.println("registered gameid=" + form.get("gameid") + " mnc=" + form.get("mnc") + " deviceid=" + deviceId
                    + " country=" + form.get("country") + " (" + registrations.size() + " devices)");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("push registration server stand-in on http://127.0.0.1:" + port + "/gcm/gcmClientReg");
    }
}
