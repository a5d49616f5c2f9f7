/*
 * Sends one blocking HTTP form POST per call and returns the reply body as a string. Every failure
 * is folded into an empty string, so callers check for "" instead of catching exceptions.
 */
package torsarix.contacts.backup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ServerMethod
{
    // Posts the params form-encoded and returns the reply's body, or "" when the server cannot be reached.
    public static String postParams(String url, HashMap<String, String> params)
    {
        try
        {
            StringBuilder body = new StringBuilder();
            // HashMap iteration order sets the order of the fields in the body, and a form decoder
            // ignores that order; an empty map posts an empty body.
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                if (body.length() > 0)
                {
                    body.append('&');
                }
                // Keys and values are URL-encoded in UTF-8, so a space goes out as + and an & or =
                // inside a value cannot split a field.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each fail after 15 seconds without progress.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body has to be written and closed before the reply is read.
            try (OutputStream out = conn.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // getInputStream throws for an HTTP error status, so those replies also end up as "".
            try (InputStream in = conn.getInputStream())
            {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    reply.write(buffer, 0, n);
                }
            }
            return reply.toString("UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }
}
