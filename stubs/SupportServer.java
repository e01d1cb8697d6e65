// Stand-in for the support server: takes the support page's session reports on localhost and prints each one.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SupportServer {
    public static void main(String[] args) throws Exception {
        // The port and path of the setting sk_report_url (src/main/res/values/strings.xml).
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/session", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " session report: " + body);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Support server stand-in on http://localhost:8765/session");
    }
}
