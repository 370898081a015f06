/*
 * Stand-in for the FieldX management server, which commands devices and is not rebuilt here: a
 * plain HTTP server on 127.0.0.1 that answers the agent's endpoints from a data folder and keeps
 * what devices post to it. Run: java -cp <classes>:<gson jar> server.FieldXServerStub <port> <dataDir>
 *
 * Data folder (read):
 *   restrictions.json         JSON array of restrictions, for every device
 *   restrictions-<imei>.json  the same for one device (used instead of restrictions.json)
 *   apps.json                 JSON array of app details
 *   users.json                JSON object: user name -> {"password": "...", other user fields such as
 *                             "name"}; login answers that entry without password, plus "username"
 *   files/<name>              served at GET /files/<name>
 * Data folder (kept):
 *   devices/<imei>.json       last device record posted to /devices
 *   shell.log                 one line "<imei>: <text>" per post to /shell
 *   uploads/<name>            the file of a multipart form posted to /upload
 * Replies are NetResponse JSON: {"code":200,"resp":...}, or {"code":401|404,"message":...}.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class FieldXServerStub {

    private final HttpServer server;
    private final File dataDir;

    private FieldXServerStub(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Starts serving dataDir on 127.0.0.1:port (0 picks a free port). */
    public static FieldXServerStub start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        FieldXServerStub stub = new FieldXServerStub(http, dataDir);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FieldXServerStub stub = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("FieldX server stand-in on http://127.0.0.1:" + stub.getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buf.write(chunk, 0, n);
            }
            byte[] body = buf.toByteArray();
            String text = new String(body, StandardCharsets.UTF_8);

            if (path.startsWith("files/")) {
                File file = new File(new File(dataDir, "files"), new File(path).getName());
                send(ex, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            } else if (path.equals("restrictions")) {
                File own = new File(dataDir, "restrictions-" + new File("" + query.get("imei")).getName() + ".json");
                ok(ex, read(own.isFile() ? own : new File(dataDir, "restrictions.json"), "[]"));
            } else if (path.equals("apps")) {
                ok(ex, read(new File(dataDir, "apps.json"), "[]"));
            } else if (path.equals("login")) {
                JsonObject request = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("request");
                String name = request.get("user").getAsString();
                JsonElement user = JsonParser.parseString(read(new File(dataDir, "users.json"), "{}")).getAsJsonObject().get(name);
                if (user != null && user.getAsJsonObject().get("password").getAsString().equals(request.get("password").getAsString())) {
                    JsonObject reply = user.getAsJsonObject().deepCopy();
                    reply.remove("password");
                    reply.addProperty("username", name);
                    ok(ex, reply.toString());
                } else {
                    fail(ex, 401, "Invalid username or password");
                }
            } else if (path.equals("devices") || path.equals("shell")) {
                JsonObject envelope = JsonParser.parseString(text).getAsJsonObject();
                String imei = envelope.get("imei").getAsString();
                if (path.equals("devices")) {
                    File devices = new File(dataDir, "devices");
                    devices.mkdirs();
                    Files.write(new File(devices, new File(imei).getName() + ".json").toPath(),
                            envelope.get("details").toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    Files.write(new File(dataDir, "shell.log").toPath(),
                            (imei + ": " + envelope.get("details").getAsString() + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                ok(ex, "null");
            } else if (path.equals("upload")) {
                // Bytes kept as ISO-8859-1 chars, so the file part comes back unchanged.
                String form = new String(body, StandardCharsets.ISO_8859_1);
                String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
                int nameAt = form.indexOf("filename=\"") + 10;
                int start = form.indexOf("\r\n\r\n", nameAt) + 4;
                File uploads = new File(dataDir, "uploads");
                uploads.mkdirs();
                Files.write(new File(uploads, new File(form.substring(nameAt, form.indexOf('"', nameAt))).getName()).toPath(),
                        form.substring(start, form.indexOf("\r\n--" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
                ok(ex, "null");
            } else {
                fail(ex, 404, "Unknown endpoint " + path);
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file, String empty) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : empty;
    }

    private static void ok(HttpExchange ex, String respJson) throws IOException {
        send(ex, 200, ("{\"code\":200,\"resp\":" + respJson + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void fail(HttpExchange ex, int code, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
