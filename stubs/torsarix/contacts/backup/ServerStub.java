/*
 * Stand-in for the app's PHP server (signUp.php, backUp.php, verCheck.php), for runs and tests on
 * this machine: an HTTP server on loopback that keeps its users in memory.
 */
package torsarix.contacts.backup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStub
{
    /** The newest app version, and the oldest one still allowed without a forced update. */
    public static int newestVersion = 1, oldestVersion = 1;

    static final Map<String, String[]> users = new HashMap<>(); // email -> {id, password}
    static final Map<String, JSONArray> backups = new HashMap<>(); // id -> contacts
    private static HttpServer server;

    /** Starts the server once on a free loopback port and points the app's setting at it. */
    public static synchronized void start() throws IOException
    {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/signUp.php", ServerStub::signUp);
        serve("/backUp.php", ServerStub::backUp);
        serve("/verCheck.php", ServerStub::verCheck);
        server.start();
        System.setProperty("backup.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static synchronized JSONObject signUp(Map<String, String> form) throws JSONException
    {
        String email = form.get("email"), password = form.get("password");
        String[] user = users.get(email);
        if (user == null)
        {
            user = new String[]{String.valueOf(users.size() + 1), password};
            users.put(email, user);
            return new JSONObject().put("status", "1").put("id", user[0]).put("message", "Registered Successfully!");
        }
        if (!user[1].equals(password))
        {
            return new JSONObject().put("status", "0").put("message", "Wrong password.");
        }
        JSONArray contacts = backups.containsKey(user[0]) ? backups.get(user[0]) : new JSONArray();
        return new JSONObject().put("status", "2").put("id", user[0]).put("contacts", contacts)
                .put("message", "Welcome back! Restore your " + contacts.length() + " backed up contacts?");
    }

    static synchronized JSONObject backUp(Map<String, String> form) throws JSONException
    {
        String id = form.get("id");
        if (users.values().stream().noneMatch(user -> user[0].equals(id)))
        {
            return new JSONObject().put("status", "0").put("title", "Sorry!").put("message", "Unknown user.");
        }
        JSONArray contacts = new JSONArray(form.get("contacts"));
        backups.put(id, contacts);
        return new JSONObject().put("status", "1").put("title", "Success!").put("message", contacts.length() + " contacts backed up.");
    }

    static JSONObject verCheck(Map<String, String> form) throws JSONException
    {
        int version = Integer.parseInt(form.get("ver").substring(1));
        int status = version >= newestVersion ? 0 : version < oldestVersion ? 2 : 1;
        return new JSONObject().put("status", status).put("message", status == 0 ? "Up to date." : "A new version is available.");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&"))
        {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    private interface Script { JSONObject answer(Map<String, String> form) throws JSONException; }

    /** Answers each request to path with the script's JSON; a request it cannot read gets status "0". */
    private static void serve(String path, Script script)
    {
        server.createContext(path, exchange ->
        {
            String answer;
            try
            {
                answer = script.answer(form(exchange)).toString();
            }
            catch (JSONException | RuntimeException e)
            {
                answer = "{\"status\":\"0\",\"title\":\"Sorry!\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
    }
}
