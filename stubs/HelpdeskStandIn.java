/*
 * Stand-in for the helpdesk ticket service, which can't be had here. A plain HTTP server on
 * 127.0.0.1 that takes POST /helpdesk/tickets.json with Basic authorization (401 without it),
 * reads the multipart form of a support question and answers 201 with the ticket it made from it:
 * a new id, the email, subject and description, and each attachment's file name and size.
 *
 * Start: java stubs/HelpdeskStandIn.java PORT
 * Port 0 takes a free port. The first line printed is "listening on http://127.0.0.1:PORT".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpdeskStandIn {
    static int tickets;

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0])), 0);
        server.createContext("/helpdesk/tickets.json", HelpdeskStandIn::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "{\"error\":\"method not allowed\"}");
        } else if (auth == null || !auth.startsWith("Basic ")) {
            reply(exchange, 401, "{\"error\":\"authentication required\"}");
        } else if (!type.startsWith("multipart/form-data") || !boundary.find()) {
            reply(exchange, 400, "{\"error\":\"a multipart form is expected\"}");
        } else {
            // ISO-8859-1 keeps one char per byte, so sizes are the parts' byte counts
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            StringBuilder ticket = new StringBuilder("{\"helpdesk_ticket\":{\"id\":" + ++tickets);
            StringBuilder attachments = new StringBuilder();
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int end = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (end < 0 || !name.find()) {
                    continue;
                }
                String content = part.substring(end + 4, part.length() - 2);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, end));
                if (file.find()) {
                    attachments.append(attachments.length() == 0 ? "" : ",").append("{\"content_file_name\":"
                            + json(file.group(1)) + ",\"content_file_size\":" + content.length() + "}");
                } else if (name.group(1).matches("helpdesk_ticket\\[(email|subject|description)\\]")) {
                    ticket.append(",\"" + name.group(1).substring(16, name.group(1).length() - 1) + "\":" + json(content));
                }
            }
            reply(exchange, 201, ticket + ",\"attachments\":[" + attachments + "]}}");
        }
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"";
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=ISO-8859-1");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
