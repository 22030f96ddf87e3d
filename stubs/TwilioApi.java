// A stand-in for Twilio's Messages API, for a machine without Twilio's server: it prints each text it is asked to send.
// Its key is the default key store that stubs/run gives it.
import com.sun.net.httpserver.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TwilioApi {
    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        Pattern messages = Pattern.compile("/2010-04-01/Accounts/([^/]+)/Messages\\.json");
        // Never reads the Authorization header, so any account and token pass, unlike Twilio,
        // which refuses requests without valid credentials.
        server.createContext("/", exchange -> {
            Matcher account = messages.matcher(exchange.getRequestURI().getPath());
            if (!exchange.getRequestMethod().equals("POST") || !account.matches()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], UTF_8), URLDecoder.decode(pair[1], UTF_8));
            }
            // A missing To or Body is not refused, unlike Twilio, which answers 400.
            String to = form.get("To"), from = form.get("From"), body = form.get("Body");
            System.out.println("SMS to " + to + " from " + from + ": " + body);
            byte[] json = ("{\"sid\":\"SM" + UUID.randomUUID().toString().replace("-", "") + "\",\"account_sid\":"
                + quote(account.group(1)) + ",\"to\":" + quote(to) + ",\"from\":" + quote(from) + ",\"body\":"
                + quote(body) + ",\"status\":\"queued\"}").getBytes(UTF_8);
            exchange.sendResponseHeaders(201, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
    }
}
